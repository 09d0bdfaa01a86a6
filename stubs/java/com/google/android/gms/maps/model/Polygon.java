// Stand-in for Google Maps (not usable here, see SupportMapFragment): an area.
package com.google.android.gms.maps.model;

import java.util.List;

import standin.map.MapSurface;

public final class Polygon {
    public final MapSurface.Item item;

    public Polygon(MapSurface.Item item) {
        this.item = item;
        item.owner = this;
    }

    public void remove() {
        item.remove();
    }

    public void setPoints(List<LatLng> points) {
        double[][] p = PolylineOptions.split(points);
        item.setPoints(p[0], p[1]);
    }

    public void setVisible(boolean visible) {
        item.visible = visible;
        item.changed();
    }

    public boolean isVisible() {
        return item.visible;
    }
}
