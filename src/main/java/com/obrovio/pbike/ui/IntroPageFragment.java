/*
 * Inflates one intro page whose layout is chosen by a page index. The index is taken from the
 * arguments bundle as soon as setArguments is called, then used in onCreateView to pick one of
 * five layouts.
 */
package com.obrovio.pbike.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obrovio.pbike.R;

public class IntroPageFragment extends Fragment {

    //region Constants

    public static String EXTRA_PAGE_INDEX = "pageIndex";

    //endregion

    //region Variables

    int mPageIndex = 0;

    //endregion

    //region Events

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Reads the index when the arguments are set rather than in onCreate, so mPageIndex is
        // ready before the view is inflated. A missing key gives 0.
        mPageIndex = args.getInt(EXTRA_PAGE_INDEX);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(getLayout(mPageIndex), container, false);
    }

    //endregion

    //region Private Methods

    private int getLayout(int pageIndex) {
        // Indexes 0 to 4 map to the five intro layouts in order. Any other value, such as 7 or -1,
        // falls back to the first page.
        switch (pageIndex) {
            case 0 : return R.layout.fragment_intro_1;
            case 1 : return R.layout.fragment_intro_2;
            case 2 : return R.layout.fragment_intro_3;
            case 3 : return R.layout.fragment_intro_4;
            case 4 : return R.layout.fragment_intro_5;
            default: return R.layout.fragment_intro_1;
        }
    }

    //endregion
}
