// Stand-in for the AMap SDK (not served here): a marker on the map.
package com.amap.api.maps.model;


import standin.map.MapSurface;

public class Marker {
    public final MapSurface.Item item;
    private Object object;

    public Marker(MapSurface.Item item) {
        this.item = item;
        item.owner = this;
    }

    public void remove() {
        item.remove();
    }

    public void destroy() {
        item.remove();
    }

    public boolean isRemoved() {
        return item.isRemoved();
    }

    public LatLng getPosition() {
        return new LatLng(item.lat(), item.lng());
    }

    public void setPosition(LatLng p) {
        item.setPoint(p.latitude, p.longitude);
    }

    public void setIcon(BitmapDescriptor icon) {
        item.icon = icon.icon;
        item.changed();
    }

    /** AMap turns markers counter-clockwise. */
    public void setRotateAngle(float angle) {
        item.rotation = -angle;
        item.changed();
    }

    public float getRotateAngle() {
        return -item.rotation;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public Object getObject() {
        return object;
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

    public void setFlat(boolean flat) {
        item.flat = flat;
    }

    public boolean isFlat() {
        return item.flat;
    }

    public void setVisible(boolean visible) {
        item.visible = visible;
        item.changed();
    }

    public boolean isVisible() {
        return item.visible;
    }

    public void setToTop() {
        item.toTop();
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
