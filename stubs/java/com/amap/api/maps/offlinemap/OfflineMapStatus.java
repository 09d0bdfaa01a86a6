// Stand-in for the AMap SDK (not served here): the states of an offline map.
package com.amap.api.maps.offlinemap;

public class OfflineMapStatus {
    public static final int ERROR = -1, LOADING = 0, UNZIP = 1, WAITING = 2, PAUSE = 3, SUCCESS = 4, STOP = 5,
            CHECKUPDATES = 6, NEW_VERSION = 7;
}
