// Stand-in for the Tencent raster map SDK (not served here): a marker.
package com.tencent.mapsdk.raster.model;

import android.view.View;
import android.widget.ImageView;

import standin.map.MapSurface;

public class Marker {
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
        item.setPoint(p.getLatitude(), p.getLongitude());
    }

    /** Clockwise degrees. */
    public void setRotation(float rotation) {
        item.rotation = rotation;
        item.changed();
    }

    public Object getTag() {
        return item.tag;
    }

    public void setTag(Object tag) {
        item.tag = tag;
    }

    public String getTitle() {
        return item.title;
    }

    public void setTitle(String title) {
        item.title = title;
    }

    public boolean isVisible() {
        return item.visible;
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

    public void set2Top() {
        item.toTop();
    }

    /** The view that shows the marker's icon; its alpha is the marker's. */
    public View getMarkerView() {
        if (item.view == null) {
            ImageView v = new ImageView(MapSurface.app());
            if (item.icon != null) v.setImageBitmap(item.icon.bitmap());
            item.view = v;
        }
        return item.view;
    }
}
