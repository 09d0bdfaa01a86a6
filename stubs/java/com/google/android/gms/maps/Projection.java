// Stand-in for Google Maps (not usable here, see SupportMapFragment): screen and map positions.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.graphics.PointF;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

import standin.map.MapSurface;

public final class Projection {
    private final MapSurface view;

    Projection(MapSurface view) {
        this.view = view;
    }

    public Point toScreenLocation(LatLng p) {
        PointF f = view.toScreen(p.latitude, p.longitude);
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
