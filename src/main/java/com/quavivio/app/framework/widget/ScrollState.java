package com.quavivio.app.framework.widget;

/*
 *刷新列表控件中的滚动状态.
 *下拉时，是DOWN；
 *上拉时，是UP；
 *没有滚动时，是STOP。
 */
public enum ScrollState {
	/**
	 * Scroll direction of the refresh list; STOP means no scrolling.
	 */
	STOP, UP, DOWN,
}
