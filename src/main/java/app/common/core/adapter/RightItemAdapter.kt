/*
 * Builds one TextView cell per menu item, with the icon above the title. Cells are made in code,
 * not inflated, and are reused when the grid passes them back.
 */
package app.common.core.adapter

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.TextView
import com.meltatec.CPC.model.RightItemModel

/**
 * Grid cells of the web page's bottom menu: the item's icon above its title.
 */
open class RightItemAdapter(private val context: Context, private val items: List<RightItemModel>) : BaseAdapter() {

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): Any {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * A recycled cell always comes from createCell, so the cast holds. The text and the top
     * drawable are set every time, so nothing from an earlier item stays. setCompoundDrawables
     * draws the icon at the bounds already set on it.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val cell = convertView as TextView? ?: createCell()
        val item = items[position]
        cell.text = item.title
        cell.setCompoundDrawables(null, item.icon, null, null)
        return cell
    }

    /**
     * Sizes are given in dp and multiplied by the density. At density 3.0 the 12 dp paddings
     * become 36 px and the 6 dp icon gap becomes 18 px.
     */
    private fun createCell(): TextView {
        val density = context.resources.displayMetrics.density
        val cell = TextView(context)
        cell.layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        cell.gravity = Gravity.CENTER
        cell.compoundDrawablePadding = (6 * density).toInt()
        cell.setPadding(0, (12 * density).toInt(), 0, (12 * density).toInt())
        cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        cell.setTextColor(Color.DKGRAY)
        return cell
    }
}
