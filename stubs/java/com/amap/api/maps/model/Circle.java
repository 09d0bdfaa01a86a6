// Stand-in for the AMap SDK (not served here): a circle on the map.
package com.amap.api.maps.model;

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

    public boolean isVisible() {
        return item.visible;
    }

    public void setVisible(boolean visible) {
        item.visible = visible;
        item.changed();
    }

    public void setCenter(LatLng center) {
        item.setPoint(center.latitude, center.longitude);
    }

    public LatLng getCenter() {
        return new LatLng(item.lat(), item.lng());
    }

    public void setRadius(double radius) {
        item.radius = radius;
        item.changed();
    }

    public double getRadius() {
        return item.radius;
    }
}
