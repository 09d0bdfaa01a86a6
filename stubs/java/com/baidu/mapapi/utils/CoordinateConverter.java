// Stand-in for the Baidu map SDK (not served here): converts positions into Baidu's BD-09.
package com.baidu.mapapi.utils;

import com.baidu.mapapi.model.LatLng;

import standin.map.MapMath;

public class CoordinateConverter {
    public enum CoordType {GPS, COMMON}

    private CoordType from = CoordType.COMMON;
    private LatLng coord;

    public CoordinateConverter from(CoordType from) {
        this.from = from;
        return this;
    }

    public CoordinateConverter coord(LatLng coord) {
        this.coord = coord;
        return this;
    }

    /** The position in BD-09: from GCJ-02 (COMMON) or WGS-84 (GPS). */
    public LatLng convert() {
        if (coord == null) return null;
        double[] p = {coord.latitude, coord.longitude};
        if (from == CoordType.GPS) p = MapMath.wgsToGcj(p[0], p[1]);
        p = MapMath.gcjToBd(p[0], p[1]);
        return new LatLng(p[0], p[1]);
    }
}
