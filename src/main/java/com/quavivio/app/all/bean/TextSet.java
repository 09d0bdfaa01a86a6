/*
 * One text entry given by a string resource id, an image id, an important flag, a click listener
 * and a bClickClose flag.
 */
package com.quavivio.app.all.bean;

import android.view.View;

public class TextSet {
	public boolean important;
	public int imageId;
	public int textResId;
	public boolean bClickClose = true;
	public View.OnClickListener onClickListener;

	/**
	 * The shorter constructors delegate to the full one, using imageId -1 when none is given and
	 * bClickClose true.
	 */
	public TextSet(int resId, boolean important, View.OnClickListener onClickListener) {
		this(resId, -1, important, true, onClickListener);
	}

	public TextSet(int resId, int imageId, boolean important, View.OnClickListener onClickListener) {
		this(resId, imageId, important, true, onClickListener);
	}

	public TextSet(int resId, int imageId, boolean important, boolean bClickClose, View.OnClickListener onClickListener) {
		this.imageId = imageId;
		this.textResId = resId;
		this.important = important;
		this.onClickListener = onClickListener;
		this.bClickClose = bClickClose;
	}
}
