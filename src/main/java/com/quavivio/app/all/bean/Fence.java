/*
 * Geographic fence record built either from a query response bean or from a JSON object with
 * snake_case keys. For circle fences (shapeType 1), both constructors split shapeParam on commas
 * into lat, lng and radius. Other shapes leave those three at zero and keep only the raw
 * shapeParam string.
 */
package com.quavivio.app.all.bean;

import com.quavivio.app.newbusiness.model.response.RespQueryFence;

import java.io.Serializable;

import org.json.JSONObject;

public class Fence implements Serializable {
	private static final long serialVersionUID = 2621645164403049761L;

	public static final int SWITCH_ON = 1;//开关打开
	public static final int SWITCH_OFF = 0;

	public static final int RECTANGLE = 0;//矩形围栏
	public static final int CIRCLE = 1;//圆形围栏
	public static final int POLYGON = 2;//多边形围栏

	public String id;//地理围栏id
	public String userId;//创建者用户id
	public int shapeType;//形状类型
	public String shapeParam;//形状参数
	public int alarmType;//报警方式
	public String remark;//围栏备注
	public int validateFlag;//围栏开关状态1.开:0.关
	public String createTime;//创建时间

	public String phoneNum;
	public String imei;//圆形围栏，所属设备IMEI

	public double lat;// 纬度
	public double lng;// 经度
	public int radius;// 地理围栏半径

	public Fence() {

	}

	/**
	 * Copies the response bean field by field and sets imei to an empty string, whereas the JSON
	 * constructor leaves imei null.
	 */
	public Fence(RespQueryFence.FenceBean fenceResp) {
		this.id = fenceResp.getId();
		this.userId = fenceResp.getUserId();
		this.shapeType = fenceResp.getShapeType();
		this.shapeParam = fenceResp.getShapeParam();
		this.alarmType = fenceResp.getAlarmType();
		this.remark = fenceResp.getRemark();
		this.validateFlag = fenceResp.getValidateFlag();
		this.createTime = fenceResp.getCreateTime();
		this.phoneNum = fenceResp.getPhoneNum();
		this.imei = "";

		if (shapeType == 1) {
			String[] split = shapeParam.split(",");
			// Fewer than three parts parses nothing, and extra parts are ignored; "22.5,113.9,300"
			// yields lat 22.5, lng 113.9 and radius 300, while a non-numeric part or a decimal
			// radius such as 300.5 throws NumberFormatException.
			if (split.length >= 3) {
				lat = Double.valueOf(split[0]);
				lng = Double.valueOf(split[1]);
				radius = Integer.valueOf(split[2]);
			}
		}
	}
	
	/**
	 * Absent keys fall back to the optInt and optString defaults, so a missing shape_type reads as
	 * 0, which is RECTANGLE, and is never parsed as a circle.
	 */
	public Fence(JSONObject o) {
		this.id = o.optString("id");
		this.userId = o.optString("user_id");
		this.shapeType = o.optInt("shape_type");
		this.shapeParam = o.optString("shape_param");

		if (shapeType == 1) {
			String[] split = shapeParam.split(",");
			if (split.length >= 3) {
				lat = Double.valueOf(split[0]);
				lng = Double.valueOf(split[1]);
				radius = Integer.valueOf(split[2]);
			}
		}
		
		this.alarmType = o.optInt("alarm_type");
		this.remark = o.optString("remark");
		this.validateFlag = o.optInt("validate_flag");
		this.createTime = o.optString("create_time");
		this.phoneNum = o.optString("phone_num");
	}

	@Override
	public String toString() {
		return "Fence [id=" + id + ", userId=" + userId + ", shapeType="
				+ shapeType + ", shapeParam=" + shapeParam + ", lat=" + lat
				+ ", lng=" + lng + ", radius=" + radius + ", alarmType="
				+ alarmType + ", remark=" + remark + ", validateFlag="
				+ validateFlag + ", createTime=" + createTime + ", phoneNum="
				+ phoneNum + "]";
	}
	

	
}
