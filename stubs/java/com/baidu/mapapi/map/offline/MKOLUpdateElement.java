// Stand-in for the Baidu map SDK (not served here): a city's offline map on the phone and its download.
package com.baidu.mapapi.map.offline;

import com.baidu.mapapi.model.LatLng;

public class MKOLUpdateElement {
    public static final int UNDEFINED = 0, DOWNLOADING = 1, WAITING = 2, SUSPENDED = 3, FINISHED = 4;

    public int cityID;
    public String cityName;
    /** Percent downloaded. */
    public int ratio;
    public int status;
    public LatLng geoPt;
    /** Bytes on the phone, and the size of the server's data. */
    public long size;
    public long serversize;
    public int level = 12;
    /** The server has a newer version of the downloaded map. */
    public boolean update;
}
