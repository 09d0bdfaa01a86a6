/*
 * Lets the user draw a device's geofence on a Tencent map, either as a circle centred on the map
 * centre or as a polygon built from tapped, draggable markers, and turns it into the parameter
 * strings passed to the parent's submit step. Once the map reports it has loaded, a saved fence is
 * drawn; otherwise the camera moves to the device's last location. Finished camera moves feed the
 * radius in pixels and the zoom-button state back to the parent. Saved-fence overlays and user
 * markers are kept in fields, so mode switches can remove them and re-add them from their stored
 * options.
 */
package com.quavivio.app.all.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.quavivio.app.all.R;
import com.tencent.mapsdk.raster.model.BitmapDescriptor;
import com.tencent.mapsdk.raster.model.BitmapDescriptorFactory;
import com.tencent.mapsdk.raster.model.CameraPosition;
import com.tencent.mapsdk.raster.model.Circle;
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

/** 圆形/多边形围栏设置页面（腾讯地图） */
public class TFenceActivity extends SetFenceParentActivity implements
		TencentMap.OnMapCameraChangeListener, TencentMap.OnMapClickListener,
		TencentMap.OnMapLoadedListener, TencentMap.OnMarkerClickListener,
		TencentMap.OnMarkerDraggedListener {
	private PolygonOptions markerPolygonOptions;
	private PolygonOptions fencePolygonOptions;
	private CircleOptions circleOptions;
	private MarkerOptions centerMarkerOptions;
	private MarkerOptions locationMarkerOptions;
	private Polygon fencePolygon;
	private Circle fenceCircle;
	private Marker centerMarker;
	private Polygon markerPolygon;
	private Polyline twoPointLine;
	private PolylineOptions lineOptions;
	private BitmapDescriptor clickMarkerIcon;
	/**
	 * Markers the user tapped in polygon mode, in tap order, which is also the vertex order of the
	 * drawn shape and of the saved parameter string.
	 */
	private ArrayList<Marker> markers = new ArrayList<Marker>();

	protected MapView mapView = null;
	protected TencentMap tencentMap = null;

	@Override
	protected void showFence() {
		super.showFence();

		// A fence without an id counts as unsaved, so the camera just goes to the device's last
		// reported position.
		if (fence != null && !TextUtils.isEmpty(fence.id)) {
			if (fence.shapeType == 1) {
				LatLng position = new LatLng(fence.lat, fence.lng);
				// 画圆
				circleOptions = new CircleOptions().center(position)
						.radius(fence.radius).fillColor(0x665670BB)
						.strokeWidth(3).strokeColor(0xFF5670BB).zIndex(9);
				// The options are kept in fields so restoreFenceCircle can redraw this same circle
				// after a switch back from polygon mode.
				fenceCircle = tencentMap.addCircle(circleOptions);
				// 中心点Marker
				BitmapDescriptor centerBitmap = BitmapDescriptorFactory
						.fromResource(R.drawable.pin);

				centerMarkerOptions = new MarkerOptions()
						.position(position)
						.icon(centerBitmap)
						.draggable(false)
						.anchor(0.5f, 0.5f);
				centerMarker = tencentMap.addMarker(centerMarkerOptions);

				// Frames the inherited radius field, not fence.radius.
				zoomToRadius(position, radius);
			} else if (fence.shapeType == 2) {
				ArrayList<LatLng> markersLatLngs = new ArrayList<LatLng>();
				String markersStr = fence.shapeParam;
				// shapeParam holds "lng,lat" pairs separated by ";", the format saveFence writes.
				// For example, "116.3,39.9;116.4,39.9;116.4,40.0;" gives three vertices, because
				// split drops the empty piece after the trailing ";". Latitude is the second
				// number, so index 1 is passed first.
				String[] markerArr = markersStr.split(";");
				for (int i = 0; i < markerArr.length; i++) {
					String marker = markerArr[i];
					String[] latlng = marker.split(",");
					markersLatLngs.add(new LatLng(Double.valueOf(latlng[1]),
							Double.valueOf(latlng[0])));
				}

				fencePolygonOptions = new PolygonOptions()
						.addAll(markersLatLngs)
						.fillColor(0x665670BB)
						.strokeWidth(3)
						.strokeColor(0xFF5670BB)
						.zIndex(9);
				fencePolygon = tencentMap.addPolygon(fencePolygonOptions);
				// zoomToPoints ignores lists of fewer than two points, so such a polygon is drawn
				// without moving the camera.
				zoomToPoints(markersLatLngs);
			}
		} else {
			LatLng position = new LatLng(device.state.lat, device.state.lng);
			tencentMap.animateTo(position);
			zoomToRadius(position, radius);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mapView = new MapView(this);
		// Index 0 puts the map below the container's other children, so views from the layout stay
		// drawn above it.
		mapContainer.addView(mapView, 0);

		tencentMap = mapView.getMap();

		// Must run after tencentMap is set, since it registers listeners on it and adds a marker.
		setupMap();
	}

	private void setupMap() {
		mapView.getUiSettings().setScaleControlsEnabled(true);
		mapView.getUiSettings().setLogoPosition(0);
		mapView.getUiSettings().setScaleViewPosition(1);

		tencentMap.setOnMapCameraChangeListener(this);
		tencentMap.setOnMapClickListener(this);
		tencentMap.setOnMapLoadedListener(this);
		tencentMap.setOnMarkerDraggedListener(this);
		tencentMap.setOnMarkerClickListener(this);

		clickMarkerIcon = BitmapDescriptorFactory
				.fromResource(R.drawable.icon_marka);

		LatLng position = new LatLng(device.state.lat, device.state.lng);

		BitmapDescriptor centerBitmap = BitmapDescriptorFactory
				.fromResource(R.drawable.fence_location_marker);

		locationMarkerOptions = new MarkerOptions().position(position)
				.icon(centerBitmap).draggable(false).anchor(0.5f, 0.5f);
		// The returned marker is not kept, so clearFence and the mode switches leave this
		// device-location pin in place; only clearAllOverlays in onDestroy removes it.
		tencentMap.addMarker(locationMarkerOptions);
	}

	private void zoomToRadius(LatLng position, int radius) {
		// 用1度经纬度对应的米数，把半径换算成经纬度偏移
		Projection projection = mapView.getProjection();
		// Probes a point one degree of latitude away, stepping toward the equator so the probe
		// stays within ±90. Despite their names, metersPerPixelY is metres per degree and
		// numbersOfPixelY is the radius as a degree offset. At about 111,000 m per degree, a 1000
		// m radius gives roughly 0.009°.
		LatLng tmpPointY = new LatLng(position.getLatitude() < 0 ? position
				.getLatitude() + 1 : position.getLatitude() - 1,
				position.getLongitude());
		double metersPerPixelY = projection.distanceBetween(position, tmpPointY);
		double numbersOfPixelY = radius / metersPerPixelY;

		// Same probe along longitude. Metres per degree of longitude shrink away from the equator,
		// so for the same radius this offset comes out wider than the latitude one.
		LatLng tmpPointX = new LatLng(position.getLatitude(),
				position.getLongitude() < 0 ? position.getLongitude() + 1
						: position.getLongitude() - 1);
		double metersPerPixelX = projection.distanceBetween(position, tmpPointX);
		double numbersOfPixelX = radius / metersPerPixelX;

		// An offset wider than the whole globe leaves the camera where it is.
		if (numbersOfPixelY > 180 || numbersOfPixelX > 360)
			return;

		double top = position.getLatitude() + numbersOfPixelY;
		double right = position.getLongitude() + numbersOfPixelX;
		// Edges past a pole or the ±180 meridian are folded back inside; for example, a top of 91
		// becomes 89.
		top = top > 90 ? 180 - top : top;
		right = right > 180 ? 360 - right : right;

		double bottom = position.getLatitude() - numbersOfPixelY;
		double left = position.getLongitude() - numbersOfPixelX;
		bottom = bottom < -90 ? -180 - bottom : bottom;
		left = left < -180 ? -360 - left : left;

		// Only these two corners go into the builder, so their pairing does not matter. The 50
		// passed to newLatLngBounds is the padding.
		LatLng topLeft = new LatLng(top, right);
		LatLng bottomRight = new LatLng(bottom, left);
		LatLngBounds latLngBounds = new LatLngBounds.Builder().include(topLeft)
				.include(bottomRight).build();
		tencentMap.animateCamera(CameraUpdateFactory.newLatLngBounds(
				latLngBounds, 50));
	}

	public void zoomToPoints(ArrayList<LatLng> points) {
		// Null, empty and single-point lists return without a camera move.
		if (points == null || points.size() <= 1) {
			return;
		}

		LatLngBounds.Builder latLngBounds = new LatLngBounds.Builder();
		for (LatLng position : points) {
			latLngBounds.include(position);
		}
		LatLngBounds bounds = latLngBounds.build();
		tencentMap.animateCamera(CameraUpdateFactory
				.newLatLngBounds(bounds, 50));
	}

	@Override
	protected void updateRadiusPixels(boolean isLocation) {
		LatLng position = null;

		// The centre is the device location when isLocation is true and the map centre otherwise.
		// Without a device state, the inherited fields stay untouched and the parent method is not
		// called.
		if (isLocation) {
			if (device != null && device.state != null) {
				position = new LatLng(device.state.lat, device.state.lng);
			}
		} else {
			position = tencentMap.getMapCenter();
		}

		if (position != null) {
			// Map size and radiusPixels, the radius converted to pixels at this latitude, are set
			// before super.updateRadiusPixels is called.
			mapWidth = mapView.getWidth();
			mapHeight = mapView.getHeight();
			Projection projection = mapView.getProjection();
			radiusPixels = projection.metersToPixels(
					position.getLatitude(), radius);
			super.updateRadiusPixels(isLocation);
		}
	}

	@Override
	protected void saveFence() {
		super.saveFence();
		if (circleMode) {
			// The saved circle centre is the current map centre, not the device location. Its
			// parameter is "lat,lng,radius", latitude first, unlike the polygon format.
			LatLng latLng = tencentMap.getMapCenter();
			String param = latLng.getLatitude() + "," + latLng.getLongitude()
					+ "," + radius;
			submitFence(param, 1);
			// newFence's fields are assigned after submitFence has been called with the same
			// values.
			newFence.shapeType = 1;
			newFence.shapeParam = param;
			newFence.lat = latLng.getLatitude();
			newFence.lng = latLng.getLongitude();
			newFence.radius = radius;
		} else {
			// Vertices come from the drawn marker polygon, which exists only once three or more
			// markers are placed. Each vertex becomes "lng,lat;", so a triangle yields three pairs
			// with a trailing ";", matching what showFence parses. With fewer points the save is
			// cancelled and a hint toast is shown.
			if (markerPolygon != null && markerPolygon.getPoints().size() >= 3) {
				String param = "";
				List<LatLng> latLngs = markerPolygon.getPoints();
				for (LatLng position : latLngs) {
					String latlngStr = position.getLongitude() + ","
							+ position.getLatitude() + ";";
					param += latlngStr;
				}
				submitFence(param, 2);
				newFence.shapeType = 2;
				newFence.shapeParam = param;
			} else {
				cancelSave();
				Toast.makeText(TFenceActivity.this, R.string.set_fence_tip,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void switchToCircle() {
		// Acts only on an actual mode change. Entering circle mode also removes the saved polygon
		// and every tapped marker.
		if (!circleMode) {
			super.switchToCircle();
			clearFencePolygon();
			clearMarkers();
			restoreFenceCircle();
			LatLng position = new LatLng(device.state.lat, device.state.lng);
			tencentMap.animateTo(position);
			// true measures the radius around the device position, which animateTo is moving the
			// camera to.
			updateRadiusPixels(true);
		}
	}

	@Override
	protected void switchToPolygon() {
		if (circleMode) {
			super.switchToPolygon();
			clearFenceCircle();
			// Only the saved polygon comes back; the user starts a new outline by tapping the map.
			restoreFencePolygon();
			LatLng position = new LatLng(device.state.lat, device.state.lng);
			tencentMap.animateTo(position);
		}
	}

	private void clearFencePolygon() {
		if (fencePolygon != null) {
			fencePolygon.remove();
		}
		// The field is nulled while its options field stays set, so restoreFencePolygon can re-add
		// the saved shape later.
		fencePolygon = null;
	}

	private void clearFenceCircle() {
		if (fenceCircle != null) {
			fenceCircle.remove();
		}
		if (centerMarker != null) {
			centerMarker.remove();
		}
		fenceCircle = null;
		centerMarker = null;
	}

	/** Re-adds the saved fence circle and its centre pin only if they are not already on the map. */
	private void restoreFenceCircle() {
		if (fenceCircle == null && circleOptions != null) {
			fenceCircle = tencentMap.addCircle(circleOptions);
			centerMarker = tencentMap.addMarker(centerMarkerOptions);
		}
	}

	private void restoreFencePolygon() {
		if (fencePolygon == null && fencePolygonOptions != null) {
			fencePolygon = tencentMap.addPolygon(fencePolygonOptions);
		}
	}

	private void clearMarkers() {
		if (markerPolygon != null) {
			markerPolygon.remove();
		}
		if (twoPointLine != null) {
			twoPointLine.remove();
		}
		for (Marker marker : markers) {
			if (marker != null) {
				marker.remove();
			}
		}
		markerPolygon = null;
		twoPointLine = null;
		// A fresh list replaces the old one instead of clearing it.
		markers = new ArrayList<Marker>();
	}

	private void updateZoomButtons(float zoom) {
		// Zoom-in is enabled below the SDK's maximum level, and zoom-out above its minimum.
		if (zoom < tencentMap.getMaxZoomLevel()) {
			zoomInButton.setEnabled(true);
		} else {
			zoomInButton.setEnabled(false);
		}

		if (zoom > tencentMap.getMinZoomLevel()) {
			zoomOutButton.setEnabled(true);
		} else {
			zoomOutButton.setEnabled(false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mapView != null)
			mapView.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mapView != null)
			mapView.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mapView != null)
			mapView.onPause();
	}

	@Override
	protected void onDestroy() {
		if (tencentMap != null)
			tencentMap.clearAllOverlays();
		if (mapView != null)
			mapView.onDestroy();
		super.onDestroy();
	}

	private void redrawMarkerShape() {
		if (markerPolygon != null) {
			markerPolygon.remove();
		}
		if (twoPointLine != null) {
			twoPointLine.remove();
		}

		// Rebuilt from each marker's current position in tap order. One marker draws nothing
		// extra, two draw a line, and three or more draw a filled polygon, which saveFence reads.
		ArrayList<LatLng> points = new ArrayList<LatLng>();
		for (Marker marker : markers) {
			LatLng latLng = marker.getPosition();
			points.add(latLng);
		}

		if (points.size() == 2) {
			lineOptions = new PolylineOptions().width(3).color(0xFF5670BB)
					.addAll(points).zIndex(9);
			twoPointLine = tencentMap.addPolyline(lineOptions);
		}

		if (points.size() >= 3) {
			markerPolygonOptions = new PolygonOptions().addAll(points)
					.fillColor(0x665670BB).strokeWidth(3)
					.strokeColor(0xFF5670BB).zIndex(9);
			markerPolygon = tencentMap.addPolygon(markerPolygonOptions);
		}
	}

	@Override
	public void onMapLoaded() {
		// showFence draws overlays and reads the map projection, so it is deferred to this
		// callback.
		if (fence != null) {
			showFence();
		}
	}

	@Override
	public void onMarkerDrag(Marker marker) {

	}

	@Override
	public void onMarkerDragEnd(Marker marker) {
		// The shape is redrawn only when a drag ends, so it lags behind the marker while dragging.
		redrawMarkerShape();
	}

	@Override
	public void onMarkerDragStart(Marker marker) {

	}

	@Override
	public void onCameraChange(CameraPosition position) {
	}

	@Override
	public void onCameraChangeFinish(CameraPosition position) {
		// A lastZoom of -1 means no zoom has been recorded yet; after that, the buttons are
		// refreshed only when the zoom level changes.
		if (lastZoom == -1
				|| (lastZoom != -1 && lastZoom != position.getZoom())) {
			updateZoomButtons(position.getZoom());
			lastZoom = position.getZoom();
		}
		// Every finished camera move recomputes the radius in pixels around the new map centre.
		updateRadiusPixels(false);
	}

	@Override
	public void onMapClick(LatLng position) {
		// Taps add vertices only in polygon mode.
		if (circleMode) {
			return;
		}

		MarkerOptions markerOptions = new MarkerOptions().position(position)
				.icon(clickMarkerIcon).draggable(true);
		Marker marker = tencentMap.addMarker(markerOptions);
		markers.add(marker);
		redrawMarkerShape();
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning true marks the click as handled by this listener.
		return true;
	}

	@Override
	protected void fitRadius(boolean isLocation) {
		LatLng position = null;
		// Picks the centre the same way updateRadiusPixels does; without a device state, nothing
		// happens.
		if (isLocation) {
			if (device != null && device.state != null) {
				position = new LatLng(device.state.lat, device.state.lng);
			}
		} else {
			position = tencentMap.getMapCenter();
		}

		if (position != null) {
			zoomToRadius(position, radius);
		}
	}

	@Override
	protected void moveTo(double lat, double lng) {
		LatLng position = new LatLng(lat, lng);
		tencentMap.animateTo(position);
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
	protected void clearFence() {
		clearFencePolygon();
		clearFenceCircle();
		clearMarkers();
		// After the saved fence and the user's shape are removed, the camera returns to the
		// device, whose state must be non-null here, as in showFence.
		LatLng position = new LatLng(device.state.lat, device.state.lng);
		tencentMap.animateTo(position);
	}
}
