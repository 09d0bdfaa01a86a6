// Stand-in for the AMap SDK (not served here): the map's controls and gestures.
package com.amap.api.maps;

import standin.map.MapSurface;

public class UiSettings {
    private final MapSurface view;
    /**
     * Zoom controls, compass, scale and location button are only stored here and nothing is drawn;
     * the SDK shows them.
     */
    private boolean zoomControls = true, compass, scale, myLocationButton;

    UiSettings(MapSurface view) {
        this.view = view;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControls;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setScaleControlsEnabled(boolean enabled) {
        scale = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        view.setScrollEnabled(enabled);
    }

    public void setZoomGesturesEnabled(boolean enabled) {
    }

    public void setTiltGesturesEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }
}
