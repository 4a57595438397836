/*
 * Feeds a view pager with one DeviceItemFragment per DeviceLocationItem, passing the item as a
 * parcelable argument under "item" and caching each fragment by position in mFragments. A page
 * click goes from the fragment's click listener to the OnPageClickListener set on the adapter,
 * carrying that page's item and position. changeItem finds a page by bike id, swaps the array
 * entry and pushes the new item into a cached fragment, while setItems replaces the whole array.
 * Because getItemPosition(Object) reports POSITION_NONE, notifyDataSetChanged has every page
 * rebuilt through getItem.
 */
package com.obrovio.pbike.ui.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.View;

import com.obrovio.pbike.ui.DeviceItemFragment;
import com.obrovio.pbike.ui.item.DeviceLocationItem;

/**
 * Adapter para cargar los fragmentos correspondientes a los items de dispositivos.
 */
public class DeviceItemPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Fragments created here, keyed by page position; entries are reused by getItem and
     * changeItem rather than rebuilt.
     */
    SparseArray<DeviceItemFragment> mFragments;

    /**
     * Backing array; pages map to it by index, and changeItem writes into it in place.
     */
    DeviceLocationItem[] mItems;
    /**
     * May stay null, and clicks are then ignored.
     */
    OnPageClickListener mOnPageClickListener;

    public DeviceItemPagerAdapter(FragmentManager fm, DeviceLocationItem[] items) {
        super(fm);
        mItems = items;
    }

    /**
     * Returns null when the array is empty, the position is past its end or its entry is null.
     * Otherwise a cached fragment for that position is reused, and its arguments and click
     * listener are set anew on every call.
     */
    @Override
    public Fragment getItem(int position) {
        Fragment frg = null;

        if (getCount() > 0) {
            final int pos = position;

            final DeviceLocationItem item = (position < mItems.length) ? mItems[position] : null;
            if (item != null) {

                if (mFragments == null) {
                    mFragments = new SparseArray<>();
                }

                DeviceItemFragment fragment = getFragment(pos);

                boolean addToList = false;
                if (fragment == null) {
                    fragment = new DeviceItemFragment();
                    addToList = true;
                }

                Bundle args = new Bundle();
                args.putParcelable("item", item);
                fragment.setArguments(args);

                // The listener captures item and pos as they were at this call, so a later
                // changeItem does not change what a click reports until getItem runs again for
                // that page.
                fragment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnPageClickListener != null) {
                            mOnPageClickListener.onPageClick(item, pos);
                        }
                    }
                });

                // Kept under its page position, so pages may be requested in any order.
                if (addToList) {
                    mFragments.put(pos, fragment);
                }

                frg = fragment;
            }

        }

        return frg;
    }

    @Override
    public int getCount() {
        return (mItems != null) ? mItems.length : 0;
    }

    /**
     * Asignar listener para cuando se de click en la página.
     * @param listener
     */
    public void setOnPageClickListener(OnPageClickListener listener) {
        mOnPageClickListener = listener;
    }

    public DeviceLocationItem getDeviceLocationItem(int position) {
        DeviceLocationItem item = null;

        if (getCount() > 0) {
            item = (position < mItems.length) ? mItems[position] : null;
        }

        return item;
    }

    /**
     * Looks up the page by bike id, and an item whose id is not in the array is ignored. A cached
     * fragment is told of the change directly, without rebuilding the page.
     */
    public void changeItem(DeviceLocationItem item) {
        int pos = getItemPosition(item);
        if (pos >= 0) {
            mItems[pos] = item;

            DeviceItemFragment fragment = getFragment(pos);
            if (fragment != null) {
                fragment.changeItem(item);
            }
        }
    }

    /**
     * Replaces the array without clearing mFragments, so cached fragments stay keyed by their
     * positions and getItem reuses them for whatever items now sit at those positions.
     */
    public void setItems(DeviceLocationItem[] items) {

        mItems = items;
        notifyDataSetChanged();
    }

    private DeviceItemFragment getFragment(int position) {
        return (mFragments != null) ? mFragments.get(position) : null;
    }

    /**
     * Linear search by bike id that returns the first matching index or -1. For example, ids 7,
     * 12, 3 and an item with id 12 give 1. Setting i to the length ends the loop after the first
     * match.
     */
    private int getItemPosition(DeviceLocationItem item) {
        int position = -1;

        boolean isValidParams = ((mItems != null) && (mItems.length > 0));
        if (isValidParams) {
            for (int i = 0; i < mItems.length; i++) {
                DeviceLocationItem deviceItem = mItems[i];
                if (deviceItem.getBikeId() == item.getBikeId()) {
                    position = i;
                    i = mItems.length; // stop for
                }
            }
        }

        return position;
    }

    /**
     * POSITION_NONE marks every page as changed, so notifyDataSetChanged drops all pages and the
     * pager asks getItem for them again.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * Listener del click en alguna de las páginas.
     */
    public interface OnPageClickListener {
        void onPageClick(DeviceLocationItem item, int position);
    }

}
