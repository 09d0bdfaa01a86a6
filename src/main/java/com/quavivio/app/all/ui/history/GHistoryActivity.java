/*
 * Plays back a recorded track on a Google map, with a start marker, a green polyline that grows
 * point by point, a moving marker coloured by speed, and small markers at stop points. seekTo
 * rebuilds the whole drawing up to a percentage, and updatePlayback advances by one point. Both
 * run under the shared lock and share lastPoint, points and the counters inherited from the
 * parent. The map is requested in onCreate and stored only when onMapReady calls setupMap, so
 * seekTo, updatePlayback and the start and end marker methods return early while it is still null.
 * Once playback passes the middle of the loaded points, it asks for more through loadMore.
 */
package com.quavivio.app.all.ui.history;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.quavivio.app.all.R;
import com.quavivio.app.all.activity.HistoryParentActivity;
import com.quavivio.app.all.bean.TrackPoint;
import com.quavivio.app.all.map.SpeedFormatter;
import com.quavivio.app.framework.util.TimeFormatUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GHistoryActivity extends HistoryParentActivity implements GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener,
        GoogleMap.OnMarkerClickListener, OnMapReadyCallback {
    /**
     * Stays null until setupMap runs. After that it is never replaced, because setupMap keeps the
     * first instance it receives.
     */
    protected GoogleMap map;

    private SupportMapFragment mapFragment;

    private BitmapDescriptor pointIcon;
    private MarkerOptions startMarkerOptions;
    private Marker currentMarker;
    private Polyline polyline;
    private PolylineOptions polylineOptions;
    private Marker selectedMarker;
    /**
     * Positions of the drawn polyline. updateCurrentMarker appends to this list and then pushes
     * the whole list to the polyline.
     */
    private List<LatLng> points = new ArrayList<LatLng>();
    /**
     * Stop markers created by the private addPointMarker. The set is emptied whenever the map is
     * cleared.
     */
    private Set<Marker> pointMarkers = new HashSet<Marker>();

    @Override
    protected void setSatellite(boolean satellite) {
        if (!satellite) {
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        } else {
            map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        }
    }

    @Override
    protected double distance(TrackPoint point1, TrackPoint point2) {
        // distanceBetween writes the distance in metres to results[0]. Only that slot is read, so
        // an array of length one is enough.
        float[] results = new float[1];
        android.location.Location.distanceBetween(point1.lat, point1.lng, point2.lat, point2.lng, results);
        return results[0];
    }

    @Override
    public boolean isStaypoint(TrackPoint point) {
        // A speed of exactly -1 marks a stop point. A null point is never a stop.
        return point != null && point.speed == -1;
    }

    /**
     * Rebuilds the track from scratch up to the given percentage. It runs under lock so progress
     * callbacks cannot interleave with the rebuild.
     */
    @Override
    protected void seekTo(int progress) {
        synchronized (lock) {
            if (map == null) {
                return;
            }
            if (points == null) {
                points = new ArrayList<LatLng>();
            }
            // The counters start again from zero, so mileage and time are recomputed only from the
            // points before the new position.
            mileage = 0;
            elapsedTime = 0;
            segmentCount = 0;
            pauseCount = 0;
            // Clearing the map removes every marker and the polyline. The references are nulled so
            // that updateCurrentMarker creates fresh ones.
            map.clear();
            currentMarker = null;
            polyline = null;
            pendingPoints.clear();
            pointMarkers.clear();
            lastPoint = null;
            points.clear();

            if (trackPoints.size() > 0) {
                TrackPoint startPoint = trackPoints.get(0);
                drawStartMarker(startPoint);
            }

            double percent = progress / 100.0;
            // For example, 250 points at progress 40 gives destIndex 100. Progress 0 gives 0,
            // which is raised to 1 so playback restarts at the first point.
            int destIndex = (int) (trackPoints.size() * percent);
            if (destIndex <= 0) {
                destIndex = 1;
            }

            playbackIndex = destIndex;

            // With destIndex 1 nothing is replayed, and only the start marker remains.
            if (destIndex > 1) {

                // The loop stops at playbackIndex - 1, leaving out the last point of the slice.
                // Consecutive duplicate points are skipped, and stop points are not drawn while
                // filtering is on.
                for (int i = 0; i < playbackIndex - 1; i++) {
                    TrackPoint point = trackPoints.get(i);
                    if (lastPoint == null || !isSameSpot(lastPoint, point)) {
                        if ((!filterStaypoints || !isStaypoint(point))) {
                            points.add(new LatLng(point.lat, point.lng));
                            updateMileage(lastPoint, point);
                            if (isStaypoint(point)) {
                                addPointMarker(new LatLng(point.lat, point.lng));
                            }
                        }
                        updateSpeed(lastPoint, point);
                        lastPoint = point;
                    }
                }

                // The moving marker and the polyline appear only once at least two positions have
                // been collected.
                if (points != null && points.size() >= 2) {
                    updateCurrentMarker(lastPoint);
                }
            }

            // Only at progress 100, where destIndex equals the number of points, is the end marker
            // drawn.
            if (playbackIndex > 0 && playbackIndex == trackPoints.size()) {
                TrackPoint endPoint = trackPoints.get(trackPoints.size() - 1);
                drawEndMarker(endPoint);
            }

        }

    }

    /**
     * Draws a stop with pointIcon centred on the spot. It sets no title, so onMarkerClick returns
     * false for these markers.
     */
    private void addPointMarker(LatLng latLng) {
        if (latLng != null) {
            MarkerOptions options = new MarkerOptions().position(latLng).icon(pointIcon).draggable(false)
                    .anchor(0.5f, 0.5f);
            final Marker marker = map.addMarker(options);
            pointMarkers.add(marker);
        }
    }

    @Override
    protected void reset() {
        // Local drawing state is dropped before the parent's reset runs.
        pointMarkers.clear();
        points.clear();
        map.clear();
        currentMarker = null;
        polyline = null;
        super.reset();
    }

    @Override
    protected void showInfoWindow(TrackPoint point, Bundle recordBundle) {
        // Re-shows the info window of the marker last chosen in onMarkerClick. The point and
        // bundle are only checked for null.
        if (point != null && recordBundle != null) {
            if (selectedMarker != null) {
                selectedMarker.showInfoWindow();
            }
        }

    }

    /**
     * The marker's index string links it to pendingPoints. A marker with no string, or an index out of
     * range, leaves the event to the default handling.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        if (!TextUtils.isEmpty(marker.getTitle())) {
            // Start and end markers carry an empty title, so the check above skips them before
            // parsing.
            int index = Integer.parseInt(marker.getTitle());
            if (index >= 0 && index < pendingPoints.size()) {
                selectedMarker = marker;
                selectedPoint = pendingPoints.get(index);
                showPointInfo(selectedPoint);
                // Returning true consumes the click, so the map does not apply its own default
                // marker handling.
                return true;
            }
        }
        return false;
    }

    /**
     * Measures the view with unspecified specs so it takes its natural size, lays it out at the
     * origin, and returns its drawing cache as the bitmap.
     */
    public static Bitmap viewToBitmap(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();
        Bitmap rBitmap = view.getDrawingCache();
        return rBitmap;
    }

    @Override
    protected void updatePlayback(int i) {
        synchronized (lock) {
            if (map == null) {
                return;
            }

            if (trackPoints == null || trackPoints.size() <= 0 || i > trackPoints.size()) {
                return;
            }

            // i counts from 1, so point i sits at index i - 1.
            TrackPoint point = trackPoints.get(i - 1);

            // For example, i = 50 of 200 points sets the progress bar to 25.
            double percent = (i + 0.0) / trackPoints.size();
            progressBar.setProgress((int) (percent * 100));

            if (i == 1) {
                drawStartMarker(point);
            }

            if (lastPoint == null || !isSameSpot(lastPoint, point)) {
                if (!filterStaypoints || !isStaypoint(point)) {
                    TimeFormatUtil.formatDate(point.gps_time * 1000L);
                    timeView.setText(TimeFormatUtil.formatDateTime(point.gps_time * 1000L));
                    speedView.setText(getString(R.string.label_speed) + SpeedFormatter.format(point.speed));
                    if (isStaypoint(point)) {
                        addPointMarker(new LatLng(point.lat, point.lng));
                    }

                    updateCurrentMarker(point);
                    updateMileage(lastPoint, point);

                    if (isOutOfBounds(point.lat, point.lng)) { // 超出显示范围
                        // Recentres at zoom 15 only when the new point has left the visible
                        // region, so the camera does not move on every step.
                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(point.lat, point.lng), 15.0f));
                    }

                }
                // As in seekTo, stats follow every non-duplicate point, including filtered
                // stops.
                updateSpeed(lastPoint, point);
                lastPoint = point;
            }

            // auto load more
            if (trackPoints != null) {
                int size = trackPoints.size();
                if (size > 0) {
                    long lastTime = trackPoints.get(size - 1).gps_time;
                    // More data is requested once halfway through, only while the loaded data ends
                    // before loadedEndTime and stays under 10000 points. lastRequestTime keeps
                    // the same end from triggering a second request.
                    if (lastTime < loadedEndTime && i >= (size / 2) && size < 10000
                            && (lastRequestTime < loadedEndTime)) {
                        loadMore(lastTime);

                        lastRequestTime = loadedEndTime;
                    }
                }

                // On reaching the last loaded point with fewer than 10000 points, the last point
                // is selected. At the cap, a dialog offers either to continue from that point's
                // time or just to select it.
                if (i == size) { // load next page
                    if (size < 10000) {
                        selectPoint(trackPoints.get(size - 1));
                    } else {
                        AlertDialog dialog = new AlertDialog.Builder(this)
                                .setInverseBackgroundForced(true).setTitle(R.string.histroy)
                                .setMessage(R.string.histroy_tip)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        TrackPoint lastPoint = trackPoints.get(trackPoints.size() - 1);
                                        if (lastPoint != null) {
                                            // restartPlayback receives the last point's gps_time
                                            // through resumeTime.
                                            resumeTime = lastPoint.gps_time;
                                        }
                                        restartPlayback();
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        selectPoint(trackPoints.get(trackPoints.size() - 1));
                                    }
                                }).create();
                        dialog.show();
                    }
                }
            }
        }

    }

    private void moveCamera(double lat, double lng) {
        // Jumps to the position at zoom 12 without animation.
        CameraPosition position = new CameraPosition.Builder()
                .target(new LatLng(lat, lng))
                .zoom(12)
                .build();
        map.moveCamera(CameraUpdateFactory.newCameraPosition(position));
    }

    /**
     * Creates the moving marker the first time it is needed and only moves it afterwards. It then
     * recolours the marker, rotates it, and extends the polyline by this point.
     */
    private void updateCurrentMarker(TrackPoint point) {
        if (point == null) {
            return;
        }
        LatLng destLatLng = new LatLng(point.lat, point.lng);

        if (currentMarker == null) {
            startMarkerOptions = new MarkerOptions().position(destLatLng);
            currentMarker = map.addMarker(startMarkerOptions);
            currentMarker.setAnchor(0.5f, 0.5f);
        } else {
            currentMarker.setPosition(destLatLng);
        }

        // set icon
        int id = 0;
        // For example, speed 95 gives yellow, 150 gives red, and 40 gives green. Zero or any
        // negative speed, stops included, gives blue.
        if (point.speed > 0) {
            if (point.speed <= 80) {
                id = R.drawable.dev_green;
            } else if (point.speed > 80 && point.speed <= 120) {
                id = R.drawable.dev_yellow;
            } else if (point.speed > 120) {
                id = R.drawable.dev_red;
            }
        } else {
            id = R.drawable.dev_blue;
        }

        currentMarker.setIcon(BitmapDescriptorFactory.fromResource(id));
        // Rotation follows the point's course, so the icon faces the direction of travel.
        currentMarker.setRotation(point.course);

        // The polyline, green and 6 wide, is created lazily once after each clear.
        if (polyline == null) {
            polylineOptions = new PolylineOptions();
            polylineOptions.color(0xFF00FF00);
            polylineOptions.width(6);
            polyline = map.addPolyline(polylineOptions);
        }

        if (points == null) {
            points = new ArrayList<LatLng>();
        }

        points.add(destLatLng);
        // setPoints replaces the whole line with the list, so each step resends every point drawn
        // so far.
        polyline.setPoints(points);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private boolean isOutOfBounds(double lat, double lng) {
        // Compares the point against the corners of the visible rectangle, each coordinate
        // separately.
        LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
        return lng < bounds.southwest.longitude || lng > bounds.northeast.longitude
                || lat > bounds.northeast.latitude || lat < bounds.southwest.latitude;
    }

    @Override
    protected void drawEndMarker(TrackPoint point) {
        if (map == null) {
            return;
        }

        LatLng latLng = new LatLng(point.lat, point.lng);
        // The empty title makes onMarkerClick ignore the end marker.
        MarkerOptions options = new MarkerOptions().position(latLng).title("")
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.history_end_point));
        map.addMarker(options);
    }

    @Override
    protected void drawStartMarker(TrackPoint point) {
        if (map == null) {
            return;
        }

        LatLng latLng = new LatLng(point.lat, point.lng);
        // The empty title makes onMarkerClick ignore the start marker.
        MarkerOptions options = new MarkerOptions().position(latLng).title("")
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.history_start_point));
        map.addMarker(options);
    }

    @Override
    protected void addPointMarker(TrackPoint point) {
        if (point == null) {
            return;
        }
        LatLng latLng = new LatLng(point.lat, point.lng);
        // A new bitmap is rendered from createPointView on every call.
        Bitmap bitmap = viewToBitmap(createPointView());
        final MarkerOptions markerOptions = new MarkerOptions().position(latLng)
                .icon(BitmapDescriptorFactory.fromBitmap(bitmap)).draggable(false);

        final Marker marker = map.addMarker(markerOptions);
        // The tag is the index of the last pendingPoints entry, which onMarkerClick parses back.
        marker.setTitle(String.valueOf(pendingPoints.size() - 1));
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        GHistoryActivity.this.setupMap(googleMap);
    }

    protected void setupMap(GoogleMap googleMap) {
        if (map == null) {
            map = googleMap;
        }
        // The Maps API allows the my-location layer only when location permission has been
        // granted.
        map.setMyLocationEnabled(true);
        map.setOnMapClickListener(this);

        map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().setCompassEnabled(false);
        map.setOnMapLongClickListener(this);
        map.setOnMarkerClickListener(this);
        map.getUiSettings().setMyLocationButtonEnabled(true);
        // An adapter that returns a view from getInfoWindow replaces the whole default window, so
        // getInfoContents is not used.
        map.setInfoWindowAdapter(
                new GoogleMap.InfoWindowAdapter() {

                    // Every marker uses the shared staypointInfoView as its info window.
                    @Override
                    public View getInfoWindow(Marker marker) {
                        return staypointInfoView;
                    }

                    @Override
                    public View getInfoContents(Marker marker) {
                        return null;
                    }
                });

    }

    @Override
    public void onMapClick(LatLng latLng) {

        // Clicking empty map hides the open info window and drops the selection.
        if (selectedMarker != null) {
            selectedMarker.hideInfoWindow();
        }

        selectedPoint = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.googleMapFragment).setVisibility(View.VISIBLE);
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.googleMapFragment);
        // The map arrives later through onMapReady. Until then, map stays null.
        mapFragment.getMapAsync(this);

        pointIcon = BitmapDescriptorFactory.fromResource(R.drawable.point_p);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onMapLongClick(LatLng latLng) {
    }

    @Override
    public void onDestroy() {
        // The map is cleared before the parent tears down the activity.
        if (map != null) {
            map.clear();
        }
        super.onDestroy();
    }
}
