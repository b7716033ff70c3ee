/*
 * Rows are built in code with no layout file: a padded vertical LinearLayout holding a larger
 * black title above a smaller gray address. setPoiItems swaps the whole list and redraws every
 * row. setOnPoiItemClickListener can be called before or after the list is set, because each tap
 * reads the listener field at the moment of the click. While the list is null, getItemCount gives
 * 0, so binding never runs.
 */
package app.adapter

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.amap.api.services.core.PoiItem

/**
 * The map search's result list: each row shows a place's name and address; a tap reports the
 * place.
 */
class PoiResultAdapter(private val context: Context) : RecyclerView.Adapter<PoiResultAdapter.ViewHolder>() {

    interface PoiItemClickListener {
        fun onItemClick(poiItem: PoiItem)
    }

    private var poiItems: List<PoiItem>? = null
    private var listener: PoiItemClickListener? = null

    fun setOnPoiItemClickListener(listener: PoiItemClickListener?) {
        this.listener = listener
    }

    fun setPoiItems(poiItems: List<PoiItem>?) {
        this.poiItems = poiItems
        // The list is replaced whole, so every visible row is redrawn rather than only the changed
        // ones.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val density = context.resources.displayMetrics.density
        val row = LinearLayout(context)
        row.orientation = LinearLayout.VERTICAL
        row.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // The padding is 12 dp turned into pixels. On a density-2.0 screen that is 24 px on each
        // side.
        val padding = (12 * density).toInt()
        row.setPadding(padding, padding, padding, padding)
        val title = TextView(context)
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        title.setTextColor(Color.BLACK)
        val address = TextView(context)
        address.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        address.setTextColor(Color.GRAY)
        row.addView(title)
        row.addView(address)
        return ViewHolder(row, title, address)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The !! cannot fail through RecyclerView, because a null list gives an item count of 0
        // and no positions are bound.
        val poiItem = poiItems!![position]
        holder.title.text = poiItem.title
        holder.address.text = poiItem.snippet
        // The lambda captures this row's item and reads the listener only when tapped. A listener
        // set later still gets the tap; with a null listener the tap does nothing.
        holder.itemView.setOnClickListener { listener?.onItemClick(poiItem) }
    }

    override fun getItemCount(): Int {
        return poiItems?.size ?: 0
    }

    /**
     * The holder keeps both TextViews, so binding never has to search the row's children.
     */
    class ViewHolder(view: LinearLayout, val title: TextView, val address: TextView) : RecyclerView.ViewHolder(view)
}
