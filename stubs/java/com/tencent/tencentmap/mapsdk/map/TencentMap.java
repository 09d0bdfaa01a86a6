// Stand-in for the Tencent raster map SDK (not served here): the map controller.
package com.tencent.tencentmap.mapsdk.map;

import android.view.View;

import com.tencent.mapsdk.raster.model.CameraPosition;
import com.tencent.mapsdk.raster.model.Circle;
import com.tencent.mapsdk.raster.model.CircleOptions;
import com.tencent.mapsdk.raster.model.LatLng;
import com.tencent.mapsdk.raster.model.Marker;
import com.tencent.mapsdk.raster.model.MarkerOptions;
import com.tencent.mapsdk.raster.model.Polygon;
import com.tencent.mapsdk.raster.model.PolygonOptions;
import com.tencent.mapsdk.raster.model.Polyline;
import com.tencent.mapsdk.raster.model.PolylineOptions;

import standin.map.CameraMove;
import standin.map.MapSurface;

public class TencentMap implements MapSurface.Listener, MapSurface.InfoSource {
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        void onInfoWindowDettached(Marker marker, View view);
    }

    public interface OnMapCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDraggedListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final MapView view;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMapCameraChangeListener cameraListener;
    private OnMapClickListener clickListener;
    private OnMapLoadedListener loadedListener;
    private OnMarkerClickListener markerClickListener;

    TencentMap(MapView view) {
        this.view = view;
        view.setListener(this);
        view.setInfoSource(this);
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(view.add(options.toItem(view.getContext())));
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

    /**
     * Jumps at once in this stub, just like moveCamera, unlike the Tencent SDK, which animates the
     * camera.
     */
    public void animateCamera(CameraUpdate update) {
        update.move.apply(view);
    }

    public void moveCamera(CameraUpdate update) {
        update.move.apply(view);
    }

    public void animateTo(LatLng p) {
        view.moveCamera(p.getLatitude(), p.getLongitude(), Float.NaN);
    }

    /**
     * The duration is ignored and onFinish runs at once in this stub, whereas the Tencent SDK
     * animates over durationMs and can end with onCancel.
     */
    public void animateTo(LatLng p, long durationMs, CancelableCallback callback) {
        animateTo(p);
        if (callback != null) callback.onFinish();
    }

    public void clearAllOverlays() {
        view.clear();
    }

    public LatLng getMapCenter() {
        return new LatLng(view.latitude(), view.longitude());
    }

    public void setCenter(LatLng p) {
        animateTo(p);
    }

    public int getZoomLevel() {
        return Math.round(view.zoom());
    }

    public void setZoom(int zoom) {
        CameraMove.zoomTo(zoom).apply(view);
    }

    public int getMaxZoomLevel() {
        return (int) view.maxZoom();
    }

    public int getMinZoomLevel() {
        return (int) view.minZoom();
    }

    public void zoomIn() {
        CameraMove.zoomBy(1).apply(view);
    }

    public void zoomOut() {
        CameraMove.zoomBy(-1).apply(view);
    }

    public void setSatelliteEnabled(boolean enabled) {
        view.setSatellite(enabled);
    }

    public boolean isSatelliteEnabled() {
        return view.isSatellite();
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

    public void setOnMapCameraChangeListener(OnMapCameraChangeListener l) {
        cameraListener = l;
    }

    public void setOnMapClickListener(OnMapClickListener l) {
        clickListener = l;
    }

    public void setOnMapLoadedListener(OnMapLoadedListener l) {
        loadedListener = l;
    }

    /**
     * The listener is dropped in this stub, so long presses are never reported.
     */
    public void setOnMapLongClickListener(OnMapLongClickListener l) {
    }

    public void setOnMarkerClickListener(OnMarkerClickListener l) {
        markerClickListener = l;
    }

    /**
     * The listener is dropped in this stub, so drag events never reach it, even for draggable
     * markers.
     */
    public void setOnMarkerDraggedListener(OnMarkerDraggedListener l) {
    }

    @Override
    public View infoWindowFor(MapSurface.Item item) {
        View v = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow((Marker) item.owner);
        return v != null ? v : view.titleWindow(item);
    }

    @Override
    public void infoWindowClosed(MapSurface.Item item, View v) {
        if (infoWindowAdapter != null) infoWindowAdapter.onInfoWindowDettached((Marker) item.owner, v);
    }

    CameraPosition cameraPosition() {
        return new CameraPosition(getMapCenter(), view.zoom());
    }

    @Override
    public void onCameraChanged() {
        if (cameraListener != null) {
            cameraListener.onCameraChange(cameraPosition());
            cameraListener.onCameraChangeFinish(cameraPosition());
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
