// Stand-in for the AMap SDK (not served here): how the phone's position is drawn.
package com.amap.api.maps.model;

public class MyLocationStyle {
    /**
     * Only the icon can be read back here; the AMap class also has getters for the colors, width,
     * type and shown flag.
     */
    private BitmapDescriptor icon;
    private int strokeColor, radiusFillColor, type;
    private float strokeWidth;
    private boolean show = true;

    public MyLocationStyle myLocationIcon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public BitmapDescriptor getMyLocationIcon() {
        return icon;
    }

    public MyLocationStyle strokeColor(int color) {
        strokeColor = color;
        return this;
    }

    public MyLocationStyle radiusFillColor(int color) {
        radiusFillColor = color;
        return this;
    }

    public MyLocationStyle strokeWidth(float width) {
        strokeWidth = width;
        return this;
    }

    public MyLocationStyle myLocationType(int type) {
        this.type = type;
        return this;
    }

    public MyLocationStyle showMyLocation(boolean show) {
        this.show = show;
        return this;
    }
}
