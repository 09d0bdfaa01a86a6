// Stand-in for the AMap SDK (not served here): what the map shows.
package com.amap.api.maps.model;

public final class VisibleRegion {
    /**
     * Only the bounds are kept here; the AMap class also gives the four corner points of the view.
     */
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
