// Stand-in for the AMap SDK (not served here): how to make a circle.
package com.amap.api.maps.model;

import standin.map.MapSurface;

public class CircleOptions {
    private final MapSurface.Item item = new MapSurface.Item(MapSurface.CIRCLE);

    public CircleOptions center(LatLng c) {
        item.lats = new double[]{c.latitude};
        item.lngs = new double[]{c.longitude};
        return this;
    }

    public CircleOptions radius(double radius) {
        item.radius = radius;
        return this;
    }

    public CircleOptions fillColor(int color) {
        item.fillColor = color;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        item.color = color;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        item.width = width;
        return this;
    }

    public CircleOptions zIndex(float zIndex) {
        item.zIndex = zIndex;
        return this;
    }

    public MapSurface.Item toItem() {
        MapSurface.Item i = new MapSurface.Item(MapSurface.CIRCLE);
        i.lats = item.lats;
        i.lngs = item.lngs;
        i.radius = item.radius;
        i.fillColor = item.fillColor;
        i.color = item.color;
        i.width = item.width;
        i.zIndex = item.zIndex;
        return i;
    }
}
