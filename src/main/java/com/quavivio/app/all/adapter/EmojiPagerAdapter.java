/*
 * Pages prebuilt RelativeLayout views in a ViewPager, and each page's key object is the view
 * itself, so isViewFromObject compares by identity. instantiateItem adds the view at a position
 * and returns it, and destroyItem removes it. Both ignore any exception, in which case
 * instantiateItem returns null, and a null list counts as zero pages.
 */
package com.quavivio.app.all.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.List;

public class EmojiPagerAdapter extends PagerAdapter {

	private List<RelativeLayout> pages;
	
	public EmojiPagerAdapter(List<RelativeLayout> pages){
		this.pages = pages;
	}

	@Override
	public int getCount() {
		return pages == null? 0 : pages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		try {
			((ViewPager) container).removeView(pages.get(position));
		} catch (Exception e) {
		}
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		try {
			((ViewPager) container).addView(pages.get(position));
			return pages.get(position);
		} catch (Exception e) {
		}
		return null;
	}

}
