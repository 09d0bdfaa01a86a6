// Stand-in for the Tencent raster map SDK (not served here): distances and screen positions.
package com.tencent.tencentmap.mapsdk.map;

import android.graphics.Point;
import android.graphics.PointF;

import com.tencent.mapsdk.raster.model.LatLng;
import com.tencent.mapsdk.raster.model.LatLngBounds;
import com.tencent.mapsdk.raster.model.VisibleRegion;

import standin.map.MapMath;
import standin.map.MapSurface;

public class Projection {
    private final MapSurface view;

    Projection(MapSurface view) {
        this.view = view;
    }

    public double distanceBetween(LatLng a, LatLng b) {
        return MapMath.distance(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude());
    }

    public float metersToEquatorPixels(float meters) {
        return (float) (meters / view.metersPerPixel(0));
    }

    /** Pixels that a distance in metres spans at a latitude. */
    public float metersToPixels(double latitude, double meters) {
        return (float) (meters / view.metersPerPixel(latitude));
    }

    public Point toScreenLocation(LatLng p) {
        PointF f = view.toScreen(p.getLatitude(), p.getLongitude());
        return new Point(Math.round(f.x), Math.round(f.y));
    }

    public LatLng fromScreenLocation(Point p) {
        double[] r = view.fromScreen(p.x, p.y);
        return new LatLng(r[0], r[1]);
    }

    public VisibleRegion getVisibleRegion() {
        double[] b = view.visibleBounds();
        return new VisibleRegion(new LatLngBounds(new LatLng(b[0], b[1]), new LatLng(b[2], b[3])));
    }
}
