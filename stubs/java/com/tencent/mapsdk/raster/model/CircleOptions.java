// Stand-in for the Tencent raster map SDK (not served here): how to make a circle.
package com.tencent.mapsdk.raster.model;

import standin.map.MapSurface;

public class CircleOptions {
    private LatLng center;
    private double radius;
    private int fillColor = 0x55000000, strokeColor = 0xFF000000;
    private float strokeWidth = 5, zIndex;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions fillColor(int color) {
        fillColor = color;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        strokeColor = color;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        strokeWidth = width;
        return this;
    }

    public CircleOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public MapSurface.Item toItem() {
        MapSurface.Item i = new MapSurface.Item(MapSurface.CIRCLE);
        i.lats = new double[]{center.getLatitude()};
        i.lngs = new double[]{center.getLongitude()};
        i.radius = radius;
        i.fillColor = fillColor;
        i.color = strokeColor;
        i.width = strokeWidth;
        i.zIndex = zIndex;
        return i;
    }
}
