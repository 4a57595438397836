/*
 * Supplies five intro pages to a view pager. Each getItem call builds a fresh IntroPageFragment
 * and passes the page position in its arguments under IntroPageFragment.EXTRA_PAGE_INDEX.
 */
package com.obrovio.pbike.ui.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.obrovio.pbike.ui.IntroPageFragment;

public class IntroPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Page count returned by getCount, so getItem positions run from 0 to 4.
     */
    private static int PAGERS_COUNT = 5;

    public IntroPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = new IntroPageFragment();
        Bundle args = new Bundle();
        args.putInt(IntroPageFragment.EXTRA_PAGE_INDEX, position);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public int getCount() {
        return PAGERS_COUNT;
    }
}
