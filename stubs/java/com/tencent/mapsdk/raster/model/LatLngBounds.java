// Stand-in for the Tencent raster map SDK (not served here): a box of positions.
package com.tencent.mapsdk.raster.model;

public class LatLngBounds {
    private final LatLng southwest, northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public LatLng getSouthwest() {
        return southwest;
    }

    public LatLng getNortheast() {
        return northeast;
    }

    public boolean contains(LatLng p) {
        return p.getLatitude() >= southwest.getLatitude() && p.getLatitude() <= northeast.getLatitude()
                && p.getLongitude() >= southwest.getLongitude() && p.getLongitude() <= northeast.getLongitude();
    }

    public static final class Builder {
        private double south = 90, west = 180, north = -90, east = -180;

        public Builder include(LatLng p) {
            south = Math.min(south, p.getLatitude());
            north = Math.max(north, p.getLatitude());
            west = Math.min(west, p.getLongitude());
            east = Math.max(east, p.getLongitude());
            return this;
        }

        public LatLngBounds build() {
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
