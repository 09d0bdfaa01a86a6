// Stand-in for the Baidu map SDK (not served here): the map controller.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import standin.map.MapSurface;

public class BaiduMap implements MapSurface.Listener {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);

        boolean onMapPoiClick(MapPoi poi);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChangeStart(MapStatus status, int reason);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);

        void onMarkerDragStart(Marker marker);
    }

    final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private OnMapClickListener clickListener;
    private OnMapLoadedCallback loadedCallback;
    private OnMapStatusChangeListener statusListener;
    private OnMarkerClickListener markerClickListener;
    private MyLocationConfiguration locationConfiguration;
    private boolean myLocationEnabled;

    BaiduMap(MapView view) {
        this.view = view;
        view.setListener(this);
    }

    public Overlay addOverlay(OverlayOptions options) {
        return options.addTo(this);
    }

    /**
     * Jumps at once here, where Baidu's map animates the move.
     */
    public void animateMapStatus(MapStatusUpdate update) {
        update.move.apply(view);
    }

    /**
     * durationMs is ignored and the move is instant here, unlike Baidu's timed animation.
     */
    public void animateMapStatus(MapStatusUpdate update, int durationMs) {
        update.move.apply(view);
    }

    public void setMapStatus(MapStatusUpdate update) {
        update.move.apply(view);
    }

    public MapStatus getMapStatus() {
        double[] b = view.visibleBounds();
        LatLngBounds bound = new LatLngBounds.Builder().include(new LatLng(b[0], b[1])).include(new LatLng(b[2], b[3])).build();
        return new MapStatus(new LatLng(view.latitude(), view.longitude()), view.zoom(), bound);
    }

    public void clear() {
        view.clear();
    }

    public float getMaxZoomLevel() {
        return view.maxZoom();
    }

    public float getMinZoomLevel() {
        return view.minZoom();
    }

    public void setMaxAndMinZoomLevel(float max, float min) {
        view.setZoomRange(min, max);
    }

    public Projection getProjection() {
        return new Projection(view);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void showInfoWindow(InfoWindow window) {
        view.showInfoWindow(window.position.latitude, window.position.longitude, window.view, window.yOffset);
    }

    public void hideInfoWindow() {
        view.hideInfoWindow();
    }

    public void setMapType(int type) {
        view.setSatellite(type == MAP_TYPE_SATELLITE);
    }

    public int getMapType() {
        return view.isSatellite() ? MAP_TYPE_SATELLITE : MAP_TYPE_NORMAL;
    }

    public void setTrafficEnabled(boolean enabled) {
        view.setTraffic(enabled);
    }

    public boolean isTrafficEnabled() {
        return view.isTraffic();
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        if (!enabled) view.clearMyLocation();
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
        locationConfiguration = configuration;
    }

    public void setMyLocationConfiguration(MyLocationConfiguration configuration) {
        locationConfiguration = configuration;
    }

    /** Draws the phone's position while the location layer is on; in following mode the map centres on it. */
    public void setMyLocationData(MyLocationData data) {
        if (!myLocationEnabled || data == null) return;
        if (data.latitude == 0 && data.longitude == 0) return;
        view.setMyLocation(data.latitude, data.longitude, data.accuracy,
                locationConfiguration == null || locationConfiguration.customMarker == null ? null
                        : locationConfiguration.customMarker.icon);
        if (locationConfiguration != null && locationConfiguration.locationMode != MyLocationConfiguration.LocationMode.NORMAL) {
            view.moveCamera(data.latitude, data.longitude, Float.NaN);
        }
    }

    public void setOnMapClickListener(OnMapClickListener l) {
        clickListener = l;
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback c) {
        loadedCallback = c;
    }

    /**
     * The listener is dropped here, so long clicks are never reported, unlike Baidu.
     */
    public void setOnMapLongClickListener(OnMapLongClickListener l) {
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener l) {
        statusListener = l;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener l) {
        markerClickListener = l;
    }

    /**
     * Dropped here, so no drag callbacks reach it, unlike Baidu.
     */
    public void setOnMarkerDragListener(OnMarkerDragListener l) {
    }

    @Override
    public void onCameraChanged() {
        // All three status calls fire together with one status after each camera change, and the
        // two-argument start with its reason is never called, where Baidu reports start, a stream
        // of changes and finish as the move goes on.
        if (statusListener != null) {
            MapStatus s = getMapStatus();
            statusListener.onMapStatusChangeStart(s);
            statusListener.onMapStatusChange(s);
            statusListener.onMapStatusChangeFinish(s);
        }
    }

    @Override
    public void onMapClick(double lat, double lng) {
        if (clickListener != null) clickListener.onMapClick(new LatLng(lat, lng));
    }

    @Override
    public boolean onMarkerClick(MapSurface.Item item) {
        return markerClickListener != null && markerClickListener.onMarkerClick((Marker) item.owner);
    }

    @Override
    public void onMapLoaded() {
        if (loadedCallback != null) loadedCallback.onMapLoaded();
    }
}
