// Stand-in for the AMap SDK (not served here): the map controller.
package com.amap.api.maps;

import android.location.Location;
import android.view.MotionEvent;
import android.view.View;

import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import standin.map.MapSurface;

public class AMap implements MapSurface.Listener, MapSurface.InfoSource {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int LOCATION_TYPE_LOCATE = 1;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnPOIClickListener {
        void onPOIClick(com.amap.api.maps.model.Poi poi);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final MapView view;
    private final UiSettings uiSettings;
    private InfoWindowAdapter infoWindowAdapter;
    private OnCameraChangeListener cameraListener;
    private OnMapClickListener clickListener;
    private OnMapLoadedListener loadedListener;
    private OnMarkerClickListener markerClickListener;
    private LocationSource locationSource;
    private MyLocationStyle myLocationStyle;
    private boolean myLocationEnabled;

    AMap(MapView view) {
        this.view = view;
        this.uiSettings = new UiSettings(view);
        view.setListener(this);
        view.setInfoSource(this);
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(view.add(options.toItem()));
    }

    public Polyline addPolyline(PolylineOptions options) {
        return new Polyline(view.add(options.toItem()));
    }

    public Polygon addPolygon(PolygonOptions options) {
        return new Polygon(view.add(options.toItem()));
    }

    public Circle addCircle(CircleOptions options) {
        return new Circle(view.add(options.toItem()));
    }

    public void moveCamera(CameraUpdate update) {
        update.move.apply(view);
    }

    public void animateCamera(CameraUpdate update) {
        // Jumps to the new camera at once, as moveCamera does; the SDK animates the move.
        update.move.apply(view);
    }

    public void animateCamera(CameraUpdate update, long durationMs, CancelableCallback callback) {
        // The duration is ignored and onFinish is called right after the jump, and onCancel never
        // comes; the SDK animates for the given time and calls onFinish at the end.
        update.move.apply(view);
        if (callback != null) callback.onFinish();
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(new LatLng(view.latitude(), view.longitude()), view.zoom(), 0, 0);
    }

    public float getMaxZoomLevel() {
        return view.maxZoom();
    }

    public float getMinZoomLevel() {
        return view.minZoom();
    }

    public Projection getProjection() {
        return new Projection(view);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void clear() {
        view.clear();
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

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setLocationSource(LocationSource source) {
        locationSource = source;
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        myLocationStyle = style;
    }

    /**
     * Does nothing here; in the SDK the type changes how the location is shown.
     */
    public void setMyLocationType(int type) {
    }

    /**
     * Ignored here; the SDK turns the location marker by this angle.
     */
    public void setMyLocationRotateAngle(float angle) {
    }

    /** With a location source set, enabling activates it; each fix it reports is drawn as a dot. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == myLocationEnabled) return;
        myLocationEnabled = enabled;
        if (locationSource == null) return;
        if (enabled) {
            locationSource.activate(new LocationSource.OnLocationChangedListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (myLocationEnabled) {
                        view.setMyLocation(location.getLatitude(), location.getLongitude(), location.getAccuracy(),
                                myLocationStyle == null || myLocationStyle.getMyLocationIcon() == null ? null
                                        : myLocationStyle.getMyLocationIcon().icon);
                    }
                }
            });
        } else {
            locationSource.deactivate();
            view.clearMyLocation();
        }
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /**
     * Ignored, so no renderer is ever called; the SDK draws it into the map's GL frame.
     */
    public void setCustomRenderer(CustomRenderer renderer) {
    }

    public void setOnCameraChangeListener(OnCameraChangeListener l) {
        cameraListener = l;
    }

    /**
     * This listener and the long-click, touch and drag listeners below are dropped and never
     * called, unlike in the SDK.
     */
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener l) {
    }

    public void setOnMapClickListener(OnMapClickListener l) {
        clickListener = l;
    }

    public void setOnMapLoadedListener(OnMapLoadedListener l) {
        loadedListener = l;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener l) {
    }

    public void setOnMapTouchListener(OnMapTouchListener l) {
    }

    public void setOnMarkerClickListener(OnMarkerClickListener l) {
        markerClickListener = l;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener l) {
    }

    @Override
    public View infoWindowFor(MapSurface.Item item) {
        View v = null;
        if (infoWindowAdapter != null) {
            v = infoWindowAdapter.getInfoWindow((Marker) item.owner);
            if (v == null) v = infoWindowAdapter.getInfoContents((Marker) item.owner);
        }
        return v != null ? v : view.titleWindow(item);
    }

    @Override
    public void infoWindowClosed(MapSurface.Item item, View v) {
    }

    @Override
    public void onCameraChanged() {
        // Each change reports onCameraChange and then onCameraChangeFinish once each; the SDK
        // reports changes while a move runs and finishes at its end.
        if (cameraListener != null) {
            cameraListener.onCameraChange(getCameraPosition());
            cameraListener.onCameraChangeFinish(getCameraPosition());
        }
    }

    @Override
    public void onMapClick(double lat, double lng) {
        if (clickListener != null) clickListener.onMapClick(new LatLng(lat, lng));
    }

    @Override
    public boolean onMarkerClick(MapSurface.Item item) {
        Marker m = (Marker) item.owner;
        if (markerClickListener != null && markerClickListener.onMarkerClick(m)) return true;
        view.showInfoWindow(item);
        return true;
    }

    @Override
    public void onMapLoaded() {
        if (loadedListener != null) loadedListener.onMapLoaded();
    }
}
