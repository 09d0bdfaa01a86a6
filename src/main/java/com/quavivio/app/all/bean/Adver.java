/*
 * Holds one advertisement record as public fields and is serializable so it can be passed whole;
 * adverType picks one of four placements.
 */
package com.quavivio.app.all.bean;

import java.io.Serializable;

public class Adver implements Serializable{
	
	private static final long serialVersionUID = 1L;

	public int adverId;
	public int cityCode;
	public String name;
	public int type;
	public String md5;
	public String adverUrl;
	public String adverJpumpUrl = "";
	public AdType adverType;
	public enum AdType {
		AdTypeLaunch,	//启动页广告
		AdTypeHome,		//首页广告
		AdTypeTransfer, //转账广告
		AdTypeWindow	//弹窗广告 
	}
}
