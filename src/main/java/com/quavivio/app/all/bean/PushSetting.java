/*
 * Serializable push preferences: switches for pushes, sound and vibration, alarm types held both
 * as three arrays and as a list of AlarmType entries, and integer start and end times.
 */
package com.quavivio.app.all.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class PushSetting implements Serializable {

	public boolean push;//消息推送开关
	public boolean sound;//消息提示音
	public boolean shake;//震动提示

	public String[] alarmTypeNames;
	public int[] alarmTypeIds;
	public boolean[] alarmTypeChecked;
	public int startTime;
	public int endTime;
	
	public ArrayList<AlarmType> list = new ArrayList<AlarmType>();

	public static class AlarmType implements Serializable {
		public int id;
		public String name;
		public boolean push;
	}
}
