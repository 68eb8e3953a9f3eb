/*
 * Supplies ViewPager pages from a list that HomeFragment fills and clears directly. Every page is
 * reported as changed, so the pages are rebuilt after each update.
 */
package com.ev.vision.home.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.ev.vision.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public final class HomePagerAdapter extends FragmentPagerAdapter {

    /**
     * Owned by HomeFragment.showChannels, which clears and refills this list before calling
     * notifyDataSetChanged.
     */
    public List<BaseFragment> fragments = new ArrayList<>();
    /**
     * Kept so that HomeFragment can remove the old page fragments from it.
     */
    public FragmentManager fragmentManager;

    public HomePagerAdapter(FragmentManager fm) {
        super(fm);
        fragmentManager = fm;
    }

    public final BaseFragment getPage(int position) {
        return fragments.get(position);
    }

    @Override
    public final Fragment getItem(int position) {
        return getPage(position);
    }

    @Override
    public final int getCount() {
        return fragments.size();
    }

    @Override
    public final int getItemPosition(Object object) {
        // POSITION_NONE: causes the adapter to reload all of its pages
        return POSITION_NONE;
    }
}
