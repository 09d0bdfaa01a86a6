// Stand-in for Google Maps (not usable here, see SupportMapFragment): a circle.
package com.google.android.gms.maps.model;

import standin.map.MapSurface;

public final class Circle {
    public final MapSurface.Item item;

    public Circle(MapSurface.Item item) {
        this.item = item;
        item.owner = this;
    }

    public void remove() {
        item.remove();
    }

    public void setVisible(boolean visible) {
        item.visible = visible;
        item.changed();
    }

    public boolean isVisible() {
        return item.visible;
    }

    public LatLng getCenter() {
        return new LatLng(item.lat(), item.lng());
    }

    public double getRadius() {
        return item.radius;
    }
}
