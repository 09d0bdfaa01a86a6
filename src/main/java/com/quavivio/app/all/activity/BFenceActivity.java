/*
 * Lets the user view and edit a geofence on a Baidu map, either as a circle centred on the map
 * view or as a polygon built by tapping points. onCreate puts a MapView into the inherited
 * container, and initMap registers this activity for click, load, status-change and marker-drag
 * events; onMapLoaded then draws any existing fence through showFence. In polygon mode each tap
 * adds a draggable marker to markers, and redrawDrawnShape rebuilds a line or filled polygon from
 * their positions. saveFence turns either the map centre and radius or the polygon vertices into a
 * text string for submitFence. Each finished map move stores lastTarget and recomputes
 * radiusPixels, and the lifecycle methods pass pause, resume and destroy on to the MapView.
 */
package com.quavivio.app.all.activity;

import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Polygon;
import com.baidu.mapapi.map.PolygonOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.utils.DistanceUtil;
import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.R;
import com.quavivio.app.framework.util.StringUtils;

import java.util.ArrayList;

public class BFenceActivity extends SetFenceParentActivity implements BaiduMap.OnMapClickListener,
        BaiduMap.OnMapLoadedCallback, BaiduMap.OnMapStatusChangeListener, BaiduMap.OnMarkerDragListener {

    private BaiduMap baiduMap;
    private BitmapDescriptor markerIcon;
    private Polygon shapePolygon;
    private CircleOptions circleOptions;
    /**
     * Draggable vertex markers in tap order; their positions define the polygon being drawn, and
     * clearDrawing replaces the list instead of emptying it.
     */
    private ArrayList<Marker> markers = new ArrayList<Marker>();
    private Polyline drawnPolyline;
    private Polygon drawnPolygon;
    private PolygonOptions drawnPolygonOptions;

    private MapView mapView;
    private PolygonOptions shapePolygonOptions;
    /**
     * Map centre after the last finished move; null until the first status change, and then
     * updateRadiusPixels(false) does nothing.
     */
    private LatLng lastTarget = null;
    private PolylineOptions polylineOptions;
    private MarkerOptions centerMarkerOptions;
	private MarkerOptions shapeMarkerOptions;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view is inserted at index 0 so it sits beneath the other children of mapContainer.
        mapView = new com.baidu.mapapi.map.MapView(this);
        mapContainer.addView(mapView, 0);
        baiduMap = mapView.getMap();
        // For this fixed account name the map cannot zoom past level 13.
        if (AllOnlineApp.sAccount.equals("体验用户")) {
            baiduMap.setMaxAndMinZoomLevel(13, 3);
        }
        initMap();
    }

    @Override
    protected void showFence() {
        super.showFence();

        // A missing fence or one without an id is treated as new: the map centres on the device
        // and zooms to fit the default radius.
        if (fence == null || TextUtils.isEmpty(fence.id)) {
            LatLng center = new LatLng(device.state.lat, device.state.lng);
            baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(center));
            zoomToRadius(center, radius);
        } else {
            if (fence.shapeType == 1) {
                LatLng center = new LatLng(fence.lat, fence.lng);
                Stroke stroke = new Stroke(3, 0xFF5670BB);
                circleOptions = new CircleOptions().center(center).radius(fence.radius).fillColor(0x665670BB).stroke(stroke);
                baiduMap.addOverlay(circleOptions);

				MarkerOptions option = null;
				BitmapDescriptor centerMarkerIcon = BitmapDescriptorFactory.fromResource(R.drawable.pin);
		        option = new MarkerOptions().position(center).icon(centerMarkerIcon).zIndex(9).draggable(false);
		        shapeMarkerOptions = option;
		        baiduMap.addOverlay(option);

		        zoomToRadius(center, radius);
            } else if (fence.shapeType == 2) {
                // shapeParam for a polygon is "lng,lat;lng,lat;..." as written by saveFence, so
                // index 1 is latitude and index 0 longitude. For example
                // "116.4,39.9;116.5,39.9;116.5,40.0;" yields three points, because split drops the
                // trailing empty entry.
                ArrayList<LatLng> ss = new ArrayList<LatLng>();
                String[] sss = fence.shapeParam.split(";");
                for (int i = 0; i < sss.length; i++) {
                    String[] latLng = sss[i].split(",");
                    ss.add(new LatLng(Double.valueOf(latLng[1]), Double.valueOf(latLng[0])));
                }
                Stroke stroke = new Stroke(3, 0xFF5670BB);
                shapePolygonOptions = new PolygonOptions().points(ss).fillColor(0x665670BB).stroke(stroke);

                // The overlay handle is kept so removeShapePolygon can take the fence off the map,
                // and the options are kept so addShapePolygon can redraw it.
                shapePolygon = (Polygon) baiduMap.addOverlay(shapePolygonOptions);

                zoomToPoints(ss);
            }
        }

    }

    @SuppressWarnings("deprecation")
    private void initMap() {
        UiSettings uiSettings = baiduMap.getUiSettings();
        uiSettings.setOverlookingGesturesEnabled(false);//取消俯视功能
        uiSettings.setRotateGesturesEnabled(false);//取消旋转手势
        uiSettings.setCompassEnabled(false);//不显示指南针图标
        baiduMap.setOnMapClickListener(this);
        baiduMap.setOnMapLoadedCallback(this);
        baiduMap.setOnMapStatusChangeListener(this);
        baiduMap.setOnMarkerDragListener(this);

        mapView.showScaleControl(true);
        mapView.showZoomControls(false);

        // Icon for the vertex markers added in onMapClick; it is recycled in onDestroy.
        markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.icon_marka);

		// initMap reads device.state, so the device must already be set when onCreate runs.
		LatLng center = new LatLng(device.state.lat, device.state.lng);
		MarkerOptions option = null;
		BitmapDescriptor centerMarkerIcon = BitmapDescriptorFactory.fromResource(R.drawable.fence_location_marker);
        option = new MarkerOptions().position(center).icon(centerMarkerIcon).zIndex(9).draggable(false);
        centerMarkerOptions = option;
        baiduMap.addOverlay(option);
    }

    /**
     * Builds a bounding box of rad metres around center by turning metres into degrees along each
     * axis, then animates the map to fit it. With rad 1000 and about 111,000 m per degree of
     * latitude, deltaLat is about 0.009°.
     */
    private void zoomToRadius(LatLng center, int rad) {
        // The sample point steps one degree the other way near the pole or the date line, so it
        // stays a valid coordinate.
        double oneDegreLat = DistanceUtil.getDistance(center, new LatLng(center.latitude < 89 ? center.latitude + 1 : center.latitude - 1, center.longitude));
        double oneDegreLatLon = DistanceUtil.getDistance(center, new LatLng(center.latitude, center.longitude < 179 ? center.longitude + 1 : center.longitude - 1));
        double deltaLat = rad / oneDegreLat;
        double deltaLon = rad / oneDegreLatLon;
        // A radius spanning more than the globe leaves the map unchanged.
        if (deltaLat > 180 || deltaLon > 360) return;
        double tempRight = center.latitude + deltaLat;
        double tempLeft = center.longitude + deltaLon;
        // Values past the pole or date line are folded back into range: a latitude of 90.5 becomes
        // 89.5.
        double right = tempRight > 90 ? 180 - tempRight : tempRight;
        double left = tempLeft > 180 ? 360 - tempLeft : tempLeft;
        tempRight = center.latitude - deltaLat;
        tempLeft = center.longitude - deltaLon;
        double bottom = tempRight < -90 ? -180 - tempRight : tempRight;
        double top = tempLeft < -180 ? -360 - tempLeft : tempLeft;
        LatLng northeast = new LatLng(right, left);
        LatLng southwest = new LatLng(bottom, top);
        LatLngBounds llb = new LatLngBounds.Builder().include(northeast).include(southwest).build();
        baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngBounds(llb));
    }

    @Override
    protected void updateRadiusPixels(boolean fromDevice) {
        LatLng center = null;
        if (fromDevice) {
            center = (device != null && device.state != null) ? new LatLng(device.state.lat, device.state.lng) : null;
        } else {
            center = lastTarget;
        }

        // The centre can be null when the device has no state or no map move has finished yet, and
        // radiusPixels then keeps its old value.
        if (center != null) {
            mapWidth = mapView.getWidth();
            mapHeight = mapView.getHeight();

            // metres per degree of longitude at the center and at the equator
            double dpixel100 = DistanceUtil.getDistance(center,
                    new LatLng(center.latitude, center.longitude < 0 ? center.longitude + 1 : center.longitude - 1));
            // metersToEquatorPixels measures in equatorial metres, so the radius is scaled by the
            // ratio of a longitude degree at the equator to one at the centre. At about 60°
            // latitude a degree is half as long, so 500 m becomes about 1000 equatorial metres.
            double dpixel1 = DistanceUtil.getDistance(new LatLng(0, 0), new LatLng(0, 1));
            // calculate radiusPixel
            radiusPixels = baiduMap.getProjection().metersToEquatorPixels((float) (dpixel1 * radius / dpixel100));
            super.updateRadiusPixels(fromDevice);
        }
    }

    @Override
    protected void saveFence() {
        super.saveFence();
        if (circleMode) {
            // In circle mode the fence centre is whatever point the map is centred on, not the
            // device position.
            LatLng center = baiduMap.getMapStatus().target;
            // Circle format is "lat,lng,radius", while polygon format below puts longitude first.
            String func = center.latitude + "," + center.longitude + "," + radius;
            submitFence(func, 1);
            newFence.shapeType = 1;
            newFence.shapeParam = func;
            newFence.lat = center.latitude;
            newFence.lng = center.longitude;
            newFence.radius = radius;
        } else {
            // Fewer than three vertices means no polygon was drawn, so saving is cancelled and a
            // hint is shown.
            if (drawnPolygon == null || drawnPolygon.getPoints().size() < 3) {
                cancelSave();
                Toast.makeText(BFenceActivity.this, R.string.set_fence_tip, Toast.LENGTH_SHORT).show();
                return;
            }
            String func = "";
            for (LatLng p : drawnPolygon.getPoints()) {
                // Each vertex gets a trailing semicolon; the parser in showFence accepts this
                // because split drops trailing empty strings.
                func += p.longitude + "," + p.latitude + ";";
            }
            submitFence(func, 2);
            newFence.shapeType = 2;
            newFence.shapeParam = func;
        }
    }

    private void removeShapePolygon() {
        if (shapePolygon != null) {
            shapePolygon.remove();
        }
        // Only the overlay is dropped; shapePolygonOptions stays so addShapePolygon can restore
        // the saved fence later.
        shapePolygon = null;
    }

    private void addShapePolygon() {
        // Only one copy is added, and nothing is added if no saved polygon was ever loaded.
        if (shapePolygon == null && shapePolygonOptions != null) {
            shapePolygon = (Polygon) baiduMap.addOverlay(shapePolygonOptions);
        }
    }

    private void clearDrawing() {
        if (drawnPolygon != null) {
            drawnPolygon.remove();
        }
        if (drawnPolyline != null) {
            drawnPolyline.remove();
        }
        for (Marker m : markers) {
            if (m != null) {
                m.remove();
            }
        }
        drawnPolygon = null;
        drawnPolyline = null;
        markers = new ArrayList<Marker>();
    }

    private void updateZoomButtons() {
        float zoom = baiduMap.getMapStatus().zoom;
        // Each zoom button is enabled only while the current zoom can still move that way, so a
        // button is greyed out at the limits.
        if (zoom < baiduMap.getMaxZoomLevel()) {
            zoomInButton.setEnabled(true);
        } else {
            zoomInButton.setEnabled(false);
        }

        if (zoom > baiduMap.getMinZoomLevel()) {
            zoomOutButton.setEnabled(true);
        } else {
            zoomOutButton.setEnabled(false);
        }
    }

    @Override
    protected void onDestroy() {
        if (markerIcon != null) {
            // The icon and overlays are freed before mapView.onDestroy, while the map still
            // exists.
            markerIcon.recycle();
        }
        if(baiduMap!=null){
        	baiduMap.clear();
        }
        if(mapView != null){
        	mapView.onDestroy();
        }
        
        
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	if (mapView != null) {
    		mapView.onResume();
    	}
    }

    public void zoomToPoints(ArrayList<LatLng> _points) {
        // One point or none gives no area to fit, so the camera stays where it is.
        if (_points == null || _points.size() <= 1) {
            return;
        }
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng ll : _points) {
            builder.include(ll);
        }
        LatLngBounds llb = builder.build();
        baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngBounds(llb));
    }

    @Override
    public void onMapClick(LatLng p) {
        // Taps add vertices only in polygon mode; in circle mode the fence follows the map centre
        // instead.
        if (circleMode) {
            return;
        }
        MarkerOptions option = null;
        option = new MarkerOptions().position(p).icon(markerIcon).zIndex(9).draggable(true);
        Marker m = (Marker) baiduMap.addOverlay(option);
        markers.add(m);
        // The shape is rebuilt after every tap so the outline always matches the markers.
        redrawDrawnShape();
    }

    private void redrawDrawnShape() {
        // Old overlays are removed first so each redraw leaves a single line or polygon on the
        // map.
        if (drawnPolygon != null) {
            drawnPolygon.remove();
        }
        if (drawnPolyline != null) {
            drawnPolyline.remove();
        }
        ArrayList<LatLng> points = new ArrayList<LatLng>();
        for (Marker m : markers) {
            points.add(m.getPosition());
        }
        // Two points give a line and three or more a filled polygon; a single marker gets no
        // shape.
        if (points.size() == 2) {
            polylineOptions = new PolylineOptions().width(3).color(0xFF5670BB).points(points);
            drawnPolyline = (Polyline) baiduMap.addOverlay(polylineOptions);
        }
        if (points.size() >= 3) {
            Stroke stroke = new Stroke(3, 0xFF5670BB);
            drawnPolygonOptions = new PolygonOptions().points(points).fillColor(0x665670BB).stroke(stroke);
            drawnPolygon = (Polygon) baiduMap.addOverlay(drawnPolygonOptions);
        }
    }

    @Override
    public boolean onMapPoiClick(MapPoi arg0) {
        return false;
    }

    /**
     * Places the scale control above the panel and draws the existing fence.
     * */
    @Override
    public void onMapLoaded() {
        // The scale control is placed 60 pixels above the panel and 100 pixels in from the right
        // edge of the screen.
        int top = findViewById(R.id.rl_panel).getTop() - 60;
        int left = StringUtils.getScreenSize(BFenceActivity.this).x - 100;
        mapView.setScaleControlPosition(new Point(left, top));
        // The fence is drawn only once the map has loaded, so the zoom and projection calls in
        // showFence act on a laid-out map.
        if (fence != null) {
            showFence();
        }

    }

    @Override
    public void onMapStatusChange(MapStatus status) {

    }

    @Override
    public void onMapStatusChangeFinish(MapStatus status) {
        // A lastZoom of -1 marks that no move has finished yet, so the buttons are set up on the
        // first event.
        if (lastZoom == -1 || lastZoom != status.zoom) {
            // zoom is changed
            updateZoomButtons();
            lastZoom = status.zoom;
        }
        lastTarget = status.target;
        // The radius in pixels depends on both zoom and latitude, so it is recomputed after every
        // finished move, not only zoom changes.
        updateRadiusPixels(false);
    }

    @Override
    public void onMapStatusChangeStart(MapStatus arg0) {
    }

    @Override
    public void onMapStatusChangeStart(MapStatus arg0, int arg1) {
    }

    @Override
    public void onMarkerDrag(Marker arg0) {

    }

    @Override
    public void onMarkerDragEnd(Marker m) {
        // Dragging moves a marker in place, so rebuilding from the markers list picks up its new
        // position.
        redrawDrawnShape();
    }

    @Override
    public void onMarkerDragStart(Marker arg0) {

    }

    @Override
    protected void switchToCircle() {
        // The guard stops repeated switches from wiping the drawing again or recomputing the
        // radius when already in circle mode.
        if (!circleMode) {
            super.switchToCircle();
            removeShapePolygon();
            clearDrawing();
            // Here the radius is measured from the device position, because lastTarget may be
            // stale.
            updateRadiusPixels(true);
            // circleMode is set after updateRadiusPixels and the cleanup, so those steps still run
            // while it is false.
            circleMode = true;
        }
    }

    @Override
    protected void switchToPolygon() {
        if (circleMode) {
            super.switchToPolygon();
            // Switching back shows the saved polygon again but not the vertices drawn before;
            // clearDrawing removed them.
            addShapePolygon();
            LatLng center = new LatLng(device.state.lat, device.state.lng);
            baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(center));
        }
    }

    @Override
    protected void fitRadius(boolean mY) {
        LatLng center = null;
        // When mY is true the fit uses the device position, otherwise the current map centre.
        if (mY) {
            center = (device != null && device.state != null) ? new LatLng(device.state.lat, device.state.lng) : null;
        } else {
            center = baiduMap.getMapStatus().target;
        }
        if (center != null) {
            zoomToRadius(center, radius);
        }
    }

    @Override
    protected void moveTo(double lat, double lng) {
        // Unlike the zoom methods, this jumps straight to the point without animation.
        baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(lat, lng)));
    }

    @Override
    protected void zoomIn() {
        baiduMap.animateMapStatus(MapStatusUpdateFactory.zoomIn());
    }

    @Override
    protected void zoomOut() {
        baiduMap.animateMapStatus(MapStatusUpdateFactory.zoomOut());
    }

    @Override
    protected void clearFence() {
        // Both the saved polygon and any drawn vertices are removed, and the map re-centres on the
        // device without changing zoom.
        removeShapePolygon();
        clearDrawing();
        LatLng center = new LatLng(device.state.lat, device.state.lng);
        baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(center));
    }

}
