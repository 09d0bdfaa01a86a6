// Stand-in for Google Maps (not usable here, see SupportMapFragment): the map controller.
package com.google.android.gms.maps;

import android.location.Location;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import standin.map.MapSurface;

public class GoogleMap implements MapSurface.Listener, MapSurface.InfoSource {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    private final MapSurface view;
    private final UiSettings uiSettings = new UiSettings();
    private int mapType = MAP_TYPE_NORMAL;
    private InfoWindowAdapter infoWindowAdapter;
    private OnCameraChangeListener cameraListener;
    private OnMapClickListener clickListener;
    private OnMarkerClickListener markerClickListener;
    private LocationSource locationSource;
    private boolean myLocationEnabled;

    GoogleMap(MapSurface view) {
        this.view = view;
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
        update.move.apply(view);
    }

    /**
     * The camera jumps at once and onFinish runs before this returns, whereas Google Maps animates
     * over the duration.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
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
        mapType = type;
        // Only satellite imagery is toggled, so terrain and none look like the normal map, unlike
        // Google Maps.
        view.setSatellite(type == MAP_TYPE_SATELLITE || type == MAP_TYPE_HYBRID);
    }

    public int getMapType() {
        return mapType;
    }

    public void setTrafficEnabled(boolean enabled) {
        view.setTraffic(enabled);
    }

    public boolean isTrafficEnabled() {
        return view.isTraffic();
    }

    public void setLocationSource(LocationSource source) {
        locationSource = source;
    }

    /** With a location source set, enabling activates it; each fix it reports is drawn as a dot. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == myLocationEnabled) return;
        myLocationEnabled = enabled;
        // Without a location source only the flag changes and no dot is drawn, whereas Google Maps
        // would then use its own provider.
        if (locationSource == null) return;
        if (enabled) {
            locationSource.activate(new LocationSource.OnLocationChangedListener() {
                @Override
                public void onLocationChanged(Location l) {
                    if (myLocationEnabled) view.setMyLocation(l.getLatitude(), l.getLongitude(), l.getAccuracy(), null);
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

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener l) {
        cameraListener = l;
    }

    /**
     * The listener is dropped, so info window clicks, long clicks and marker drags are never
     * reported, unlike Google Maps.
     */
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener l) {
    }

    public void setOnMapClickListener(OnMapClickListener l) {
        clickListener = l;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener l) {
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
            // Contents are returned here as the whole window, not framed in the default window as
            // Google Maps does.
            if (v == null) v = infoWindowAdapter.getInfoContents((Marker) item.owner);
        }
        return v != null ? v : view.titleWindow(item);
    }

    @Override
    public void infoWindowClosed(MapSurface.Item item, View v) {
    }

    @Override
    public void onCameraChanged() {
        if (cameraListener != null) cameraListener.onCameraChange(getCameraPosition());
    }

    @Override
    public void onMapClick(double lat, double lng) {
        view.hideInfoWindow();
        if (clickListener != null) clickListener.onMapClick(new LatLng(lat, lng));
    }

    @Override
    public boolean onMarkerClick(MapSurface.Item item) {
        Marker m = (Marker) item.owner;
        if (markerClickListener != null && markerClickListener.onMarkerClick(m)) return true;
        // The info window opens but the camera stays put, whereas Google Maps' default also
        // centres the marker.
        view.showInfoWindow(item);
        return true;
    }

    @Override
    public void onMapLoaded() {
    }
}
