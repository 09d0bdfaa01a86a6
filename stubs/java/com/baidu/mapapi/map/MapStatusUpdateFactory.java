// Stand-in for the Baidu map SDK (not served here): makes changes of where the map looks.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import standin.map.CameraMove;

public final class MapStatusUpdateFactory {
    private MapStatusUpdateFactory() {
    }

    public static MapStatusUpdate newLatLng(LatLng p) {
        return new MapStatusUpdate(CameraMove.to(p.latitude, p.longitude, Float.NaN));
    }

    public static MapStatusUpdate newLatLngZoom(LatLng p, float zoom) {
        return new MapStatusUpdate(CameraMove.to(p.latitude, p.longitude, zoom));
    }

    public static MapStatusUpdate newLatLngBounds(LatLngBounds b) {
        return new MapStatusUpdate(CameraMove.box(b.southwest.latitude, b.southwest.longitude, b.northeast.latitude,
                b.northeast.longitude, 0));
    }

    public static MapStatusUpdate newMapStatus(MapStatus s) {
        return new MapStatusUpdate(CameraMove.to(s.target == null ? Double.NaN : s.target.latitude,
                s.target == null ? Double.NaN : s.target.longitude, s.zoom));
    }

    public static MapStatusUpdate zoomTo(float zoom) {
        return new MapStatusUpdate(CameraMove.zoomTo(zoom));
    }

    public static MapStatusUpdate zoomIn() {
        return new MapStatusUpdate(CameraMove.zoomBy(1));
    }

    public static MapStatusUpdate zoomOut() {
        return new MapStatusUpdate(CameraMove.zoomBy(-1));
    }
}
