/*
 * Serves a fixed list of prebuilt views to a ViewPager, adding the view for a position when the
 * pager needs that page and removing it when the page is dropped.
 */
package app.pager

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

class ViewPagerAdapter constructor(view: List<View>, context:Context) : PagerAdapter(){
    var views:List<View>? = view ;

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        container.addView(views!!.get(position));
        return views!!.get(position)
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        (container as ViewPager).removeView(views!!.get(position));
    }

    /**
     * instantiateItem returns the view itself as the page key, so a page matches only that same
     * view instance.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`;
    }

    override fun getCount(): Int {
        return views!!.size;
    }
}
