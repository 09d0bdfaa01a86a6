/*
 * Draws history playback on a Baidu map through HistoryPlaybackActivity's overrides: the track
 * line, the moving car, stay dots, start and end markers, and tappable point markers. Only the car
 * marker and the track line are kept as fields, so they can be replaced; every other overlay stays
 * until clearMap empties the whole map. A point marker carries its TrackPoint in a bundle, and
 * tapping it makes that point the selected one and shows its info.
 */
package com.quavivio.app.all.activity;

import android.graphics.Color;
import android.os.Bundle;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.quavivio.app.all.R;
import com.quavivio.app.all.bean.TrackPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * History playback on the Baidu map.
 */
public class BHistoryActivity extends HistoryPlaybackActivity implements BaiduMap.OnMapClickListener,
        BaiduMap.OnMarkerClickListener {
    private MapView mapView;
    private BaiduMap baiduMap;
    private Marker car;
    private Polyline track;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mapView = new MapView(this);
        // The map goes beneath the views already in mapContainer.
        mapContainer.addView(mapView, 0);
        baiduMap = mapView.getMap();
        mapHelper.setMap(mapView);
        baiduMap.setOnMapClickListener(this);
        baiduMap.setOnMarkerClickListener(this);
        // Starts at zoom 16 on the device's last state position, before any track is drawn.
        baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(new LatLng(appData.state.lat, appData.state.lng), 16));
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void reset() {
        // The map is cleared before the base reset runs.
        clearMap();
        super.reset();
    }

    @Override
    protected void clearMap() {
        baiduMap.clear();
        // The overlays are already gone, so their references are dropped to keep later code from
        // removing them again.
        car = null;
        track = null;
    }

    @Override
    protected void drawTrack(List<double[]> line) {
        // Only one track line exists at a time; the old one is removed before a new one is drawn.
        if (track != null) {
            track.remove();
            track = null;
        }
        // Fewer than two points make no line, so a one-point track leaves the map without a
        // polyline.
        if (line.size() >= 2) {
            List<LatLng> points = new ArrayList<LatLng>();
            // Each entry is a {lat, lng} pair.
            for (double[] p : line) {
                points.add(new LatLng(p[0], p[1]));
            }
            track = (Polyline) baiduMap.addOverlay(new PolylineOptions().width(10).color(Color.argb(255, 0, 255, 0)).points(points));
        }
    }

    @Override
    protected void moveCar(TrackPoint point, int iconRes) {
        // The car marker is replaced rather than moved, so each step can set a new icon and
        // heading.
        if (car != null) {
            car.remove();
        }
        // The course is passed negated to rotate, and zIndex 9 draws the car above markers left at
        // the default z.
        car = (Marker) baiduMap.addOverlay(new MarkerOptions().position(new LatLng(point.lat, point.lng))
                .icon(BitmapDescriptorFactory.fromResource(iconRes)).anchor(0.5f, 0.5f).rotate(-point.course).zIndex(9));
    }

    @Override
    protected void addStayDot(TrackPoint point) {
        baiduMap.addOverlay(new MarkerOptions().position(new LatLng(point.lat, point.lng))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.point_p)).anchor(0.5f, 0.5f));
    }

    @Override
    protected boolean isInView(double lat, double lng) {
        // Tests against the bounds of the current map status, so a point just outside the visible
        // area counts as out of view.
        return baiduMap.getMapStatus().bound.contains(new LatLng(lat, lng));
    }

    @Override
    protected void panTo(double lat, double lng) {
        baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(lat, lng)));
    }

    @Override
    protected void drawStartMarker(TrackPoint point) {
        baiduMap.addOverlay(new MarkerOptions().position(new LatLng(point.lat, point.lng))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.history_start_point)));
    }

    @Override
    protected void drawEndMarker(TrackPoint point) {
        baiduMap.addOverlay(new MarkerOptions().position(new LatLng(point.lat, point.lng))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.history_end_point)));
    }

    @Override
    protected void setSatellite(boolean satellite) {
        baiduMap.setMapType(satellite ? BaiduMap.MAP_TYPE_SATELLITE : BaiduMap.MAP_TYPE_NORMAL);
    }

    @Override
    protected void addPointMarker(TrackPoint point) {
        Bundle extra = new Bundle();
        // The point travels in the marker's extra info under "TrackPoint", where onMarkerClick
        // reads it back.
        extra.putSerializable("TrackPoint", point);
        baiduMap.addOverlay(new MarkerOptions().position(new LatLng(point.lat, point.lng))
                .icon(BitmapDescriptorFactory.fromView(createPointView())).extraInfo(extra));
    }

    @Override
    protected void showInfoWindow(TrackPoint point, Bundle extra) {
        // The stay-point info view is shown 20 pixels offset vertically from the point.
        baiduMap.showInfoWindow(new InfoWindow(staypointInfoView, new LatLng(point.lat, point.lng), -20));
    }

    @Override
    protected double distance(TrackPoint p1, TrackPoint p2) {
        // Distance in metres between the two points, from Baidu's DistanceUtil.
        return DistanceUtil.getDistance(new LatLng(p1.lat, p1.lng), new LatLng(p2.lat, p2.lng));
    }

    @Override
    public void onMapClick(LatLng latLng) {
        baiduMap.hideInfoWindow();
        // Besides hiding the info window, clears selectedPoint so that no point stays selected.
        selectedPoint = null;
    }

    @Override
    public boolean onMapPoiClick(MapPoi poi) {
        return false;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Markers without extra info, such as the car and the start and end markers, give null, so
        // the tap is consumed and nothing else happens.
        TrackPoint point = marker.getExtraInfo() == null ? null : (TrackPoint) marker.getExtraInfo().getSerializable("TrackPoint");
        if (point != null) {
            selectedPoint = point;
            showPointInfo(point);
        }
        return true;
    }
}
