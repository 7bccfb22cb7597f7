/*
 * Feeds a ViewPager2 from a list of already-created fragments: the page count is the list size,
 * and each position returns the fragment stored at that index.
 */
package com.quaterix.clash.view.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter

class MainVPAdapter(var mDatas: List<Fragment>,
                    fragmentManager: FragmentManager,
                    lifecycle: Lifecycle
) : FragmentStateAdapter(fragmentManager, lifecycle) {
    override fun getItemCount(): Int {
        return mDatas.size
    }

    override fun createFragment(position: Int): Fragment {
        return mDatas[position]
    }

}
