/*
 * Single tab item inflated from `tab_item`, with a title, a main icon that is only shown or
 * hidden, and a second icon whose image is set as its background.
 */
package com.quavivio.app.all.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavivio.app.all.R;

public class TabView extends LinearLayout {
	private Context context;
	private LayoutInflater inflater;

	private TextView titleView;
	private ImageView iconView, secondIconView;

	public TabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}
	
	public TabView(Context context) {
		super(context);
		initViews(context);
	}
	
	private void initViews(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(this.context);

		inflater.inflate(R.layout.tab_item, this);

		titleView = (TextView) findViewById(R.id.text);
		iconView = (ImageView) findViewById(R.id.image);
		secondIconView = (ImageView) findViewById(R.id.image2);
	}
	
	/**
	 * Reports false for both GONE and INVISIBLE.
	 */
	public boolean isIconVisible() {
		return iconView.getVisibility() == View.VISIBLE;
	}
	
	public void showIcon() {
		iconView.setVisibility(View.VISIBLE);
	}
	
	public void hideIcon() {
		iconView.setVisibility(View.GONE);
	}
	
	public void setText(String s) {
		titleView.setText(s);
	}
	
	public void setText(int strId) {
		titleView.setText(strId);
	}
	
	/**
	 * Changes the second icon's background, not the main icon, which is only toggled by `showIcon`
	 * and `hideIcon`.
	 */
	public void setIcon(int resId) {
		secondIconView.setBackgroundResource(resId);
	}
	
	/**
	 * Places the drawable above the title at its intrinsic size and drops any other compound
	 * drawables.
	 */
	public void setDrawableTop(int resId) {
		Drawable topDrawable = getResources().getDrawable(resId);
		titleView.setCompoundDrawablesWithIntrinsicBounds(null, topDrawable, null, null);
	}
	
}
