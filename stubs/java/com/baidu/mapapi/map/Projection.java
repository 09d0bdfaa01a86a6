// Stand-in for the Baidu map SDK (not served here): screen and map positions.
package com.baidu.mapapi.map;

import android.graphics.Point;
import android.graphics.PointF;

import com.baidu.mapapi.model.LatLng;

import standin.map.MapSurface;

public final class Projection {
    private final MapSurface view;

    Projection(MapSurface view) {
        this.view = view;
    }

    /** Pixels that a distance in metres spans on the equator at the present zoom. */
    public float metersToEquatorPixels(float meters) {
        return (float) (meters / view.metersPerPixel(0));
    }

    public Point toScreenLocation(LatLng p) {
        PointF f = view.toScreen(p.latitude, p.longitude);
        return new Point(Math.round(f.x), Math.round(f.y));
    }

    public LatLng fromScreenLocation(Point p) {
        double[] r = view.fromScreen(p.x, p.y);
        return new LatLng(r[0], r[1]);
    }
}
