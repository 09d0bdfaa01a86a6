/*
 * Serializable container for one device's overspeed, geographic fence and area offset fence
 * settings, each null until assigned.
 */
package com.quavivio.app.all.bean;

import java.io.Serializable;

/**
 * 设备设定
 * 
 */
public class DeviceSetting implements Serializable {

	private static final long serialVersionUID = 8486506584026719451L;
	public Overspeed overspeed;
	public Fence fence;	//地理围栏
	public AreaFence areaFence; //区域偏移围栏

}
