// Stand-in for Google Maps (not usable here, see SupportMapFragment): a marker.
package com.google.android.gms.maps.model;

import standin.map.MapSurface;

public final class Marker {
    public final MapSurface.Item item;

    public Marker(MapSurface.Item item) {
        this.item = item;
        item.owner = this;
    }

    public void remove() {
        item.remove();
    }

    public LatLng getPosition() {
        return new LatLng(item.lat(), item.lng());
    }

    public void setPosition(LatLng p) {
        item.setPoint(p.latitude, p.longitude);
    }

    public void setTitle(String title) {
        item.title = title;
    }

    public String getTitle() {
        return item.title;
    }

    public void setSnippet(String snippet) {
        item.snippet = snippet;
    }

    public String getSnippet() {
        return item.snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        // A null icon throws NullPointerException in this stub, while Google Maps shows the
        // default marker.
        item.icon = icon.icon;
        item.changed();
    }

    public void setAnchor(float u, float v) {
        item.anchorU = u;
        item.anchorV = v;
        item.changed();
    }

    /** Clockwise degrees. */
    public void setRotation(float rotation) {
        item.rotation = rotation;
        item.changed();
    }

    public void setAlpha(float alpha) {
        item.alpha = alpha;
        item.changed();
    }

    public void setFlat(boolean flat) {
        item.flat = flat;
    }

    public void setVisible(boolean visible) {
        item.visible = visible;
        item.changed();
    }

    public void showInfoWindow() {
        item.showInfoWindow();
    }

    public void hideInfoWindow() {
        item.hideInfoWindow();
    }

    public boolean isInfoWindowShown() {
        return item.isInfoWindowShown();
    }
}
