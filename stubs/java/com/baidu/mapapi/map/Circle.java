// Stand-in for the Baidu map SDK (not served here): a circle.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import standin.map.MapSurface;

public final class Circle extends Overlay {
    Circle(MapSurface.Item item) {
        super(item);
    }

    public LatLng getCenter() {
        return new LatLng(item.lat(), item.lng());
    }

    public int getRadius() {
        return (int) item.radius;
    }
}
