// Stand-in for Google Maps (not usable here, see SupportMapFragment): how to make a marker.
package com.google.android.gms.maps.model;

import standin.map.MapSurface;

public final class MarkerOptions {
    private LatLng position;
    private BitmapDescriptor icon;
    private float anchorU = 0.5f, anchorV = 1f, alpha = 1f, rotation;
    private boolean draggable, flat;
    private String title, snippet;

    public MarkerOptions position(LatLng p) {
        position = p;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }

    public MarkerOptions alpha(float alpha) {
        this.alpha = alpha;
        return this;
    }

    public MarkerOptions rotation(float rotation) {
        this.rotation = rotation;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    public MarkerOptions flat(boolean flat) {
        this.flat = flat;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MapSurface.Item toItem() {
        MapSurface.Item i = new MapSurface.Item(MapSurface.MARKER);
        i.lats = new double[]{position.latitude};
        i.lngs = new double[]{position.longitude};
        i.icon = icon == null ? null : icon.icon;
        i.anchorU = anchorU;
        i.anchorV = anchorV;
        i.alpha = alpha;
        i.rotation = rotation;
        i.draggable = draggable;
        i.flat = flat;
        i.title = title;
        i.snippet = snippet;
        return i;
    }
}
