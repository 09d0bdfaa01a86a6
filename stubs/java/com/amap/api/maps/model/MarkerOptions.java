// Stand-in for the AMap SDK (not served here): how to make a marker.
package com.amap.api.maps.model;

import standin.map.MapSurface;

public class MarkerOptions {
    private final MapSurface.Item item = new MapSurface.Item(MapSurface.MARKER);

    public MarkerOptions position(LatLng p) {
        item.lats = new double[]{p.latitude};
        item.lngs = new double[]{p.longitude};
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        item.icon = icon == null ? null : icon.icon;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        item.anchorU = u;
        item.anchorV = v;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        item.draggable = draggable;
        return this;
    }

    public MarkerOptions zIndex(float zIndex) {
        item.zIndex = zIndex;
        return this;
    }

    public MarkerOptions title(String title) {
        item.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        item.snippet = snippet;
        return this;
    }

    /**
     * The flag is dropped here; the AMap class keeps it for the marker it makes.
     */
    public MarkerOptions perspective(boolean perspective) {
        return this;
    }

    public MarkerOptions rotateAngle(float angle) {
        item.rotation = -angle;
        return this;
    }

    public MarkerOptions setFlat(boolean flat) {
        item.flat = flat;
        return this;
    }

    public MarkerOptions visible(boolean visible) {
        item.visible = visible;
        return this;
    }

    public MarkerOptions setInfoWindowOffset(int x, int y) {
        item.infoOffsetX = x;
        item.infoOffsetY = y;
        return this;
    }

    /** A new overlay item made from these options. */
    public MapSurface.Item toItem() {
        MapSurface.Item i = new MapSurface.Item(MapSurface.MARKER);
        i.lats = item.lats;
        i.lngs = item.lngs;
        i.icon = item.icon;
        i.anchorU = item.anchorU;
        i.anchorV = item.anchorV;
        i.draggable = item.draggable;
        i.zIndex = item.zIndex;
        i.title = item.title;
        i.snippet = item.snippet;
        i.rotation = item.rotation;
        i.flat = item.flat;
        i.visible = item.visible;
        i.infoOffsetX = item.infoOffsetX;
        i.infoOffsetY = item.infoOffsetY;
        return i;
    }
}
