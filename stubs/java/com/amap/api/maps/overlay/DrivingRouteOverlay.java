// Stand-in for the AMap SDK (not served here): draws a driving route with its two ends.
package com.amap.api.maps.overlay;

import android.content.Context;
import android.graphics.Color;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveStep;

import java.util.ArrayList;
import java.util.List;

public class DrivingRouteOverlay {
    private final AMap map;
    private final DrivePath path;
    private final LatLonPoint start, end;
    private final List<Object> added = new ArrayList<Object>();

    public DrivingRouteOverlay(Context context, AMap map, DrivePath path, LatLonPoint start, LatLonPoint end) {
        this.map = map;
        this.path = path;
        this.start = start;
        this.end = end;
    }

    private List<LatLng> points() {
        List<LatLng> out = new ArrayList<LatLng>();
        for (DriveStep s : path.getSteps()) {
            for (LatLonPoint p : s.getPolyline()) out.add(new LatLng(p.getLatitude(), p.getLongitude()));
        }
        return out;
    }

    public void addToMap() {
        added.add(map.addPolyline(new PolylineOptions().addAll(points()).width(12).color(Color.argb(255, 0x1E, 0x88, 0xE5))));
        added.add(map.addMarker(new MarkerOptions().position(new LatLng(start.getLatitude(), start.getLongitude())).title("起点")));
        added.add(map.addMarker(new MarkerOptions().position(new LatLng(end.getLatitude(), end.getLongitude())).title("终点")));
    }

    public void removeFromMap() {
        for (Object o : added) {
            if (o instanceof Polyline) ((Polyline) o).remove();
            else ((Marker) o).remove();
        }
        added.clear();
    }

    public void zoomToSpan() {
        LatLngBounds.Builder b = LatLngBounds.builder();
        for (LatLng p : points()) b.include(p);
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(b.build(), 50));
    }
}
