// Stand-in for Google Maps (not usable here, see SupportMapFragment): how to make a circle.
package com.google.android.gms.maps.model;

import standin.map.MapSurface;

public final class CircleOptions {
    private LatLng center;
    private double radius;
    private int fillColor, strokeColor = 0xFF000000;
    private float strokeWidth = 10;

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

    public MapSurface.Item toItem() {
        MapSurface.Item i = new MapSurface.Item(MapSurface.CIRCLE);
        i.lats = new double[]{center.latitude};
        i.lngs = new double[]{center.longitude};
        i.radius = radius;
        i.fillColor = fillColor;
        i.color = strokeColor;
        i.width = strokeWidth;
        return i;
    }
}
