// Stand-in for the AMap SDK (not served here): makes camera changes.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

import standin.map.CameraMove;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(CameraMove.to(latLng.latitude, latLng.longitude, zoom));
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return changeLatLng(latLng);
    }

    public static CameraUpdate changeLatLng(LatLng latLng) {
        return new CameraUpdate(CameraMove.to(latLng.latitude, latLng.longitude, Float.NaN));
    }

    public static CameraUpdate newCameraPosition(CameraPosition p) {
        // Only the target and zoom are used; tilt and bearing are dropped, which the SDK applies.
        return newLatLngZoom(p.target, p.zoom);
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds b, int padding) {
        return new CameraUpdate(CameraMove.box(b.southwest.latitude, b.southwest.longitude, b.northeast.latitude,
                b.northeast.longitude, padding));
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(CameraMove.zoomTo(zoom));
    }

    public static CameraUpdate zoomIn() {
        return new CameraUpdate(CameraMove.zoomBy(1));
    }

    public static CameraUpdate zoomOut() {
        return new CameraUpdate(CameraMove.zoomBy(-1));
    }
}
