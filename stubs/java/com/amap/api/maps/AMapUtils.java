// Stand-in for the AMap SDK (not served here): distances.
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

import standin.map.MapMath;

public class AMapUtils {
    /** Metres along the great circle. */
    public static float calculateLineDistance(LatLng a, LatLng b) {
        return (float) MapMath.distance(a.latitude, a.longitude, b.latitude, b.longitude);
    }
}
