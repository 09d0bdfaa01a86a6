/*
 * A node of the offline city tree. Provinces list their cities in children, which starts empty and
 * stays non-null unless it is replaced.
 */
package com.quavivio.app.all.bean;

import java.util.ArrayList;

/**
 * A city of the Baidu offline maps (or the country's base package, or a province holding its
 * cities), with what of it is on the phone.
 */
public class OfflineCityItem {
    public int cityID;
    public String cityName;
    /** 0 the country's base package, 1 a province, 2 a city; 0 and 2 can be downloaded. */
    public int cityType;
    /** Bytes of map data. */
    public long size;
    /** Percent on the phone, -1 while nothing is. */
    public int ratio = -1;
    /** The download's MKOLUpdateElement status while there is one. */
    public int status;
    public ArrayList<OfflineCityItem> children = new ArrayList<OfflineCityItem>();
}
