// Stand-in for the Tencent raster map SDK (not served here): how to make a marker.
package com.tencent.mapsdk.raster.model;

import android.content.Context;

import standin.map.MapSurface;

public class MarkerOptions {
    private LatLng position;
    private BitmapDescriptor icon;
    private boolean draggable;
    private float anchorU = 0.5f, anchorV = 1f, rotation;
    private Object tag;
    private String title;

    public MarkerOptions position(LatLng p) {
        position = p;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }

    public MarkerOptions rotation(float rotation) {
        this.rotation = rotation;
        return this;
    }

    public MarkerOptions tag(Object tag) {
        this.tag = tag;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MapSurface.Item toItem(Context context) {
        MapSurface.Item i = new MapSurface.Item(MapSurface.MARKER);
        i.lats = new double[]{position.getLatitude()};
        i.lngs = new double[]{position.getLongitude()};
        i.icon = icon == null ? null : icon.icon;
        i.draggable = draggable;
        i.anchorU = anchorU;
        i.anchorV = anchorV;
        i.rotation = rotation;
        i.tag = tag;
        i.title = title;
        return i;
    }
}
