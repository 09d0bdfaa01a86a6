/*
 * A RadioGroup that records each added child by its position and can highlight one of them.
 * changeChildState paints the child recorded at the given index yellow and every other recorded
 * child transparent.
 */
package com.menu;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import java.util.HashMap;
import java.util.Map;

public class MyRadioGroup extends RadioGroup{
	
	private HashMap<Integer, View> radioButtonList = new HashMap<Integer, View>();

	public MyRadioGroup(Context context) {
		super(context);
	}

	public MyRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		// Kept under the place the child took, which an append (index -1) does not name.
		radioButtonList.put(indexOfChild(child), child);
	}

	public void changeChildState(int index){
		// An index with no recorded child leaves every child transparent.
		for(Map.Entry<Integer, View> entry: radioButtonList.entrySet()){
			int buttonIndex = entry.getKey();
			if(buttonIndex == index){
				entry.getValue().setBackgroundColor(Color.YELLOW);
			}else{
				entry.getValue().setBackgroundColor(Color.TRANSPARENT);
			}
		}
	}

}
