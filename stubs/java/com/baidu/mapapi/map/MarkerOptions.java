// Stand-in for the Baidu map SDK (not served here): how to make a marker.
package com.baidu.mapapi.map;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

import standin.map.MapSurface;

public final class MarkerOptions extends OverlayOptions {
    private LatLng position;
    private BitmapDescriptor icon;
    private int zIndex;
    private boolean draggable;
    private Bundle extraInfo;
    private float anchorU = 0.5f, anchorV = 1f, rotate, alpha = 1f;

    public MarkerOptions position(LatLng p) {
        position = p;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions zIndex(int zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    public MarkerOptions extraInfo(Bundle extraInfo) {
        this.extraInfo = extraInfo;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }

    public MarkerOptions rotate(float rotate) {
        this.rotate = rotate;
        return this;
    }

    public MarkerOptions alpha(float alpha) {
        this.alpha = alpha;
        return this;
    }

    public MarkerOptions perspective(boolean perspective) {
        // Ignores its argument here; in the Baidu SDK it sets whether the marker is drawn larger
        // near and smaller far on a tilted map.
        return this;
    }

    @Override
    Overlay addTo(BaiduMap map) {
        if (position == null || icon == null) throw new IllegalArgumentException("marker's position and icon can not be null");
        MapSurface.Item i = new MapSurface.Item(MapSurface.MARKER);
        i.lats = new double[]{position.latitude};
        i.lngs = new double[]{position.longitude};
        i.icon = icon.icon;
        i.zIndex = zIndex;
        i.draggable = draggable;
        i.anchorU = anchorU;
        i.anchorV = anchorV;
        i.rotation = -rotate;
        i.alpha = alpha;
        Marker m = new Marker(map.view.add(i));
        m.setExtraInfo(extraInfo);
        return m;
    }
}
