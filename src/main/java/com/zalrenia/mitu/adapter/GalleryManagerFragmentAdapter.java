/*
 * Supplies the two pages of a gallery management pager. Page 0 builds a common-settings fragment
 * that also receives the JSON string, and page 1 builds a fans-manager fragment. Both pages
 * receive the same Bundle. Titles are read from the array passed in, which therefore needs at
 * least two entries.
 */
package com.zalrenia.mitu.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.zalrenia.mitu.fragment.BaseFragment;
import com.zalrenia.mitu.fragment.GalleryCommonSettingFragment;
import com.zalrenia.mitu.fragment.GalleryFansManagerFragment;

public class GalleryManagerFragmentAdapter extends FragmentPagerAdapter {

    /**
     * Overwritten by the constructor's array, so this two-element default is discarded.
     */
    private String[] mTitles = new String[2];

    private String jsonString = null;

    private Bundle bundle = null;

    public GalleryManagerFragmentAdapter(FragmentManager fm, String[] titles, String json, Bundle bundle) {
        super(fm);
        this.mTitles = titles;
        this.jsonString = json;
        this.bundle = bundle;
    }


    @Override
    public int getCount() {
        // Fixed at two, matching the cases handled in getItem.
        return 2;
    }

    @Override
    public Fragment getItem(int i) {
        BaseFragment fragment = null;
        switch (i) {
            case 0:
                fragment = GalleryCommonSettingFragment.newInstance(0, mTitles[0], jsonString, bundle);
                break;
            case 1:
                fragment = GalleryFansManagerFragment.newInstance(1, mTitles[1], bundle);
                break;
            default:
                break;
        }
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles[position];
    }
}
