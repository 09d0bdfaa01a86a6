/*
 * Shows an alarm on a Google map. Once the map fragment reports ready, the camera centres on the
 * alarm point at zoom 17 and a marker is added whose info window is the parent's popup view. Only
 * then is loadAlarmData called. The parent works through the overridden hooks: initMap reopens the
 * info window, cancelToast draws the fence and refits the camera around it, and setMapMode
 * switches to satellite. map and alarmMarker stay null until onMapReady, and cancelToast and
 * setMapMode do nothing before then.
 */
package com.quavivio.app.all.activity;

import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.quavivio.app.all.R;
import com.quavivio.app.all.bean.Fence;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one alarm on a Google map (the layout's map fragment): its point with the device's name
 * above it and, for a fence alarm, the fence, fitted into view with the point.
 */
public class GAlarmLocationActivity extends AlarmLocationParentActivity implements OnMapReadyCallback,
        GoogleMap.InfoWindowAdapter {
    /**
     * One colour serves as both the fill and the outline of circle and polygon fences.
     */
    private static final int FENCE_COLOR = 0x20264741;

    private GoogleMap map;
    private LatLng alarmLocation;
    private Marker alarmMarker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.layoutMapGoogle).setVisibility(View.VISIBLE);
        // Built once here so onMapReady and cancelToast share the same point.
        alarmLocation = new LatLng(alarm.lat, alarm.lng);
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.googleMapFragment)).getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // The built-in zoom buttons are turned off, and the screen's own zoomControlView drives
        // the map instead.
        map.getUiSettings().setZoomControlsEnabled(false);
        map.setInfoWindowAdapter(this);
        zoomControlView.setMap(map);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(alarmLocation, 17));
        alarmMarker = map.addMarker(new MarkerOptions().position(alarmLocation).anchor(0.5f, 0.5f)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.alarm_marker)));
        // Opened at once so the popup shows without a tap.
        alarmMarker.showInfoWindow();
        // Called only after the map and the marker exist, so the fence drawing that follows has a
        // map to draw on.
        loadAlarmData();
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Any other marker, such as the fence centre, gets null, so the map uses its default
        // window for it.
        if (!marker.equals(alarmMarker)) {
            return null;
        }
        // initPopup fills popupView before it is returned as the window.
        initPopup();
        return popupView;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // Null here leaves the default contents for other markers. The alarm marker never gets
        // this far, because getInfoWindow already returned a view for it.
        return null;
    }

    @Override
    protected void initMap() {
        alarmMarker.showInfoWindow();
    }

    @Override
    protected void cancelToast() {
        // Nothing is drawn without a fence or before the map is ready.
        if (fence == null || map == null) {
            return;
        }
        // The bounds always contain the alarm point, so the camera frames the point and the fence
        // together.
        LatLngBounds.Builder bounds = new LatLngBounds.Builder().include(alarmLocation);
        if (fence.shapeType == Fence.CIRCLE) {
            LatLng center = new LatLng(fence.lat, fence.lng);
            map.addMarker(new MarkerOptions().position(center).anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.fence_icon)));
            map.addCircle(new CircleOptions().center(center).radius(fence.radius).fillColor(FENCE_COLOR)
                    .strokeColor(FENCE_COLOR).strokeWidth(2));
            // fenceSpan gives latitude and longitude offsets, and the two opposite corners of
            // centre plus or minus span are added. For example, a span of 0.01, 0.02 around 30,
            // 120 adds 30.01, 120.02 and 29.99, 119.98.
            double[] span = fenceSpan();
            bounds.include(new LatLng(fence.lat + span[0], fence.lng + span[1]))
                    .include(new LatLng(fence.lat - span[0], fence.lng - span[1]));
        } else if (fence.shapeType == Fence.POLYGON) {
            List<LatLng> points = new ArrayList<LatLng>();
            // Each corner is a latitude, longitude pair, and every corner is added to the bounds
            // as well as to the polygon.
            for (double[] c : fenceCorners()) {
                points.add(new LatLng(c[0], c[1]));
                bounds.include(points.get(points.size() - 1));
            }
            map.addPolygon(new PolygonOptions().addAll(points).fillColor(FENCE_COLOR).strokeColor(FENCE_COLOR)
                    .strokeWidth(3));
        }
        // For any other shape type, the bounds hold only the alarm point. padding keeps the shapes
        // clear of the map edges.
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), padding));
    }

    @Override
    protected void setMapMode(int mode) {
        if (map != null) {
            // Mode 1 is satellite, and every other value gives the normal map.
            map.setMapType(mode == 1 ? GoogleMap.MAP_TYPE_SATELLITE : GoogleMap.MAP_TYPE_NORMAL);
        }
    }
}
