package com.meltatec.CPC.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * The home screen's pager: pages change only through the bottom navigation, so touch swipes are
 * left to the pages' web content and never turn the page.
 */
class CustomScrollViewPager @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : ViewPager(context, attrs) {

    /**
     * Never intercepting leaves every touch with the child page, so its web content can scroll
     * sideways freely.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return false
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Touches that reach the pager itself are refused too, so no drag ever turns the page.
        return false
    }
}
