/*
 * Serves ViewPager pages from a fragment list that can be replaced as a whole. getItemPosition
 * returns POSITION_NONE, so after notifyDataSetChanged every page is rebuilt. getItemId uses each
 * fragment's identity hash, so FragmentPagerAdapter, which tags cached fragments by item id,
 * treats new fragment instances as new pages instead of reusing old ones by position.
 */
package com.quavivio.app.newbusiness.ui.community;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class CommActPageAdapter extends FragmentPagerAdapter {

    List <Fragment> fragments = new ArrayList <Fragment>();

    public CommActPageAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Keeps the given list itself, not a copy, and notifies the pager so it queries count and
     * items again.
     */
    public void setFragments(List <Fragment> fragments) {
        this.fragments = fragments;
        notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public long getItemId(int position) {
        return System.identityHashCode(fragments.get(position));
    }


    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return super.isViewFromObject(view, object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return super.instantiateItem(container, position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

}
