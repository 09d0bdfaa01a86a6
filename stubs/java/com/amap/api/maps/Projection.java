// Stand-in for the AMap SDK (not served here): screen and map positions.
package com.amap.api.maps;

import android.graphics.Point;
import android.graphics.PointF;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.VisibleRegion;

import standin.map.MapSurface;

public class Projection {
    private final MapSurface view;

    Projection(MapSurface view) {
        this.view = view;
    }

    public Point toScreenLocation(LatLng latLng) {
        PointF p = view.toScreen(latLng.latitude, latLng.longitude);
        return new Point(Math.round(p.x), Math.round(p.y));
    }

    public LatLng fromScreenLocation(Point point) {
        double[] p = view.fromScreen(point.x, point.y);
        return new LatLng(p[0], p[1]);
    }

    public VisibleRegion getVisibleRegion() {
        double[] b = view.visibleBounds();
        return new VisibleRegion(new LatLngBounds(new LatLng(b[0], b[1]), new LatLng(b[2], b[3])));
    }

    /** The map is drawn in screen pixels, so OpenGL positions are screen positions. */
    public PointF toOpenGLLocation(LatLng latLng) {
        return view.toScreen(latLng.latitude, latLng.longitude);
    }

    public float toOpenGLWidth(int pixels) {
        return pixels;
    }
}
