/*
 * Runs a four-page first-run guide in a ViewPager. initData inflates the pages into pageViews, and
 * initViews hands that list to the adapter and wires the buttons, indexing pages 0 to 3. It
 * therefore relies on initData having filled the list first. Every skip or "now" button clears the
 * first-run flag, then opens Login or Main depending on the stored login flag, and finishes.
 */
package com.meltatec.CPC.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.viewpager.widget.ViewPager
import app.bootstrap.PrefKeys
import app.bootstrap.SpUtils
import app.pager.ViewPagerAdapter
import com.meltatec.CPC.MainActivity
import com.meltatec.CPC.R
import com.meltatec.CPC.base.BaseActivity
import io.reactivex.Observable
import kotlinx.android.synthetic.main.activity_guide.*
import kotlinx.android.synthetic.main.guide_pages_1.view.*
import kotlinx.android.synthetic.main.guide_pages_2.view.*
import kotlinx.android.synthetic.main.guide_pages_3.view.*
import kotlinx.android.synthetic.main.guide_pages_4.view.*
import java.util.ArrayList

/**
 * 引导页
 */
class GuideActivity : BaseActivity(), View.OnClickListener {
    /**
     * This list holds one view per guide page, in inflation order, and the same list is given to
     * the adapter.
     */
    val pageViews: ArrayList<View> = ArrayList()

    override fun getLayoutId(): Int {
        return R.layout.activity_guide
    }

    override fun onCreate(savedInstanceState: Bundle?) { setFullScreen(true);
        super.onCreate(savedInstanceState)
    }

    @SuppressLint("CheckResult")
    override fun initData() {
        val inflater = LayoutInflater.from(this)
        // The array order fixes the page order: indexes 0 to 3 are guide_pages_1 to guide_pages_4.
        val tempPages = arrayOf(inflater.inflate(R.layout.guide_pages_1, null), inflater.inflate(R.layout.guide_pages_2, null), inflater.inflate(R.layout.guide_pages_3, null), inflater.inflate(R.layout.guide_pages_4,null)
        )
        // With no scheduler set, fromArray emits each view on the calling thread during subscribe,
        // so pageViews has all four pages when this returns.
        Observable.fromArray(*tempPages)
                .subscribe { view -> pageViews.add(view) }
    }

    override  fun initViews() {
        viewPager.adapter = ViewPagerAdapter(pageViews, this)
        viewPager.addOnPageChangeListener(PageChangeListener())
        stb_skip.setOnClickListener(this)
        stb_now.setOnClickListener(this)
        // Each page's skip button, plus the last page's now button, reports to this activity's
        // onClick.
        pageViews[0].stb_skip1.setOnClickListener(this)
        pageViews[1].stb_skip2.setOnClickListener(this)
        pageViews[2].stb_skip3.setOnClickListener(this)
        pageViews[3].stb_skip4.setOnClickListener(this)
        pageViews[3].stb_now.setOnClickListener(this)
    }


    /**
     * All handled ids behave the same way. IS_LOGIN defaults to false, so a missing value leads to
     * LoginActivity. finish() removes the guide from the back stack.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.stb_skip ,R.id.stb_skip1 ,R.id.stb_skip2 ,R.id.stb_skip3 ,R.id.stb_skip4 ,R.id.stb_now ->{
                SpUtils.putBoolean(PrefKeys.IS_FIRST_RUN, false)
                if (!SpUtils.getBoolean(PrefKeys.IS_LOGIN, false)) {
                    openActivity(this, LoginActivity::class.java)
                } else {
                    openActivity(this, MainActivity::class.java)
                }
                finish()
            }
        }
    }

    /**
     * 实现ViewPager.OnPageChangeListener接口
     */
    class PageChangeListener : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float,
                                    positionOffsetPixels: Int) {
        }

        override fun onPageSelected(position: Int) {
        }

        override fun onPageScrollStateChanged(position: Int) {
        }
    }
}
