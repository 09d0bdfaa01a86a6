/*
 * Copies a map LatLng's latitude and longitude unchanged into a search-service LatLonPoint; no
 * datum conversion is done.
 */
package com.quavivio.app.framework.util;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;

/**
 * Turns AMap map positions into the positions of AMap's search services.
 */
public class CoordinateConverter {

    public static LatLonPoint toLatLonPoint(LatLng latLng) {
        return new LatLonPoint(latLng.latitude, latLng.longitude);
    }
}
