/*
 * Builds a Baidu MapView in code, converts the alarm point to Baidu coordinates once, and centres
 * on it at zoom 17 with a marker and an info popup. Alarm data is asked for only after the map has
 * loaded. initMap shows the popup again. cancelToast draws a circle or polygon fence and animates
 * the map to bounds that hold both the fence and the alarm point. Marker taps show the popup, map
 * taps hide it, and the map view follows the screen's lifecycle.
 */
package com.quavivio.app.all.activity;

import android.os.Bundle;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.PolygonOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.quavivio.app.all.R;
import com.quavivio.app.all.bean.Fence;
import com.quavivio.app.framework.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one alarm on a Baidu map: its point with the device's name above it and, for a fence
 * alarm, the fence, fitted into view with the point.
 */
public class BAlarmLocationActivity extends AlarmLocationParentActivity implements BaiduMap.OnMapLoadedCallback,
        BaiduMap.OnMarkerClickListener, BaiduMap.OnMapClickListener {
    private static final int FENCE_COLOR = 0x20264741;

    private MapView mapView;
    private BaiduMap map;
    private LatLng alarmLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mapView = new MapView(this);
        // Index 0 places the map beneath the views already in mapLayout.
        mapLayout.addView(mapView, 0);
        map = mapView.getMap();
        mapView.showZoomControls(false);
        map.getUiSettings().setRotateGesturesEnabled(false);
        map.setOnMapLoadedCallback(this);
        map.setOnMarkerClickListener(this);
        map.setOnMapClickListener(this);
        zoomControlView.setMap(mapView);
        if (!getIntent().getBooleanExtra("BD09", false)) { // a screen made again holds the alarm converted
            double[] baidu = StringUtils.convertToBaidu(alarm.lat, alarm.lng); // alarms come in GCJ-02
            alarm.lat = baidu[0];
            alarm.lng = baidu[1];
            getIntent().putExtra("BD09", true);
        }
        alarmLocation = new LatLng(alarm.lat, alarm.lng);
        map.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(alarmLocation, 17));
        map.addOverlay(new MarkerOptions().position(alarmLocation).anchor(0.5f, 0.5f)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.alarm_marker)));
        initPopup();
        showPopup();
    }

    private void showPopup() {
        // The popup is shifted 24 pixels vertically from the alarm point.
        map.showInfoWindow(new InfoWindow(popupView, alarmLocation, -24));
    }

    @Override
    public void onMapLoaded() {
        // The request waits until the map is ready, so the fence drawn afterwards is fitted to a
        // map that is already laid out.
        loadAlarmData();
    }

    @Override
    protected void initMap() {
        showPopup();
    }

    @Override
    protected void cancelToast() {
        // Without a fence only the point is shown, and the zoom-17 view stays.
        if (fence == null) {
            return;
        }
        LatLngBounds.Builder bounds = new LatLngBounds.Builder().include(alarmLocation);
        Stroke stroke = new Stroke(2, FENCE_COLOR);
        if (fence.shapeType == Fence.CIRCLE) {
            LatLng center = new LatLng(fence.lat, fence.lng);
            map.addOverlay(new MarkerOptions().position(center).anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.fence_icon)));
            map.addOverlay(new CircleOptions().center(center).radius(fence.radius).fillColor(FENCE_COLOR).stroke(stroke));
            // fenceSpan's two values are added to and subtracted from the centre as latitude and
            // longitude offsets; e.g. span (0.01, 0.02) around (30, 120) includes (30.01, 120.02)
            // and (29.99, 119.98).
            double[] span = fenceSpan();
            bounds.include(new LatLng(fence.lat + span[0], fence.lng + span[1]))
                    .include(new LatLng(fence.lat - span[0], fence.lng - span[1]));
        } else if (fence.shapeType == Fence.POLYGON) {
            List<LatLng> points = new ArrayList<LatLng>();
            // Each corner goes into both the polygon and the bounds.
            for (double[] c : fenceCorners()) {
                points.add(new LatLng(c[0], c[1]));
                bounds.include(points.get(points.size() - 1));
            }
            map.addOverlay(new PolygonOptions().points(points).fillColor(FENCE_COLOR).stroke(stroke));
        }
        // The bounds started from the alarm point, so the point stays in view beside the fence.
        map.animateMapStatus(MapStatusUpdateFactory.newLatLngBounds(bounds.build()));
    }

    @Override
    protected void setMapMode(int mode) {
        map.setMapType(mode == 1 ? BaiduMap.MAP_TYPE_SATELLITE : BaiduMap.MAP_TYPE_NORMAL);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        showPopup();
        // Returning true consumes the tap, so the map's default marker handling does not run.
        return true;
    }

    @Override
    public void onMapClick(LatLng latLng) {
        map.hideInfoWindow();
    }

    @Override
    public boolean onMapPoiClick(MapPoi poi) {
        // Returning false leaves point-of-interest taps to the map's default handling.
        return false;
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
    protected void onDestroy() {
        // The map view is destroyed before the screen's own teardown runs.
        mapView.onDestroy();
        super.onDestroy();
    }
}
