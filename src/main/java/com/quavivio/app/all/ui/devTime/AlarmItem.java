/*
 * Serializable value holder for one alarm entry, with package-access fields and no accessors.
 */
package com.quavivio.app.all.ui.devTime;

import java.io.Serializable;
import java.util.Calendar;

class AlarmItem implements Serializable {

	private static final long serialVersionUID = 4631987217183584760L;

	/**
	 * 定位方式
	 */
	int locMode;
	/**
	 * 闹钟时间
	 */
	Calendar time;
	/**
	 * 是否显示删除图标
	 */
	boolean showDelete;

}
