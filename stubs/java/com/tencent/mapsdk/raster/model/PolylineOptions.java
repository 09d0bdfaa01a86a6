// Stand-in for the Tencent raster map SDK (not served here): how to make a line.
package com.tencent.mapsdk.raster.model;

import java.util.ArrayList;
import java.util.List;

import standin.map.MapSurface;

public class PolylineOptions {
    private final List<LatLng> points = new ArrayList<LatLng>();
    private float width = 5, zIndex;
    private int color = 0xFF000000;

    public PolylineOptions add(LatLng... more) {
        for (LatLng p : more) points.add(p);
        return this;
    }

    public PolylineOptions addAll(Iterable<LatLng> more) {
        for (LatLng p : more) points.add(p);
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    static double[][] split(List<LatLng> points) {
        double[] lats = new double[points.size()], lngs = new double[points.size()];
        for (int i = 0; i < lats.length; i++) {
            lats[i] = points.get(i).getLatitude();
            lngs[i] = points.get(i).getLongitude();
        }
        return new double[][]{lats, lngs};
    }

    public MapSurface.Item toItem() {
        MapSurface.Item i = new MapSurface.Item(MapSurface.POLYLINE);
        double[][] p = split(points);
        i.lats = p[0];
        i.lngs = p[1];
        i.width = width;
        i.color = color;
        i.zIndex = zIndex;
        return i;
    }
}
