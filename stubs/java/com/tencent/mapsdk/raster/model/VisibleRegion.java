// Stand-in for the Tencent raster map SDK (not served here): what the map shows.
package com.tencent.mapsdk.raster.model;

public class VisibleRegion {
    private final LatLngBounds bounds;

    public VisibleRegion(LatLngBounds bounds) {
        this.bounds = bounds;
    }

    public LatLngBounds getLatLngBounds() {
        return bounds;
    }
}
