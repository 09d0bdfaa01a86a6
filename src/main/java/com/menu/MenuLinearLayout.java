/*
 * A LinearLayout that acts as a single-choice menu. Every child added gets a click handler that
 * records the child's view id, recolours all tracked children, and reports that id to the
 * registered listener.
 */
package com.menu;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class MenuLinearLayout extends LinearLayout {

	private ArrayList<View> views = new ArrayList<View>();
	private int selectedId = -1;

	private OnMenuItemSelectedListener mOnMenuItemSelectedListener;

	public MenuLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void addView(final View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		// a negative index means "append to the end"
		if (index < 0) {
			views.add(child);
		} else {
			views.add(index, child);
		}
		// This replaces any click listener the child had before it was added.
		child.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedId = child.getId();
				changeViewsState(selectedId);
				// Selection and highlighting happen even when no listener is set.
				if(mOnMenuItemSelectedListener != null){
					mOnMenuItemSelectedListener.onMenuItemSelected(selectedId);
				}
			}
		});
	}

	private void changeViewsState(int viewId){
		for(int i=0; i<views.size(); i++){
			View view = views.get(i);
			// Matching is by view id, so children that share an id are highlighted together.
			if(view.getId() == viewId){
				view.setBackgroundColor(Color.CYAN);
			}else{
				view.setBackgroundColor(Color.TRANSPARENT);
			}
		}
	}

	public void setonMenuItemSelectedListener(OnMenuItemSelectedListener listener){
		mOnMenuItemSelectedListener = listener;
	}

	public interface OnMenuItemSelectedListener{
		public void onMenuItemSelected(int menuId);
	}

}
