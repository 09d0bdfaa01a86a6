// Stand-in for the AMap navigation SDK (not served here): the calculated route.
package com.amap.api.navi.model;

import java.util.List;

public class AMapNaviPath {
    private final List<NaviLatLng> coords;
    private final int length;

    public AMapNaviPath(List<NaviLatLng> coords, int length) {
        this.coords = coords;
        this.length = length;
    }

    public List<NaviLatLng> getCoordList() {
        return coords;
    }

    /** Metres. */
    public int getAllLength() {
        return length;
    }

    /** Seconds, at 40 km/h. */
    public int getAllTime() {
        return (int) (length / (40 / 3.6));
    }
}
