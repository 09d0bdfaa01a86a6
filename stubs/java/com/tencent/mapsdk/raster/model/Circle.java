// Stand-in for the Tencent raster map SDK (not served here): a circle.
package com.tencent.mapsdk.raster.model;

import standin.map.MapSurface;

public class Circle {
    public final MapSurface.Item item;

    public Circle(MapSurface.Item item) {
        this.item = item;
        item.owner = this;
    }

    public void remove() {
        item.remove();
    }

    public LatLng getCenter() {
        return new LatLng(item.lat(), item.lng());
    }

    public double getRadius() {
        return item.radius;
    }
}
