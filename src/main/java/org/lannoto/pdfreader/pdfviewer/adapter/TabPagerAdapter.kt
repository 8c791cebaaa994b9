/*
 * Serves a ViewPager from an in-memory list of fragments kept in the order they were added,
 * resuming only the visible page.
 */
package org.lannoto.pdfreader.pdfviewer.adapter

import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class TabPagerAdapter(val fm: FragmentManager) : FragmentStatePagerAdapter(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    private val fragments = mutableListOf<Fragment>()

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getCount(): Int {
        return fragments.size
    }

    fun addFragment(fragment: Fragment) {
        fragments.add(fragment)
    }
    fun replaceFragment(position: Int, fragment: Fragment) {
        // Swaps the stored entry without notifying the pager.
        fragments[position] = fragment
    }
    fun getFragmentViewAtPosition(position: Int): View? {
        // Null when the fragment's view has not been created or has been destroyed.
        return fragments[position].view
    }

}
