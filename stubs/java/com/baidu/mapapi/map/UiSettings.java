// Stand-in for the Baidu map SDK (not served here): the map's gestures and compass.
package com.baidu.mapapi.map;

public final class UiSettings {
    /**
     * Only stored here; Baidu's setters switch the compass and gestures on or off.
     */
    private boolean compass = true, overlooking = true, rotate = true;

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setOverlookingGesturesEnabled(boolean enabled) {
        overlooking = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotate = enabled;
    }
}
