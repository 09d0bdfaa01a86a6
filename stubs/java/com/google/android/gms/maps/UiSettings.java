// Stand-in for Google Maps (not usable here, see SupportMapFragment): the map's controls.
package com.google.android.gms.maps;

public final class UiSettings {
    /**
     * These are only stored here and no map control reads them, unlike Google Maps.
     */
    private boolean zoomControls = true, compass = true, myLocationButton = true;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControls;
    }
}
