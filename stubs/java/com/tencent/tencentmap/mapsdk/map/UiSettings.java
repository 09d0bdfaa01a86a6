// Stand-in for the Tencent raster map SDK (not served here): the map's scale and logo.
package com.tencent.tencentmap.mapsdk.map;

/**
 * Setters here only store their values, which nothing reads; Tencent's map applies them to its
 * scale bar and logo.
 */
public class UiSettings {
    private boolean scaleControls;
    private int logoPosition, scaleViewPosition;

    UiSettings() {
    }

    public void setScaleControlsEnabled(boolean enabled) {
        scaleControls = enabled;
    }

    public void setLogoPosition(int position) {
        logoPosition = position;
    }

    public void setScaleViewPosition(int position) {
        scaleViewPosition = position;
    }
}
