/*
 * Serializable snapshot of a device's latest position, timing, ACC, power and intercom group data.
 * copy pulls another snapshot's core fields into this one. getState turns the numeric
 * device_info_new code into one of the STATE_ constants, and falls back to the gap between
 * server_time and gps_time for codes outside 0 to 4.
 */
package com.quavivio.app.all.bean;

import java.io.Serializable;

public class DeviceState implements Serializable {

	private static final long serialVersionUID = 1L;
	public static final int STATE_RUNNING = 0;
	public static final int STATE_STOP = 1;
	public static final int STATE_OFFLINE = 2;
	public static final int STATE_DISABLE = 3;
	public static final int STATE_EXPIRE = 4;
	public int device_info;
	public int device_info_new;
	public long gps_time = 0;
	public long heart_time;
	public String imei;
	public double lat;
	public double lng;
	public double oldLat;
	public double oldLng;
	public String address;
	public long server_time;
	public int speed;
	public int course;
	public long sys_time;
	public int acc;//ACC状态,-1:未知,0:关,1:开
	public long seconds;//在线、离线时间
	public long acc_seconds;//acc开启或关闭的时间
	public String locationType;//定位方式，“GPS”、“LBS”
	public String power;//电量等级
	/** 标志当前设备位置是否有变化(从上次的位置有变化)  **/
	public boolean isLocationChange;

	public long voice_gid;//对讲机group id
	public int voice_status = -1;

	/**
	 * Overwrites the position, time, speed, ACC and power fields from dState, which must not be
	 * null; address, isLocationChange, voice_gid and voice_status keep this object's own values.
	 */
	public void copy(DeviceState dState) {
		this.course = dState.course;
		this.device_info = dState.device_info;
		this.device_info_new = dState.device_info_new;
		this.gps_time = dState.gps_time;
		this.heart_time = dState.heart_time;
		this.imei = dState.imei;
		this.lat = dState.lat;
		this.lng = dState.lng;
		this.oldLat = dState.oldLat;
		this.oldLng = dState.oldLng;
		this.server_time = dState.server_time;
		this.speed = dState.speed;
		this.sys_time = dState.sys_time;
		this.acc = dState.acc;
		this.seconds = dState.seconds;
		this.acc_seconds = dState.acc_seconds;
		this.locationType = dState.locationType;
		this.power = dState.power;
	}

	/**
	 * 将 device_info_new 映射为显示状态；未知取值时按定位时间差判断运行或停止
	 * 
	 * @return
	 */
	public int getState() {
		int state;
		// Used only by the fallback branch: server_time 1000 and gps_time 980 give 20, which is at
		// most 35 and so yields STATE_RUNNING; a negative gap also counts as running.
		long sec_time = server_time - gps_time;

		// Codes 0 to 4 are remapped rather than passed through: 3 becomes 2, 1 becomes 3, 2
		// becomes 4, 4 becomes 1, and only 0 stays 0.
		if (device_info_new == STATE_DISABLE) {
			state = STATE_OFFLINE;
		} else if (device_info_new == STATE_STOP) {
			state = STATE_DISABLE;
		} else if (device_info_new == STATE_OFFLINE) {
			state = STATE_EXPIRE;
		} else if (device_info_new == STATE_RUNNING) {
			state = STATE_RUNNING;
		} else if (device_info_new == STATE_EXPIRE) {
			state = STATE_STOP;
		} else {
			if (sec_time <= 35) {
				state = STATE_RUNNING;
			} else { // 超过35秒就判断为停止的
				state = STATE_STOP;
			}
		}
		return state;
	}

}
