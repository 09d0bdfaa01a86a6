/*
 * A RadioButton whose button image is a StateListDrawable built from two drawables, one for
 * checked and one for unchecked. Either setState overload supplies the pair, from generated
 * RadioStateDrawables or from drawable resources.
 */
package com.menu;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

public class MyRadioButton extends RadioButton{

	Context context;
	public MyRadioButton(Context context) {
		super(context);
		init(context);
	}

	public MyRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context){
		this.context = context;
	}

	public void setState(String name, int drawableId, int selectedShade,
			int unselectedShade) {

		// The two drawables share icon and label and differ only in the highlight flag and shade.
		RadioStateDrawable selectedStateDrawable = new RadioStateDrawable(context,drawableId,name,false, selectedShade);
		RadioStateDrawable unselectedStateDrawable = new RadioStateDrawable(context,drawableId, name,true,unselectedShade);
		// Argument order matters here: the highlight=true drawable is passed in as the selected
		// image.
		setStateImageDrawables(unselectedStateDrawable,selectedStateDrawable);
	}

	public void setState(String name, int drawableOid,int drawableid) {
		Resources resources = getResources();
		Drawable selectedStateDrawable = resources.getDrawable(drawableOid);
		Drawable unselectedStateDrawable = resources.getDrawable(drawableid);
		setStateImageDrawables(selectedStateDrawable,unselectedStateDrawable);
	}


	/**
	 *
	 * @param selectedDrawable		选中状态
	 * @param unSelectedDrawable	未选中状态
	 */
	private void setStateImageDrawables(Drawable selectedDrawable,
			Drawable unSelectedDrawable) {
		StateListDrawable sld = new StateListDrawable();

		// StateListDrawable uses the first entry that matches, so while the window lacks focus the
		// unselected image shows whether or not the button is checked. For example, a checked
		// button in a focused window that is neither pressed nor focused passes over the
		// unfocused-window, pressed and focused entries and lands on the plain checked entry,
		// which gives the selected image.
		sld.addState(new int[] { android.R.attr.state_checked,
				-android.R.attr.state_window_focused }, unSelectedDrawable);
		sld.addState(new int[] { -android.R.attr.state_checked,
				-android.R.attr.state_window_focused }, unSelectedDrawable);

		// The pressed and focused entries come before the plain checked ones, so they win when
		// those states are set.
		sld.addState(new int[] { android.R.attr.state_checked,
				android.R.attr.state_pressed }, selectedDrawable);
		sld.addState(new int[] { -android.R.attr.state_checked,
				android.R.attr.state_pressed }, unSelectedDrawable);

		sld.addState(new int[] { android.R.attr.state_checked,
				android.R.attr.state_focused }, selectedDrawable);
		sld.addState(new int[] { -android.R.attr.state_checked,
				android.R.attr.state_focused }, unSelectedDrawable);

		sld.addState(new int[] { android.R.attr.state_checked}, selectedDrawable);
		sld.addState(new int[] {-android.R.attr.state_checked}, unSelectedDrawable);

		setButtonDrawable(sld);
	}

}
