/*
 * Replays a recorded vehicle track on an AMap map view, with a car marker whose icon reflects
 * speed and whose rotation follows the course. Points are collected into a green polyline that is
 * rebuilt from all collected points each time it changes. The parent class drives playback:
 * updatePlayback is called with a 1-based point index, and seekTo rebuilds the path up to a slider
 * percentage. Both run under the shared lock and share lastPoint, mileage, segmentCount and
 * pathPoints with the parent. Markers created from track points carry a Bundle holding the
 * TrackPoint, so marker clicks and the info window adapter can read it back.
 */
package com.quavivio.app.all.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PointF;
import android.location.Location;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.CustomRenderer;
import com.amap.api.maps.MapView;
import com.amap.api.maps.Projection;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.model.VisibleRegion;
import com.quavivio.app.all.bean.TrackPoint;
import com.quavivio.app.all.map.SpeedFormatter;
import com.quavivio.app.framework.util.StringUtils;
import com.quavivio.app.framework.util.TimeFormatUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 高德地图上的历史轨迹回放页面
 */
public class AMapHistoryActivity extends HistoryParentActivity implements AMap.InfoWindowAdapter,
        AMap.OnMapClickListener, AMap.OnMapLongClickListener, AMap.OnMarkerClickListener, CustomRenderer {
    /**
     * The single car marker; moveCarMarker removes and re-adds it on every move instead of
     * repositioning it.
     */
    private Marker carMarker;
    /**
     * Invisible-icon marker that only hosts the point info window; clearInfoMarker and
     * showInfoWindow keep at most one of these on the map.
     */
    private Marker infoMarker;
    private BitmapDescriptor pointIcon;
    private BitmapDescriptor extraIcon;
    private BitmapDescriptor infoWindowIcon;
    private BitmapDescriptor dotIcon;
    private BitmapDescriptor carGreenIcon;
    private BitmapDescriptor carBlueIcon;
    private BitmapDescriptor carGrayIcon;
    private BitmapDescriptor carYellowIcon;
    private Polyline trackLine;
    private BitmapDescriptor carRedIcon;

    /**
     * Points drawn in the green polyline so far; every redraw passes the whole list, so redraw
     * cost grows with the length of the replay.
     */
    private ArrayList<LatLng> pathPoints = new ArrayList<LatLng>();
    /**
     * Stay points walked by drawTrail from onDrawFrame while seekTo and reset change the list; the
     * copy-on-write list lets that loop run without a ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<LatLng> drawnPoints = new CopyOnWriteArrayList<LatLng>();
    private MapView mapView = null;
    private AMap aMap = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before the map setup below, which uses mapContainer, mapHelper, appData and handler
        // from the parent.
        super.onCreate(savedInstanceState);

        // 初始化地图
        mapView = new MapView(this);
        // The MapView must receive onCreate with the saved state before getMap is used; onResume,
        // onPause and onDestroy below forward the rest of its lifecycle.
        mapView.onCreate(savedInstanceState);
        mapContainer.addView(mapView);
        aMap = mapView.getMap();
        mapHelper.setMap(aMap);

        // 初始化车头方向图标
        initCarIcons();
        // 初始化地图设置和控件
        initMapSettings();

        // Built once here: showInfoWindow uses infoWindowIcon as the icon of the marker that hosts
        // the info window, and addDotMarker uses dotIcon for stay points.
        infoWindowIcon = BitmapDescriptorFactory.fromView(LayoutInflater.from(this).inflate(com.quavivio.app.all.R.layout.nothing, null));
        dotIcon = BitmapDescriptorFactory.fromView(LayoutInflater.from(this).inflate(com.quavivio.app.all.R.layout.dot_view, null));

        // 初始位置
        moveCarMarker(new LatLng(appData.state.lat, appData.state.lng));
    }

    /**
     * Places a new car marker at latLng, but takes its icon and rotation from the track point at
     * playbackIndex - 1, not from latLng itself; with no track points the old marker is removed
     * and none is added.
     */
    private void moveCarMarker(LatLng latLng) {
        if (carMarker != null) {
            carMarker.remove();
        }
        if (trackPoints.size() > 0) {
            // Clamps the index so the get below stays in range after the list has shrunk.
            if (playbackIndex > trackPoints.size()) {
                playbackIndex = trackPoints.size();
            }
            TrackPoint point = trackPoints.get(playbackIndex - 1);
            BitmapDescriptor icon = null;
            // Speed bands: 0 or less gives blue, 60 gives green, exactly 80 still gives green, 100
            // gives yellow, exactly 120 still gives yellow, and 130 gives red.
            if (point.speed > 0) {
                if (point.speed <= 80) {
                    icon = carGreenIcon;
                } else {
                    if (point.speed > 80 && point.speed <= 120) {
                        icon = carYellowIcon;
                    } else {
                        if (point.speed > 120) {
                            icon = carRedIcon;
                        }
                    }
                }
            } else {
                icon = carBlueIcon;
            }
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(latLng)
                    .icon(icon)
                    .draggable(false)
                    .zIndex(9.0f)
                    .anchor(0.5f, 0.5f);
            carMarker = aMap.addMarker(markerOptions);
            // The course is negated before it becomes the marker angle, so a course of 90 gives a
            // rotation of -90.
            carMarker.setRotateAngle(point.course * -1);
        }
    }

    /**
     * Redraws the whole path in one step for seekTo; fewer than two points draws nothing and also
     * leaves the car marker untouched.
     */
    private void drawPolyline(List<LatLng> pathPoints) {
        if (pathPoints == null || pathPoints.size() < 2) {
            return;
        }
        // 移动车辆图标到最新位置
        moveCarMarker(pathPoints.get(pathPoints.size() - 1));
        // 删除旧轨迹线
        if (trackLine != null) {
            trackLine.remove();
        }
        // 创建新轨迹线
        PolylineOptions polylineOptions = new PolylineOptions()
                .width(10)
                .color(Color.argb(255, 0, 255, 0))
                .addAll(pathPoints)
                .zIndex(9.0f);
        trackLine = aMap.addPolyline(polylineOptions);
    }

    /**
     * Adds one point during playback; a lone first point is only stored, and from the second point
     * onward the car moves and the polyline is rebuilt from all points.
     */
    private void appendPoint(LatLng latLng) {
        if (latLng == null) {
            return;
        }
        if (pathPoints == null) {
            pathPoints = new ArrayList<LatLng>();
        }
        pathPoints.add(latLng);
        if (pathPoints.size() >= 2) {
            // 移动车辆图标到最新位置
            moveCarMarker(pathPoints.get(pathPoints.size() - 1));
            // 删除旧轨迹线
            if (trackLine != null) {
                trackLine.remove();
            }
            // 创建新轨迹线
            PolylineOptions polylineOptions = new PolylineOptions()
                    .width(10)
                    .color(Color.argb(255, 0, 255, 0))
                    .addAll(pathPoints)
                    .zIndex(9.0f);
            trackLine = aMap.addPolyline(polylineOptions);
        }
    }

    /**
     * value is a slider percentage from 0 to 100; the path is rebuilt from scratch up to that
     * position, so all replay counters and overlays are reset first.
     */
    @Override
    protected void seekTo(int value) {
        synchronized (lock) {
            mileage = 0;
            elapsedTime = 0l;
            pendingPoints.clear();
            pathPoints.clear();
            drawnPoints.clear();
            lastPoint = null;
            segmentCount = 0;
            pauseCount = 0;
            // Removes every overlay, including the car marker, the start marker, dots and the
            // polyline, so the start marker is drawn again below.
            aMap.clear();
            // Truncated toward zero: value 50 with 7 points gives 3.5, so playbackIndex becomes 3.
            playbackIndex = (int) ((0.0 + value) / 100 * trackPoints.size());
            if (trackPoints.size() > 0) {
                drawStartMarker(trackPoints.get(0));
            }
            if (playbackIndex > 1) {
                List<LatLng> staypoints = new ArrayList<>();
                // Replays indices 0 to playbackIndex - 2; with playbackIndex 3 only points 0 and 1
                // are rebuilt here.
                for (int i = 0; i < playbackIndex - 1; i++) {
                    TrackPoint point = trackPoints.get(i);
                    LatLng ll = new LatLng(point.lat, point.lng);
                    // A point that isSameSpot matches to the previous kept point is skipped
                    // entirely, and lastPoint is not advanced.
                    if (lastPoint != null && isSameSpot(lastPoint, point)) {
                        continue;
                    }
                    // With filtering on, stay points are neither drawn nor counted in mileage.
                    // With filtering off, every point is drawn, and stay points also get a dot.
                    // That means dots appear here only when filtering is off.
                    if (!filterStaypoints || !isStaypoint(point)) {
                        pathPoints.add(ll);
                        updateMileage(lastPoint, point);
                        if (isStaypoint(point)) {
                            staypoints.add(ll);
                            addDotMarker(ll);
                        }
                    }
                    // Speed and lastPoint advance even for filtered stay points, matching
                    // updatePlayback.
                    updateSpeed(lastPoint, point);
                    lastPoint = point;
                }
                // Only seekTo feeds drawnPoints, so the renderer draws stay points from the
                // rebuilt part of the track.
                drawnPoints.addAll(staypoints);
                drawPolyline(pathPoints);
            }
        }
    }

    /**
     * Tests a point against the current visible bounds; a null point counts as inside, so it never
     * moves the camera.
     */
    private boolean isOutOfView(LatLng latlng) {
        if (latlng != null) {
            VisibleRegion region = aMap.getProjection().getVisibleRegion();
            double leftLng = region.latLngBounds.southwest.longitude;
            double topLat = region.latLngBounds.northeast.latitude;
            double rightLng = region.latLngBounds.northeast.longitude;
            double bottomLat = region.latLngBounds.southwest.latitude;
            return latlng.longitude < leftLng || latlng.longitude > rightLng
                    || latlng.latitude > topLat || latlng.latitude < bottomLat;
        } else {
            return false;
        }
    }

    @Override
    protected void drawStartMarker(TrackPoint trackPoint) {
        LatLng latLng = new LatLng(trackPoint.lat, trackPoint.lng);
        MarkerOptions mo = new MarkerOptions().position(latLng)
                .icon(BitmapDescriptorFactory.fromResource(com.quavivio.app.all.R.drawable.history_start_point));
        aMap.addMarker(mo);
    }

    @Override
    protected void drawEndMarker(TrackPoint trackPoint) {
        LatLng latLng = new LatLng(trackPoint.lat, trackPoint.lng);
        MarkerOptions mo = new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromResource(com.quavivio.app.all.R.drawable.history_end_point));
        aMap.addMarker(mo);
    }

    /**
     * colorIndex is the 1-based index of the point to show next; an index of 0 or one past the
     * list end returns without any change.
     */
    @Override
    protected void updatePlayback(int colorIndex) {
        synchronized (lock){
            if(mapView != null && this.trackPoints != null && this.trackPoints.size() > 0){
                if(colorIndex > this.trackPoints.size() || colorIndex <= 0){
                    return;
                }
                TrackPoint point = this.trackPoints.get(colorIndex -1 );
                // Progress is a truncated percentage: index 25 of 200 gives 12.
                int progress = (int) ((0.0 + colorIndex) / this.trackPoints.size() * 100);
                progressBar.setProgress(progress);
                if(colorIndex == 1){
                    drawStartMarker(point);
                }
                if (lastPoint == null || !isSameSpot(lastPoint, point)) {
                    if (!filterStaypoints || !isStaypoint(point)) {
                        TimeFormatUtil.formatDate(point.gps_time * 1000L);
                        mileageView.setText(getString(com.quavivio.app.all.R.string.label_mileage) + StringUtils.formatMileage(this, mileage));
                        timeView.setText(TimeFormatUtil.formatDateTime(point.gps_time * 1000L));
                        speedView.setText(getString(com.quavivio.app.all.R.string.label_speed) + SpeedFormatter.format(point.speed));
                        LatLng ll = new LatLng(point.lat, point.lng);
                        // 每累计14个点移除一次当前轨迹线
                        if (segmentCount >= 14 ) {
                            segmentCount = 0;
                            trackLine.remove();
                        }
                        if (isStaypoint(point)) {
                            addDotMarker(ll);
                        }
                        appendPoint(ll);
                        segmentCount++;
                        updateMileage(lastPoint, point);
                        // The camera only pans, keeping its zoom, and only when the new point has
                        // left the visible region.
                        if (isOutOfView(ll)) {
                            aMap.animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(point.lat, point.lng)));
                        }

                    }

                    updateSpeed(lastPoint, point);
                    lastPoint = point;
                }
                if (this.trackPoints != null) {
                    int total = this.trackPoints.size();
                    if (total > 0) {
                        TrackPoint tp = this.trackPoints.get(total - 1);
                        // Requests more records when the last loaded point is older than
                        // loadedEndTime, playback has reached at least half of the list (7 points
                        // gives index 3 by integer division), the list is under 10000 points, and
                        // no request has been made for this loadedEndTime yet.
                        if (tp.gps_time < loadedEndTime && colorIndex >= total / 2 && total < 10000 && lastRequestTime < loadedEndTime) {
                            // 可以加载更多历史记录
                            loadMore(tp.gps_time);
                            // Recording the end time here limits requests to one per loadedEndTime
                            // value.
                            lastRequestTime = loadedEndTime;
                        }
                    }
                    // At the final point, a list under the 10000-point limit simply selects that
                    // point; at the limit, a dialog asks whether to restart from the last point's
                    // time or just select it.
                    if (colorIndex == total) {
                        // 播放到最后一个点
                        if (total < 10000) {
                            selectPoint(this.trackPoints.get(total - 1));
                        } else {
                            // 已到点数上限，询问用户是否继续加载
                            AlertDialog notifyDialog = new AlertDialog.Builder(this)
                                    .setInverseBackgroundForced(true)
                                    .setTitle(com.quavivio.app.all.R.string.histroy)
                                    .setMessage(com.quavivio.app.all.R.string.histroy_tip)
                                    .setPositiveButton(com.quavivio.app.all.R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    TrackPoint tp = AMapHistoryActivity.this.trackPoints
                                                            .get(trackPoints.size() - 1);
                                                    if (tp != null) {
                                                        // The restart resumes from the time of the last
                                                        // loaded point.
                                                        resumeTime = tp.gps_time;
                                                    }
                                                    restartPlayback();
                                                }
                                            }).setNegativeButton(com.quavivio.app.all.R.string.cancel,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    selectPoint(AMapHistoryActivity.this.trackPoints
                                                            .get(trackPoints.size() - 1));
                                                }
                                            }).create();
                            notifyDialog.show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Stay-point dot, centred on its position; a null position adds nothing.
     */
    private void addDotMarker(LatLng ll) {

        if (ll != null) {
            MarkerOptions mo = new MarkerOptions().position(ll).icon(dotIcon).draggable(false).anchor(0.5f, 0.5f);
            aMap.addMarker(mo);
        }
    }

    @Override
    protected void reset() {
        pathPoints.clear();
        drawnPoints.clear();

        aMap.clear();
        super.reset();
    }

    @Override
    public void onResume() {
        // The map view is resumed before the parent's onResume.
        if (mapView != null) {
            mapView.onResume();
        }
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        if (mapView != null) {
            mapView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Overlays are cleared before the MapView is destroyed, while the map is still usable.
        if (aMap != null) {
            aMap.clear();
        }
        if (mapView != null) {
            mapView.onDestroy();
        }
        super.onDestroy();
    }

    /**
     * Hides any open window first, then removes the marker and drops the reference, so the next
     * showInfoWindow creates a new marker.
     */
    private void clearInfoMarker() {
        if (infoMarker != null) {
            if (infoMarker.isInfoWindowShown()) {
                infoMarker.hideInfoWindow();
            }
            infoMarker.remove();
            infoMarker = null;
        }
    }

    @Override
    public void onMapLongClick(LatLng latLng) {
    }

    /**
     * Only markers whose object is a Bundle with a "TrackPoint" entry, as set by addPointMarker,
     * change the selection. Returning true for all markers consumes every click, so the SDK's
     * default click handling never runs.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        Bundle extra = (Bundle) marker.getObject();
        if (extra != null) {
            TrackPoint tp = (TrackPoint) extra.getSerializable("TrackPoint");
            if (tp != null) {
                selectedPoint = tp;
                showPointInfo(tp);
            }
        }
        return true;
    }

    @Override
    public void onMapClick(LatLng arg0) {
        clearInfoMarker();
        selectedPoint = null;
    }

    /**
     * Only markers whose Bundle has type "overlay_staypoint" get the shared staypointInfoView.
     * Others get null, leaving the SDK to fall back to getInfoContents, which also returns null.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        Bundle extra = (Bundle) marker.getObject();
        if (extra != null) {
            String type = extra.getString("type");
            if (type != null && type.equals("overlay_staypoint")) {
                return staypointInfoView;
            }
        }
        return null;
    }

    @Override
    public View getInfoContents(Marker arg0) {
        return null;
    }

    @Override
    public void onSurfaceCreated(GL10 arg0, EGLConfig arg1) {}

    @Override
    public void onSurfaceChanged(GL10 arg0, int arg1, int arg2) {}

    /**
     * Called for every rendered frame; a RemoteException from drawTrail is printed and the frame
     * ends there.
     */
    @Override
    public void onDrawFrame(GL10 arg0) {
        try {
            drawTrail(arg0);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void OnMapReferencechanged() {}

    /**
     * Converts each stay point to OpenGL coordinates and passes it to drawLine in opaque purple,
     * with a width of 10 converted by the projection.
     */
    public void drawTrail(GL10 gl) throws RemoteException {
        if (drawnPoints != null && aMap != null) {
            Projection proj = aMap.getProjection();
            float width = proj.toOpenGLWidth(10);
            for (LatLng point : drawnPoints) {
                PointF point2 = proj.toOpenGLLocation(point);
                int color = Color.argb(255, 128, 0, 128);
                drawLine(gl, color, point2, width);
            }
        }
    }

    /**
     * Must run before the first moveCarMarker call; the gray icon is loaded here but moveCarMarker
     * never chooses it.
     */
    private void initCarIcons() {
        carGreenIcon = BitmapDescriptorFactory.fromResource(com.quavivio.app.all.R.drawable.car_green);
        carBlueIcon = BitmapDescriptorFactory.fromResource(com.quavivio.app.all.R.drawable.car_blue);
        carGrayIcon = BitmapDescriptorFactory.fromResource(com.quavivio.app.all.R.drawable.car_gray);
        carYellowIcon = BitmapDescriptorFactory.fromResource(com.quavivio.app.all.R.drawable.car_yellow);
        carRedIcon = BitmapDescriptorFactory.fromResource(com.quavivio.app.all.R.drawable.car_red);
    }

    /**
     * Registers this activity as the click, marker, info-window and custom-render callback, then
     * sets the gesture options. Rotation gestures stay off, so the map keeps north up while the
     * car icon turns.
     */
    private void initMapSettings() {
        aMap.setOnMapLongClickListener(this);
        aMap.setOnMapClickListener(this);
        aMap.setOnMarkerClickListener(this);
        aMap.setInfoWindowAdapter(this);
        aMap.setCustomRenderer(this);

        UiSettings uiSettings = aMap.getUiSettings();
        uiSettings.setZoomControlsEnabled(false); //隐藏自带的缩放按钮
        uiSettings.setScaleControlsEnabled(true); //显示比例尺
        uiSettings.setCompassEnabled(false);
        uiSettings.setScrollGesturesEnabled(true);
        uiSettings.setZoomGesturesEnabled(true);
        uiSettings.setTiltGesturesEnabled(true);
        uiSettings.setRotateGesturesEnabled(false);

        final LatLng ll = new LatLng(appData.state.lat, appData.state.lng);
        // The camera move to the stored position at zoom 16 is posted through handler and runs 300
        // ms after setup.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(ll, 16));
            }
        }, 300);
    }

    @Override
    protected void setSatellite(boolean satellite) {
        if (satellite) {
            aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
        } else {
            aMap.setMapType(AMap.MAP_TYPE_NORMAL);
        }
    }

    /**
     * Attaches the TrackPoint in a Bundle so onMarkerClick can read it back; each marker builds
     * its own icon from a fresh createPointView result.
     */
    @Override
    protected void addPointMarker(TrackPoint point) {
        if (point != null) {
            Bundle extra = new Bundle();
            extra.putSerializable("TrackPoint", point);
            LatLng latLng = new LatLng(point.lat, point.lng);
            MarkerOptions mo = new MarkerOptions()
                    .position(latLng)
                    .icon(BitmapDescriptorFactory.fromView(createPointView()))
                    .draggable(false);
            aMap.addMarker(mo).setObject(extra);
        }
    }

    @Override
    protected void showInfoWindow(TrackPoint point, Bundle extra) {
        if (point != null && extra != null) {
            if (infoMarker != null) {
                if (infoMarker.isInfoWindowShown()) {
                    infoMarker.hideInfoWindow();
                }
                infoMarker.remove();
                infoMarker = null;
            }
            LatLng latLng = new LatLng(point.lat, point.lng);
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(latLng)
                    .icon(infoWindowIcon)
                    .draggable(false)
                    .anchor(0.5f, 0.5f)
                    .title("infoWindow");
            // A y offset of -70 lifts the window above the marker's centre anchor.
            markerOptions.setInfoWindowOffset(0, -70);
            infoMarker = aMap.addMarker(markerOptions);
            infoMarker.setObject(extra);
            infoMarker.showInfoWindow();
        }
    }

    @Override
    protected double distance(TrackPoint p1, TrackPoint p2) {
        float[] results = new float[1];
        Location.distanceBetween(p1.lat, p1.lng, p2.lat, p2.lng, results);
        return results[0];
    }

}
