/*
 * Feeds a caller-supplied list of BaseFragment pages to a ViewPager through FragmentPagerAdapter,
 * with optional tab titles.
 */
package com.jalnerel.mobilecare.framework.module;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import com.jalnerel.mobilecare.framework.ui.BaseFragment;

import java.util.List;

public class FragmentTabsAdapter extends FragmentPagerAdapter {

    private List<? extends BaseFragment> fragments;
    /**
     * Set only by the three-argument constructor; getPageTitle needs it non-null and non-empty.
     */
    private String titles[];

    public FragmentTabsAdapter(androidx.fragment.app.FragmentManager fm, List<? extends BaseFragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    public FragmentTabsAdapter(androidx.fragment.app.FragmentManager fm, List<? extends BaseFragment> fragments, String[] titles) {
        this(fm, fragments);
        this.titles = titles;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    /**
     * -2 is PagerAdapter.POSITION_NONE, so notifyDataSetChanged makes the pager drop each existing
     * page and ask getItem for it again.
     */
    @Override
    public int getItemPosition(Object object) {
        // position none: pages are always recreated
        return -2;
    }

    @Override
    public Fragment getItem(int i) {
        return fragments.get(i);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Indexes wrap around, so a title list shorter than the page list repeats: with 3 titles,
        // position 4 gets titles[1].
        return titles[position % titles.length];
    }
}
