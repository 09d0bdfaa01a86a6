// Stand-in for Google Maps (not usable here, see SupportMapFragment): makes camera changes.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import standin.map.CameraMove;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng p, float zoom) {
        return new CameraUpdate(CameraMove.to(p.latitude, p.longitude, zoom));
    }

    public static CameraUpdate newLatLng(LatLng p) {
        return new CameraUpdate(CameraMove.to(p.latitude, p.longitude, Float.NaN));
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds b, int padding) {
        return new CameraUpdate(CameraMove.box(b.southwest.latitude, b.southwest.longitude, b.northeast.latitude,
                b.northeast.longitude, padding));
    }

    public static CameraUpdate newCameraPosition(CameraPosition p) {
        // Tilt and bearing are dropped here, whereas Google Maps would apply them.
        return new CameraUpdate(CameraMove.to(p.target.latitude, p.target.longitude, p.zoom));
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
