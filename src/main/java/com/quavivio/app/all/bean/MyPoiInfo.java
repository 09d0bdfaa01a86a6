/*
 * Serializable point of interest with its id, name, address and phone number, all held as strings.
 */
package com.quavivio.app.all.bean;

import java.io.Serializable;

public class MyPoiInfo implements Serializable {
    private static final long serialVersionUID = -5767972331000025016L;
    public String poiId;//POI ID
    public String poiName;//POI名称
    public String poiAddress;//POI地址
    public String poiTel;//电话号码

	public MyPoiInfo() {
	}

}
