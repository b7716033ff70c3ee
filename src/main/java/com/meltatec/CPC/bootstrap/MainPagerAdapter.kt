/*
 * Keeps pages in a list that the pager reads by index, so position 0 is the first page added and
 * the count is the list's size.
 */
package com.meltatec.CPC.bootstrap

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * The home screen's tab pages, in the order they are added.
 */
class MainPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

    private val fragments: MutableList<Fragment> = ArrayList()

    fun addFragment(fragment: Fragment) {
        fragments.add(fragment)
    }

    /**
     * Returns the live list, not a copy.
     */
    fun getFragments(): List<Fragment> {
        return fragments
    }

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getCount(): Int {
        return fragments.size
    }
}
