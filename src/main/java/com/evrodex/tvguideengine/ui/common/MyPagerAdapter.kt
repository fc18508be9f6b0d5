package com.evrodex.tvguideengine.ui.common

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

/**
 * The pages of a ViewPager with their tab titles, in the order they are added. After clear() and new addPage calls,
 * notifyDataSetChanged() replaces the pages whose fragment is no longer in the list.
 */
class MyPagerAdapter(fragmentManager: FragmentManager) :
    FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val fragments = mutableListOf<Fragment>()
    private val titles = mutableListOf<String>()

    fun addPage(title: String, fragment: Fragment) {
        titles.add(title)
        fragments.add(fragment)
    }

    fun clear() {
        titles.clear()
        fragments.clear()
    }

    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount(): Int = fragments.size

    override fun getPageTitle(position: Int): CharSequence = titles[position]

    override fun getItemPosition(`object`: Any): Int =
        fragments.indexOf(`object`).let { if (it == -1) POSITION_NONE else it }
}
