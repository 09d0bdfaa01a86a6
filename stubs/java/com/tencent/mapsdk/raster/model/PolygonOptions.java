// Stand-in for the Tencent raster map SDK (not served here): how to make an area.
package com.tencent.mapsdk.raster.model;

import java.util.ArrayList;
import java.util.List;

import standin.map.MapSurface;

public class PolygonOptions {
    private final List<LatLng> points = new ArrayList<LatLng>();
    private int fillColor = 0x55000000, strokeColor = 0xFF000000;
    private float strokeWidth = 5, zIndex;

    public PolygonOptions addAll(Iterable<LatLng> more) {
        for (LatLng p : more) points.add(p);
        return this;
    }

    public PolygonOptions fillColor(int color) {
        fillColor = color;
        return this;
    }

    public PolygonOptions strokeColor(int color) {
        strokeColor = color;
        return this;
    }

    public PolygonOptions strokeWidth(float width) {
        strokeWidth = width;
        return this;
    }

    public PolygonOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public MapSurface.Item toItem() {
        MapSurface.Item i = new MapSurface.Item(MapSurface.POLYGON);
        double[][] p = PolylineOptions.split(points);
        i.lats = p[0];
        i.lngs = p[1];
        i.fillColor = fillColor;
        i.color = strokeColor;
        i.width = strokeWidth;
        i.zIndex = zIndex;
        return i;
    }
}
