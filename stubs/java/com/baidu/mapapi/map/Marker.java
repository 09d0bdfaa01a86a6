// Stand-in for the Baidu map SDK (not served here): a marker.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import standin.map.MapSurface;

public final class Marker extends Overlay {
    Marker(MapSurface.Item item) {
        super(item);
    }

    public LatLng getPosition() {
        return new LatLng(item.lat(), item.lng());
    }

    public void setPosition(LatLng p) {
        item.setPoint(p.latitude, p.longitude);
    }

    /** Baidu turns markers counter-clockwise. */
    public void setRotate(float rotate) {
        item.rotation = -rotate;
        item.changed();
    }

    public void setAlpha(float alpha) {
        item.alpha = alpha;
        item.changed();
    }

    public float getAlpha() {
        return item.alpha;
    }

    public void setIcon(BitmapDescriptor icon) {
        item.icon = icon.icon;
        item.changed();
    }

    public void setToTop() {
        item.toTop();
    }
}
