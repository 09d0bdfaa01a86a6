// Stand-in for Google Maps (not usable here, see SupportMapFragment): what the map shows.
package com.google.android.gms.maps.model;

/**
 * Only the bounds here; Google Maps also gives the four corner points.
 */
public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
