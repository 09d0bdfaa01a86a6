/*
 * Shows one alarm on a Tencent map: a marker at the alarm's point with its popup and, for a fence
 * alarm, the fence drawn and fitted into view with that point. onCreate builds the map view, puts
 * the alarm marker in and aims the camera at it; only when the map reports it has loaded does
 * loadAlarmData run. The fence drawing in cancelToast and the popup refresh in initMap are hooks
 * of the parent class that work on the marker and map set up here. The MapView is driven through
 * the activity's resume, pause, stop and destroy callbacks.
 */
package com.quavivio.app.all.activity;

import android.os.Bundle;
import android.view.View;

import com.quavivio.app.all.R;
import com.quavivio.app.all.bean.Fence;
import com.tencent.mapsdk.raster.model.BitmapDescriptorFactory;
import com.tencent.mapsdk.raster.model.CircleOptions;
import com.tencent.mapsdk.raster.model.LatLng;
import com.tencent.mapsdk.raster.model.LatLngBounds;
import com.tencent.mapsdk.raster.model.Marker;
import com.tencent.mapsdk.raster.model.MarkerOptions;
import com.tencent.mapsdk.raster.model.PolygonOptions;
import com.tencent.tencentmap.mapsdk.map.CameraUpdateFactory;
import com.tencent.tencentmap.mapsdk.map.MapView;
import com.tencent.tencentmap.mapsdk.map.TencentMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one alarm on a Tencent map: its point with the device's name above it and, for a fence
 * alarm, the fence, fitted into view with the point.
 */
public class TAlarmLocationActivity extends AlarmLocationParentActivity implements TencentMap.OnMapLoadedListener,
        TencentMap.InfoWindowAdapter {
    /**
     * One color serves both fill and outline, so a circle's or polygon's edge is the same shade as
     * its inside.
     */
    private static final int FENCE_COLOR = 0x20264741;

    private MapView mapView;
    private TencentMap map;
    private LatLng alarmLocation;
    private Marker alarmMarker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mapView = new MapView(this);
        // Index 0 puts the map under the layout's other children, such as the zoom controls, so
        // they stay on top of it.
        mapLayout.addView(mapView, 0);
        map = mapView.getMap();
        map.setOnMapLoadedListener(this);
        map.setInfoWindowAdapter(this);
        zoomControlView.setMap(map);
        alarmLocation = new LatLng(alarm.lat, alarm.lng);
        // Zoom 17 frames just the alarm point; for a fence alarm, cancelToast later refits the
        // camera around the fence.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(alarmLocation, 17));
        alarmMarker = map.addMarker(new MarkerOptions().position(alarmLocation).anchor(0.5f, 0.5f)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.alarm_marker)));
        // The window's content comes from getInfoWindow, which builds the shared popup only for
        // this marker.
        alarmMarker.showInfoWindow();
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Other markers, such as a circle fence's center, get null and so no popup.
        if (!marker.equals(alarmMarker)) {
            return null;
        }
        initPopup();
        return popupView;
    }

    @Override
    public void onInfoWindowDettached(Marker marker, View view) {
    }

    @Override
    public void onMapLoaded() {
        // The alarm's data is requested only after the map has loaded, so the hooks it leads to
        // have a ready map to draw on.
        loadAlarmData();
    }

    @Override
    protected void initMap() {
        alarmMarker.showInfoWindow();
    }

    @Override
    protected void cancelToast() {
        // Without a fence the camera stays where onCreate put it.
        if (fence == null) {
            return;
        }
        // The bounds always start with the alarm point, so the fitted view shows it even when it
        // lies outside the fence.
        LatLngBounds.Builder bounds = new LatLngBounds.Builder().include(alarmLocation);
        if (fence.shapeType == Fence.CIRCLE) {
            LatLng center = new LatLng(fence.lat, fence.lng);
            map.addMarker(new MarkerOptions().position(center).anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.fence_icon)));
            map.addCircle(new CircleOptions().center(center).radius(fence.radius).fillColor(FENCE_COLOR)
                    .strokeColor(FENCE_COLOR).strokeWidth(2));
            // span[0] is a latitude offset and span[1] a longitude offset; two opposite corners
            // frame the circle, e.g. center (30, 120) with span {0.01, 0.012} adds (30.01,
            // 120.012) and (29.99, 119.988).
            double[] span = fenceSpan();
            bounds.include(new LatLng(fence.lat + span[0], fence.lng + span[1]))
                    .include(new LatLng(fence.lat - span[0], fence.lng - span[1]));
        } else if (fence.shapeType == Fence.POLYGON) {
            List<LatLng> points = new ArrayList<LatLng>();
            // Each corner is a {lat, lng} pair; every one is added to the bounds so the whole
            // polygon fits.
            for (double[] c : fenceCorners()) {
                points.add(new LatLng(c[0], c[1]));
                bounds.include(points.get(points.size() - 1));
            }
            map.addPolygon(new PolygonOptions().addAll(points).fillColor(FENCE_COLOR).strokeColor(FENCE_COLOR)
                    .strokeWidth(3));
        }
        // With any other shape type only the alarm point is in the bounds; padding is the parent's
        // margin around the fitted box.
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), padding));
    }

    @Override
    protected void setMapMode(int mode) {
        // Mode 1 switches satellite tiles on; any other value shows the plain map.
        map.setSatelliteEnabled(mode == 1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mapView.onStop();
    }

    @Override
    protected void onDestroy() {
        // The map view is torn down before the activity itself.
        mapView.onDestroy();
        super.onDestroy();
    }
}
