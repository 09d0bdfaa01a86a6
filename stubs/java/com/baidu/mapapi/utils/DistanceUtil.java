// Stand-in for the Baidu map SDK (not served here): distances.
package com.baidu.mapapi.utils;

import com.baidu.mapapi.model.LatLng;

import standin.map.MapMath;

public final class DistanceUtil {
    private DistanceUtil() {
    }

    /** Metres between two points, -1 if one is missing. */
    public static double getDistance(LatLng a, LatLng b) {
        if (a == null || b == null) return -1;
        return MapMath.distance(a.latitude, a.longitude, b.latitude, b.longitude);
    }
}
