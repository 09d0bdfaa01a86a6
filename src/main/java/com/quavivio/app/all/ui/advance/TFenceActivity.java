/*
 * Lets the user draw a device geofence on a map, either as a circle around the map center or as a
 * polygon built from tapped vertex markers. Map taps add draggable markers to `markers`, and
 * `refreshFence` redraws a line or polygon from their positions. A copy of the marker list is
 * pushed to `markers4History` after each tap so `undo` can rebuild an earlier outline. `loadFence`
 * draws a saved fence when the map finishes loading. `prepareData` serialises the current shape
 * into `editFence` as "lat,lng,radius" for a circle or "lng,lat;" pairs for a polygon.
 */
package com.quavivio.app.all.ui.advance;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.quavivio.app.all.manager.DeviceIconManager;
import com.tencent.mapsdk.raster.model.BitmapDescriptor;
import com.tencent.mapsdk.raster.model.BitmapDescriptorFactory;
import com.tencent.mapsdk.raster.model.CameraPosition;
import com.tencent.mapsdk.raster.model.CircleOptions;
import com.tencent.mapsdk.raster.model.LatLng;
import com.tencent.mapsdk.raster.model.LatLngBounds;
import com.tencent.mapsdk.raster.model.Marker;
import com.tencent.mapsdk.raster.model.MarkerOptions;
import com.tencent.mapsdk.raster.model.Polygon;
import com.tencent.mapsdk.raster.model.PolygonOptions;
import com.tencent.mapsdk.raster.model.Polyline;
import com.tencent.mapsdk.raster.model.PolylineOptions;
import com.tencent.tencentmap.mapsdk.map.CameraUpdateFactory;
import com.tencent.tencentmap.mapsdk.map.MapView;
import com.tencent.tencentmap.mapsdk.map.Projection;
import com.tencent.tencentmap.mapsdk.map.TencentMap;

import java.util.ArrayList;
import java.util.List;

public class TFenceActivity extends SetFenceParentActivity implements TencentMap.OnMapLoadedListener, TencentMap.OnMapClickListener, TencentMap.OnMapCameraChangeListener, TencentMap.OnMarkerDraggedListener, TencentMap.OnMarkerClickListener, View.OnTouchListener {

    private CircleOptions circleOptions;
    private MarkerOptions markerOptions;
    protected TencentMap tencentMap;

    float tpreX;
    float tpreY;
    private PolylineOptions fencePolylineOptions;
    private Polyline fencePolyline;
    private PolygonOptions fencePolygonOptions;
    private Polygon fencePolygon;
    private PolygonOptions previewPolygonOptions;
    private Polygon previewPolygon;
    private MarkerOptions centerMarkerOptions;
    /**
     * Snapshots of the vertex list, one copy per tap or loaded fence. `pushHistory` appends an
     * empty list as a separator, and `undo` skips that separator.
     */
    private List<List<Marker>> markers4History = new ArrayList<>();
    /**
     * Icon for the draggable polygon vertices, loaded in `initMap` and reused by `onMapClick`,
     * `undo` and `loadFence`.
     */
    private BitmapDescriptor markerPicture;
    private boolean isFinish = false;
    /**
     * Keeps the marker objects that existed at the last `pushHistory`, after `clearFence` has
     * removed them from the map.
     */
    private ArrayList<Marker> finishMarkers = new ArrayList<>();
    /**
     * Current vertex markers in tap order; polygon point order follows this list.
     */
    private ArrayList<Marker> markers = new ArrayList<Marker>();

    /**
     * Rebuilds the outline from scratch from marker positions. Zero or one marker draws nothing,
     * two draw a line, three or more draw a filled polygon.
     */
    private void refreshFence() {
        if (fencePolygon != null) {
            fencePolygon.remove();
        }
        if (fencePolyline != null) {
            fencePolyline.remove();
        }
        ArrayList<LatLng> latLngs = new ArrayList<LatLng>();
        for (Marker marker : markers) {
            LatLng latLng = marker.getPosition();
            latLngs.add(latLng);
        }
        if (latLngs.size() == 2) {
            fencePolylineOptions = new PolylineOptions().width(3).color(0xff34884f).addAll(latLngs).zIndex(9);
            fencePolyline = tencentMap.addPolyline(fencePolylineOptions);
        }

        if (latLngs.size() >= 3) {
            fencePolygonOptions = new PolygonOptions().addAll(latLngs).fillColor(0x10000000).strokeWidth(3).strokeColor(0xff34884f).zIndex(9);
            fencePolygon = tencentMap.addPolygon(fencePolygonOptions);
        }
    }

    private void clearPreviewFence() {
        if (previewPolygon != null) {
            previewPolygon.remove();
        }
        previewPolygon = null;
    }

    /**
     * Removes the outline and every vertex marker, then replaces `markers` with a new list so that
     * snapshots held in `markers4History` are left unchanged.
     */
    private void clearFence() {
        if (fencePolygon != null) {
            fencePolygon.remove();
        }
        if (fencePolyline != null) {
            fencePolyline.remove();
        }
        for (Marker marker : markers) {
            if (marker != null) {
                marker.remove();
            }
        }
        fencePolygon = null;
        fencePolyline = null;
        markers = new ArrayList<Marker>();
    }

    /**
     * Re-adds the preview polygon only if it was cleared and options for it exist.
     */
    private void restorePreviewFence() {
        if (previewPolygon == null && previewPolygonOptions != null) {
            previewPolygon = tencentMap.addPolygon(previewPolygonOptions);
        }
    }

    protected MapView mMapView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a device there is nothing to center on, and `initMap` reads the device position,
        // so the activity closes before the map is built.
        if (device == null) {
            finish();
            return;
        }
        mMapView = new MapView(this);
        // Index 0 places the map beneath the container's other child views.
        mapContainer.addView(mMapView, 0);
        tencentMap = mMapView.getMap();
        initMap();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mMapView != null) {
            mMapView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mMapView != null) {
            mMapView.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mMapView != null) {
            mMapView.onStop();
        }
    }

    /**
     * Handler message codes; both are cleared before each new `MSG_MAP_ZOOM` is posted so only the
     * latest request is pending.
     */
    private static final int MSG_MAP_ZOOM = 11;
    private static final int MSG_MAP_TRACKER = 11 + 1;

    @Override
    protected void undo() {
        // Each history entry is the full vertex list after one tap. Undo drops the newest entry
        // and redraws markers from the entry before it.
        if (markers4History.isEmpty()) {
            return;
        } else {
            // With one entry, only a lone first point is cleared. A single larger entry, such as a
            // loaded fence, is kept.
            if (markers4History.size() == 1) {
                List<Marker> markers = markers4History.get(0);
                if (markers.size() == 1) {
                    clearFence();
                    markers4History.remove(markers);
                }
                return;
            } else {
                clearFence();
                markers4History.remove(markers4History.size() - 1);
                // An empty entry is the separator added by `pushHistory`; it is dropped as well,
                // and the entry before it is restored.
                List<Marker> markers = markers4History.get(markers4History.size() - 1);
                if (markers.isEmpty()) {
                    markers4History.remove(markers4History.size() - 1);
                    if (markers4History.isEmpty()) {
                        return;
                    } else {
                        markers = markers4History.get(markers4History.size() - 1);
                    }
                }
                // New markers are created at the snapshot positions, because `clearFence` removed
                // the old marker objects from the map.
                for (Marker m : markers) {
                    MarkerOptions markerOptionst = new MarkerOptions().position(m.getPosition()).icon(markerPicture).draggable(true);
                    Marker marker = tencentMap.addMarker(markerOptionst);
                    this.markers.add(marker);
                }
                refreshFence();
            }
        }
    }

    @Override
    protected void resetToDevice() {
        // Applies only in circle mode; polygon mode ignores the reset-to-device action.
        if (!isCircle) {
            return;
        }
        super.resetToDevice();
        restorePreviewFence();
        LatLng latLng = new LatLng(device.getLat(), device.getLng());
        tencentMap.animateTo(latLng);
    }

    @Override
    protected void onDestroy() {
        if (tencentMap != null) {
            tencentMap.clearAllOverlays();
        }
        if (mMapView != null) {
            mMapView.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        // `currentZoom` of -1 means no zoom has been recorded yet, so the first camera change
        // always records one.
        if (currentZoom == -1 || currentZoom != cameraPosition.getZoom()) {
            checkMaxMinZoomLevel(cameraPosition.getZoom());
            currentZoom = cameraPosition.getZoom();
        }
        // The circle radius in pixels depends on the zoom, so it is recomputed after every camera
        // move.
        updateCenter(false);
    }

    @Override
    protected void pushHistory() {
        // Appends an empty separator only when there were vertices, so repeated calls do not stack
        // separators.
        if (!markers.isEmpty()) {
            markers4History.add(new ArrayList<Marker>());
        }
        isFinish = true;
        finishMarkers.clear();
        finishMarkers.addAll(markers);
        clearPreviewFence();
        clearFence();
        LatLng latLng = new LatLng(device.getLat(), device.getLng());
        tencentMap.animateTo(latLng);
    }

    @Override
    protected void zoomIn() {
        tencentMap.zoomIn();
    }

    @Override
    protected void zoomOut() {
        tencentMap.zoomOut();
    }

    @Override
    protected void moveToTarget(boolean isCenter) {
        LatLng carOrPeople = null;
        if (isCenter) {
            if (device != null) {
                carOrPeople = new LatLng(device.getLat(), device.getLng());
            }
        } else {
            carOrPeople = tencentMap.getMapCenter();
        }
        if (carOrPeople != null){
            zoomCircle(carOrPeople, radius);
        }

    }

    /**
     * Reports false when there is no device; otherwise true when the device position lies outside
     * the visible map area.
     */
    protected boolean outOfBounds() {
        if (device == null) {
            return false;
        }
        LatLng carOrPeople = new LatLng(device.getLat(), device.getLng());
        return !mMapView.getProjection().getVisibleRegion().getLatLngBounds().contains(carOrPeople);
    }

    /**
     * Fewer than two points are skipped; otherwise the camera fits all points with 50 pixels of
     * padding.
     */
    public void zoomMapFocus(ArrayList<LatLng> latLngList) {
        if ((latLngList != null) && (latLngList.size() > 1)) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (LatLng coord : latLngList) {
                builder.include(coord);
            }
            LatLngBounds bounds = builder.build();
            tencentMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
        }
    }

    @Override
    public void onMapLoaded() {
        if (fence != null) {
            loadFence();
        }
    }

    private void showDeviceMarker() {
        if (device == null) {
            return;
        }
        // The icon loads asynchronously. Only a `BitmapDescriptor` result updates the header icon
        // and adds a fixed device marker.
        DeviceIconManager.getInstance().loadIcon(device,
                new DeviceIconManager.IconCallback() {
                    @Override
                    public void onIconLoaded(Object res) {
                        if (res instanceof BitmapDescriptor) {
                            BitmapDescriptor picture = (BitmapDescriptor)res;
                            deviceIcon.setImageBitmap(picture.getBitmap());
                            LatLng targetPoint = new LatLng(device.getLat(), device.getLng());
                            MarkerOptions markerOptionst = new MarkerOptions().position(targetPoint)
                                    .icon(picture).draggable(false);
                            tencentMap.addMarker(markerOptionst);
                        }
                    }
                });
    }

    /**
     * Registers this activity for every map and touch callback it implements, then places the
     * non-draggable center marker at the device position, anchored at its middle.
     */
    private void initMap() {
        mMapView.getUiSettings().setScaleControlsEnabled(true);
        mMapView.getUiSettings().setLogoPosition(0);
        mMapView.getUiSettings().setScaleViewPosition(1);
        tencentMap.setOnMapCameraChangeListener(this);
        tencentMap.setOnMapClickListener(this);
        tencentMap.setOnMapLoadedListener(this);
        tencentMap.setOnMarkerDraggedListener(this);
        tencentMap.setOnMarkerClickListener(this);
        mMapView.setOnTouchListener(this);
        markerPicture = BitmapDescriptorFactory.fromResource(com.quavivio.app.all.R.drawable.icon_marka);
        LatLng latLng = new LatLng(device.getLat(), device.getLng());
        BitmapDescriptor centerPicture = BitmapDescriptorFactory.fromResource(com.quavivio.app.all.R.drawable.fence_location_marker);
        centerMarkerOptions = new MarkerOptions().position(latLng).icon(centerPicture).draggable(false).anchor(0.5f, 0.5f);
        tencentMap.addMarker(centerMarkerOptions);
    }

    @Override
    protected void prepareData() {
        // Circle mode saves the current map center with `radius`, e.g. center 39.9,116.4 with
        // radius 500 gives "39.9,116.4,500" and shape type 1.
        super.prepareData();
        if (isCircle) {
            LatLng mapCenter = tencentMap.getMapCenter();
            String circle = mapCenter.getLatitude() + "," + mapCenter.getLongitude() + "," + radius;
            setFenceShape(circle, 1);
            editFence.setShape_type(1);
            editFence.setShape_param(circle);
            editFence.setLat(mapCenter.getLatitude());
            editFence.setLng(mapCenter.getLongitude());
            editFence.setRadius(radius);
        } else {
            // A polygon is saved only if it is drawn with at least three points. Each point is
            // written longitude first, e.g. "116.3,39.9;116.4,39.9;116.4,40.0;".
            if (fencePolygon != null && fencePolygon.isVisible() && fencePolygon.getPoints().size() >= 3) {
                String polygonFence = "";
                for (LatLng latLng : fencePolygon.getPoints()) {
                    polygonFence = polygonFence + (latLng.getLongitude() + "," + latLng.getLatitude() + ";");
                }
                setFenceShape(polygonFence, 2);
                editFence.setShape_type(2);
                editFence.setShape_param(polygonFence);
            } else {
                // No valid shape: the progress dialog is closed and the user is asked to draw a
                // fence instead.
                dismissProgressDialog();
                showToast(getString(com.quavivio.app.all.R.string.set_fence_tip));
            }
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning true reports every marker click as handled by this listener.
        return true;
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Taps add vertices only in polygon mode. The tip is hidden and the undo and clear buttons
        // are shown once drawing begins.
        if (!isCircle) {
            tipView.setVisibility(View.GONE);
            undoView.setVisibility(View.VISIBLE);
            clearView.setVisibility(View.VISIBLE);
            MarkerOptions markerOptionst = new MarkerOptions().position(latLng)
                    .icon(markerPicture).draggable(true);

            Marker marker = tencentMap.addMarker(markerOptionst);
            markers.add(marker);
            refreshFence();
            isFinish = false;
            if (!markers.isEmpty()) {
                // A copy is stored because `markers` keeps changing as more points are added.
                markers4History.add(new ArrayList<Marker>(markers));
            }
            updateUndoButton();
        }
    }

    @Override
    public void onMarkerDragStart(Marker marker) {

    }

    @Override
    public void onMarkerDrag(Marker marker) {

    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
        // Marker positions already reflect the drag, so the outline is redrawn only once the drag
        // ends, not while the marker moves.
        refreshFence();
    }

    @Override
    protected void moveTo(double lat, double lng) {
        LatLng latLng = new LatLng(lat, lng);
        tencentMap.animateTo(latLng);
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

    }

    @Override
    protected void updateUndoButton() {
        // Circle mode can always be saved; tag 1 marks the save button as enabled and -1 as
        // disabled.
        if (isCircle) {
            saveButton.setTag(1);
            saveButton.setBackgroundResource(com.quavivio.app.all.R.drawable.history_button_bg);
            return;
        }
        // Polygon mode enables saving only with at least two history entries and three or more
        // markers, e.g. after three taps the history size is 3 and the marker count is 3, so the
        // button is enabled.
        if (markers4History.size() <= 1) {
            saveButton.setTag(-1);
            saveButton.setBackgroundResource(com.quavivio.app.all.R.drawable.history_button_bg_grey);
        } else if (markers.size() >= 3) {
            saveButton.setTag(1);
            saveButton.setBackgroundResource(com.quavivio.app.all.R.drawable.history_button_bg);
        } else {
            saveButton.setTag(-1);
            saveButton.setBackgroundResource(com.quavivio.app.all.R.drawable.history_button_bg_grey);
        }
    }

    @Override
    protected void resetMap() {
        // Clearing the drawing applies only to polygon mode; it also empties the undo history and
        // recenters on the device.
        if (isCircle) {
            return;
        }
        super.resetMap();
        clearPreviewFence();
        clearFence();
        markers4History.clear();
        LatLng latLng = new LatLng(device.getLat(), device.getLng());
        tencentMap.animateTo(latLng);
        updateCenter(true);
    }

    @Override
    protected void updateCenter(boolean auto) {
        LatLng latLng = null;
        if (auto) {
            if (device != null) {
                latLng = new LatLng(device.getLat(), device.getLng());
            }
        } else {
            latLng = tencentMap.getMapCenter();
        }
        if (latLng == null) {
            return;
        }
        // Stores the map size and the radius in pixels at the chosen latitude before the parent's
        // `updateCenter` runs.
        mapWidth = mMapView.getWidth();
        mapHeight = mMapView.getHeight();
        Projection projection = mMapView.getProjection();
        radiusPixels = projection.metersToPixels(latLng.getLatitude(), radius);
        super.updateCenter(auto);
    }

    @Override
    protected void loadFence() {
        super.loadFence();
        // A fence without an id is treated as new; the camera frames a circle around the device
        // instead.
        if (fence != null && !TextUtils.isEmpty(fence.getId())) {
            if (fence.getShape_type() == 1) {
                zoomCircle(new LatLng(fence.getLat(), fence.getLng()), radius);
                // Exact coordinate equality: the zoom message is posted only when the saved circle
                // is centered on the device's current position.
                if (device != null && device.getLat() == fence.getLat() && device.getLng() == fence.getLng()) {
                    mHandler.removeMessages(MSG_MAP_ZOOM);
                    mHandler.removeMessages(MSG_MAP_TRACKER);
                    Message msg2 = new Message();
                    msg2.what = MSG_MAP_ZOOM;
                    msg2.arg1 = 1001;
                    msg2.arg2 = 1;
                    mHandler.sendMessage(msg2);
                }
            } else if (fence.getShape_type() == 2) {
                ArrayList<LatLng> mapFocus = new ArrayList<LatLng>();
                // Parses the longitude-first format written by `prepareData`. `split` drops the
                // trailing empty item after the last ";", so "116.3,39.9;116.4,40.0;" yields two
                // points.
                final String[] polygonString = fence.getShape_param().split(";");
                for (int k = 0; k < polygonString.length; k++) {
                    String s = polygonString[k];
                    String[] strings = s.split(",");
                    LatLng latLng = new LatLng(Double.valueOf(strings[1]), Double.valueOf(strings[0]));
                    mapFocus.add(latLng);
                    MarkerOptions markerOptionst = new MarkerOptions().position(latLng)
                            .icon(markerPicture).draggable(true);
                    Marker marker = tencentMap.addMarker(markerOptionst);
                    markers.add(marker);
                }
                // The loaded polygon becomes one history entry, so a single `undo` does not remove
                // it.
                if (!markers.isEmpty()) {
                    markers4History.add(new ArrayList<Marker>(markers));
                }
                refreshFence();
                zoomMapFocus(mapFocus);
            }
        } else {
            LatLng latLng = new LatLng(device.getLat(), device.getLng());
            tencentMap.animateTo(latLng);
            zoomCircle(latLng, radius);
            mHandler.removeMessages(MSG_MAP_ZOOM);
            mHandler.removeMessages(MSG_MAP_TRACKER);
            Message msg2 = new Message();
            msg2.what = MSG_MAP_ZOOM;
            msg2.arg1 = 1001;
            msg2.arg2 = 1;
            mHandler.sendMessage(msg2);
        }
        // Runs for every branch, so the device marker is added however the fence was loaded.
        showDeviceMarker();
    }

    void checkMaxMinZoomLevel(final float zoom) {
        final int maxLevel = (int) tencentMap.getMaxZoomLevel();
        final int minLevel = (int) tencentMap.getMinZoomLevel();
    }

    // Animates the camera so that a circle of the given radius (meters) around the point fits on screen
    void zoomCircle(LatLng carOrPeople, int radius) {
        Projection projection = mMapView.getProjection();
        double distance =
                projection.distanceBetween(carOrPeople,
                        new LatLng(carOrPeople.getLatitude() <
                                0 ? carOrPeople.getLatitude() + 1 : carOrPeople.getLatitude()
                                - 1, carOrPeople.getLongitude()));
        double disY = radius / distance;
        distance =
                projection.distanceBetween(carOrPeople,
                        new LatLng(carOrPeople.getLatitude(),
                                carOrPeople.getLongitude() < 0 ? carOrPeople.getLongitude() + 1 : carOrPeople.getLongitude() - 1));
        double disX = radius / distance;
        // A degree of longitude shrinks toward the poles, so `disX` can grow very large; spans
        // wider than the whole globe are skipped.
        if (disY > 180 || disX > 360) {
            return;
        }
        double latb2 = carOrPeople.getLatitude() + disY;
        double lngb2 = carOrPeople.getLongitude() + disX;
        // Corners past a pole or the antimeridian are folded back into range, e.g. latitude 91
        // becomes 89 and longitude 181 becomes 179.
        if (latb2 > 90) {
            latb2 = 180 - latb2;
        }
        if (lngb2 > 180) {
            lngb2 = 360 - lngb2;
        }
        double latb1 = carOrPeople.getLatitude() - disY;
        double lngb1 = carOrPeople.getLongitude() - disX;
        if (latb1 < -90) {
            latb1 = -180 - latb1;
        }
        if (lngb1 < -180) {
            lngb1 = -360 - lngb1;
        }
        LatLng ne = new LatLng(latb2, lngb2);
        LatLng sw = new LatLng(latb1, lngb1);
        LatLngBounds bounds = new LatLngBounds.Builder().include(ne).include(sw).build();
        tencentMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Lifting or cancelling a touch always posts `MSG_MAP_ZOOM` with arg1 1002, replacing any
        // pending one.
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mHandler.removeMessages(MSG_MAP_ZOOM);
                Message msg2 = new Message();
                msg2.what = MSG_MAP_ZOOM;
                msg2.arg1 = 1002;
                mHandler.sendMessage(msg2);
                break;
            case MotionEvent.ACTION_MOVE:
                float tdisX = Math.abs(motionEvent.getX() - tpreX);
                float tdisY = Math.abs(motionEvent.getY() - tpreY);
                // A move of more than 20 pixels on either axis since the press posts the message
                // once; clearing `isTouchDown` stops repeats for the rest of the gesture.
                if (isTouchDown && (tdisX > 20 || tdisY > 20)) {
                    Log.w("wct", "手指按下 ， 设置为非跟随");
                    mHandler.removeMessages(MSG_MAP_ZOOM);
                    Message msg1 = new Message();
                    msg1.what = MSG_MAP_ZOOM;
                    msg1.arg1 = 1002;
                    mHandler.sendMessage(msg1);
                    isTouchDown = false;
                }
                break;
            case MotionEvent.ACTION_DOWN:
                // The press position is the reference point for the movement threshold checked on
                // `ACTION_MOVE`.
                isTouchDown = true;
                tpreX = motionEvent.getX();
                tpreY = motionEvent.getY();
                break;
        }
        // Returning false lets the map view still receive the touch and handle panning and
        // zooming.
        return false;
    }

}
