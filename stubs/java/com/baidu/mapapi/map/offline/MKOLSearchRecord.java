// Stand-in for the Baidu map SDK (not served here): a city (or province, or the country package) of the offline maps.
package com.baidu.mapapi.map.offline;

import java.util.ArrayList;

public class MKOLSearchRecord {
    public int cityID;
    public String cityName;
    /** Size of the city's map data in bytes. */
    public long size;
    /** 0 the country's base package, 1 a province, 2 a city. */
    public int cityType;
    public ArrayList<MKOLSearchRecord> childCities;
}
