package app.common.core.adapter

import android.content.Context
import com.meltatec.CPC.model.RightItemModel

/**
 * Grid cells of the share sheet: the target's icon above its name, laid out like the menu cells.
 */
class ShareAdapter(context: Context, items: List<RightItemModel>) : RightItemAdapter(context, items)
