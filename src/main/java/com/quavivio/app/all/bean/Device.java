/*
 * Serializable record of one tracked device with its owner, group, customer and validity details
 * and a DeviceState for its latest position; imei, name and number start as empty strings instead
 * of null.
 */
package com.quavivio.app.all.bean;

import java.io.Serializable;

public class Device implements Serializable {

	private static final long serialVersionUID = 242210978911702797L;
	public String imei = "";
	public String name = "";// 名称
	public int is_iot_card;// 是否物联卡

	public String number = "";// 车牌

	public String owner; // 车主
	public String phone; // 手机号
	public String tel;
	public String remark;
	public String deviceremark;
	public String dev_type;
	public int group_id;
	public String group_name;
	public int customer_id;
	public String customer_name;
	public String customer_showname;
	public String auto_id_phone;
	public int auto_id_type;
	public int garroria_card;
	public String enable_time; // 用户设备过期时间
	public long in_time; // 用户录入设备时间
	public long out_time;// 用户过期设备时间
	public int is_enable; // 设备是否可用
	public boolean efence_support; // 电子围栏是否支持 true:支持，false:不支持
	public DeviceState state;

	/**
	 * Prefixes the raw imei for display, so an imei of 12345 gives "IMEI: 12345".
	 */
	public String getImei() {
		return "IMEI: " + imei;
	}

}
