/*
 * Draws history playback, whose stepping is run by the parent HistoryPlaybackActivity, onto a
 * Tencent map. The parent calls the overridden hooks to draw the track line, move the car marker,
 * add stay dots, start and end markers, pan the camera and measure distances, and this class turns
 * each call into Tencent map overlays. The car, the info marker and the track are kept as fields
 * so each can be replaced without clearing the map; clearMap drops all overlays and forgets the
 * three. Point markers carry their TrackPoint in a Bundle tag, which a marker tap reads back to
 * select that point and show its details.
 */
package com.quavivio.app.all.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.quavivio.app.all.R;
import com.quavivio.app.all.bean.TrackPoint;
import com.tencent.mapsdk.raster.model.BitmapDescriptorFactory;
import com.tencent.mapsdk.raster.model.LatLng;
import com.tencent.mapsdk.raster.model.Marker;
import com.tencent.mapsdk.raster.model.MarkerOptions;
import com.tencent.mapsdk.raster.model.Polyline;
import com.tencent.mapsdk.raster.model.PolylineOptions;
import com.tencent.tencentmap.mapsdk.map.CameraUpdateFactory;
import com.tencent.tencentmap.mapsdk.map.MapView;
import com.tencent.tencentmap.mapsdk.map.TencentMap;

import java.util.ArrayList;
import java.util.List;

/**
 * History playback on the Tencent map.
 */
public class THistoryActivity extends HistoryPlaybackActivity implements TencentMap.OnMapClickListener,
        TencentMap.OnMarkerClickListener, TencentMap.InfoWindowAdapter {
    private MapView mapView;
    private TencentMap tencentMap;
    /**
     * car and infoMarker are replaced, never stacked: each new one removes the previous.
     */
    private Marker car, infoMarker;
    private Polyline track;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mapView = new MapView(this);
        mapContainer.addView(mapView, 0);
        tencentMap = mapView.getMap();
        // The shared helper gets the same map, so it draws onto the overlays managed here.
        mapHelper.setMap(tencentMap);
        tencentMap.setOnMapClickListener(this);
        tencentMap.setOnMarkerClickListener(this);
        tencentMap.setInfoWindowAdapter(this);
        // The camera opens at the device's current state at zoom 16, before any history is loaded.
        tencentMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(appData.state.lat, appData.state.lng), 16));
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        // The map view is paused before the activity, and destroyed before it in onDestroy.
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
        // Overlays are cleared before the parent resets its own playback state.
        clearMap();
        super.reset();
    }

    @Override
    protected void clearMap() {
        tencentMap.clearAllOverlays();
        // clearAllOverlays has already taken these off the map; nulling them stops later remove()
        // calls on overlays that are gone.
        car = null;
        infoMarker = null;
        track = null;
    }

    @Override
    protected void drawTrack(List<double[]> line) {
        if (track != null) {
            track.remove();
            track = null;
        }
        // A line needs two points: with fewer the old track is removed and none takes its place.
        if (line.size() >= 2) {
            List<LatLng> points = new ArrayList<LatLng>();
            for (double[] p : line) {
                points.add(new LatLng(p[0], p[1]));
            }
            // Each p is a {lat, lng} pair; the track is drawn 10 wide in opaque green.
            track = tencentMap.addPolyline(new PolylineOptions().width(10).color(Color.argb(255, 0, 255, 0)).addAll(points));
        }
    }

    @Override
    protected void moveCar(TrackPoint point, int iconRes) {
        if (car != null) {
            car.remove();
        }
        // The icon turns by the point's course and is anchored at its center, so it turns in
        // place.
        car = tencentMap.addMarker(new MarkerOptions().position(new LatLng(point.lat, point.lng))
                .icon(BitmapDescriptorFactory.fromResource(iconRes)).anchor(0.5f, 0.5f).rotation(point.course));
    }

    @Override
    protected void addStayDot(TrackPoint point) {
        tencentMap.addMarker(new MarkerOptions().position(new LatLng(point.lat, point.lng))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.point_p)).anchor(0.5f, 0.5f));
    }

    @Override
    protected boolean isInView(double lat, double lng) {
        // Tests the point against the latitude and longitude box the map currently shows.
        return mapView.getProjection().getVisibleRegion().getLatLngBounds().contains(new LatLng(lat, lng));
    }

    @Override
    protected void panTo(double lat, double lng) {
        tencentMap.animateTo(new LatLng(lat, lng));
    }

    @Override
    protected void drawStartMarker(TrackPoint point) {
        tencentMap.addMarker(new MarkerOptions().position(new LatLng(point.lat, point.lng))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.history_start_point)));
    }

    @Override
    protected void drawEndMarker(TrackPoint point) {
        tencentMap.addMarker(new MarkerOptions().position(new LatLng(point.lat, point.lng))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.history_end_point)));
    }

    @Override
    protected void setSatellite(boolean satellite) {
        tencentMap.setSatelliteEnabled(satellite);
    }

    @Override
    protected void addPointMarker(TrackPoint point) {
        Bundle extra = new Bundle();
        // The "TrackPoint" key is what onMarkerClick reads back; markers added without this tag
        // are ignored when tapped.
        extra.putSerializable("TrackPoint", point);
        tencentMap.addMarker(new MarkerOptions().position(new LatLng(point.lat, point.lng))
                .icon(BitmapDescriptorFactory.fromView(createPointView())).tag(extra));
    }

    @Override
    protected void showInfoWindow(TrackPoint point, Bundle extra) {
        if (infoMarker != null) {
            infoMarker.remove();
        }
        // The marker's icon is inflated from R.layout.nothing; the marker exists to carry the tag
        // and anchor the popup.
        infoMarker = tencentMap.addMarker(new MarkerOptions().position(new LatLng(point.lat, point.lng))
                .icon(BitmapDescriptorFactory.fromView(getLayoutInflater().inflate(R.layout.nothing, null))).tag(extra));
        infoMarker.showInfoWindow();
    }

    @Override
    protected double distance(TrackPoint p1, TrackPoint p2) {
        // Distance between the two points as measured by the map's projection.
        return mapView.getProjection().distanceBetween(new LatLng(p1.lat, p1.lng), new LatLng(p2.lat, p2.lng));
    }

    @Override
    public void onMapClick(LatLng latLng) {
        if (infoMarker != null) {
            infoMarker.remove();
            infoMarker = null;
        }
        // A tap on bare map closes the popup and leaves no point selected.
        selectedPoint = null;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Bundle extra = (Bundle) marker.getTag();
        // The car, stay dots and start and end markers carry no tag, so point stays null and
        // nothing is selected.
        TrackPoint point = extra == null ? null : (TrackPoint) extra.getSerializable("TrackPoint");
        if (point != null) {
            selectedPoint = point;
            showPointInfo(point);
        }
        // Returns true for every marker, whether it carried a point or not.
        return true;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Compared by identity: only the current info marker gets the stay-point view; all others
        // get null.
        return marker == infoMarker ? staypointInfoView : null;
    }

    @Override
    public void onInfoWindowDettached(Marker marker, View view) {
    }
}
