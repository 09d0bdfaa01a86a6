// Stand-in for the AMap SDK (not served here): converts positions into AMap's GCJ-02.
package com.amap.api.maps;

import android.content.Context;

import com.amap.api.maps.model.LatLng;

import standin.map.MapMath;

public class CoordinateConverter {
    /**
     * Only two source systems exist here; the SDK's enum lists more.
     */
    public enum CoordType {BAIDU, GPS}

    private CoordType from = CoordType.GPS;
    private LatLng coord;

    public CoordinateConverter(Context context) {
    }

    public CoordinateConverter from(CoordType from) {
        this.from = from;
        return this;
    }

    public CoordinateConverter coord(LatLng coord) {
        this.coord = coord;
        return this;
    }

    /** The position in GCJ-02: from BD-09 (BAIDU) or WGS-84 (GPS). */
    public LatLng convert() {
        if (coord == null) return null;
        double[] p = from == CoordType.BAIDU ? MapMath.bdToGcj(coord.latitude, coord.longitude)
                : MapMath.wgsToGcj(coord.latitude, coord.longitude);
        return new LatLng(p[0], p[1]);
    }
}
