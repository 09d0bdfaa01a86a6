/*
 * Serves a fixed list of fragments to a ViewPager. Page ids come from each fragment's hashCode,
 * and POSITION_NONE makes every page be treated as changed, so notifyDataSetChanged rebuilds them
 * all.
 */
package com.quavivio.app.all.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class CommunityFragmentPagerAdapter extends FragmentPagerAdapter{

	private ArrayList<Fragment> fragments;

	public CommunityFragmentPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public long getItemId(int position) {
		return fragments.get(position).hashCode();
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

}
