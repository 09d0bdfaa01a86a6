/*
 * Lets the user view and edit a device's geofence on an AMap map. The fence is either a circle
 * centred on the camera target, with its radius from the parent's seek bar, or a polygon built by
 * tapping corners. onCreate adds the MapView and runs setupMap, which registers listeners and
 * places a fixed device marker; onMapLoaded then calls showFence to draw any saved fence or centre
 * on the device. Tapped corners live in markers, each tagged with its index in the snippet, and
 * the drag callbacks use those indices to draw dashed guides to its neighbours. saveFence
 * serialises whichever shape is active and hands it to the parent's submitFence.
 */
package com.quavivio.app.all.activity;

import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.quavivio.app.all.R;
import com.quavivio.app.all.map.amap.CircleRadiusHelper;

import java.util.ArrayList;

public class AMapFenceActivity extends SetFenceParentActivity implements
		AMap.OnMapLoadedListener, AMap.OnCameraChangeListener, AMap.OnMarkerDragListener,
		AMap.OnMapClickListener, AMap.OnMarkerClickListener {

	private MapView mapView;
	private AMap map;
	private LatLng center;
	private UiSettings uiSettings;

	/**
	 * Polygon corners in tap order; this order defines the drawn edges and the saved shapeParam.
	 */
	private ArrayList<Marker> markers = new ArrayList<Marker>();
	/**
	 * Straight line shown while exactly two corners exist; the third corner replaces it with
	 * markerPolygon.
	 */
	private Polyline firstEdge;
	/**
	 * Dashed guides from a dragged corner to its two neighbours.
	 */
	private Polyline dragLineA, dragLineB;
	/**
	 * Snippet of the dragged marker, which is its index in markers as a string.
	 */
	private String dragSnippet = "";
	private Polygon markerPolygon;
	/**
	 * Indices of the dragged corner's neighbours, wrapping at both ends; -1 until a drag starts.
	 */
	private int prevIndex = -1;
	private int nextIndex = -1;
	/**
	 * Polygon of a saved fence loaded by showFence, separate from markerPolygon, which is drawn
	 * from markers.
	 */
	private Polygon fencePolygon;
	private CircleRadiusHelper circleHelper = null;

	private void clearFencePolygon() {
		if (fencePolygon != null) {
			fencePolygon.remove();
		}
		fencePolygon = null;
	}

	/**
	 * Options of the saved polygon, kept so showFencePolygon can redraw it after
	 * clearFencePolygon.
	 */
	private PolygonOptions polygonOptions;

	/**
	 * Adds the saved polygon only when none is on the map, so repeated calls don't stack copies.
	 */
	private void showFencePolygon() {
		if (fencePolygon == null && polygonOptions != null) {
			fencePolygon = map.addPolygon(polygonOptions);
		}
	}

	/**
	 * A fence counts as saved only when it has a non-empty id. The seek bar position is the
	 * inverse of the formula in updateRadiusPixels: radius 500 gives progress 500/100 - 2 = 3, and
	 * (3 + 2) * 100 gives 500 back. Without a saved fence the camera centres on the device at zoom
	 * 15 and fits the current radius.
	 */
	@Override
	protected void showFence() {
		super.showFence();
		if (fence != null
				&& !TextUtils.isEmpty(fence.id)) {
			if (fence.shapeType == 1) {
				circleHelper = new CircleRadiusHelper(map, new LatLng(
						fence.lat, fence.lng), fence.radius);
				center = new LatLng(fence.lat, fence.lng);
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 14));
				if (fence.radius > 0) {
					radius = fence.radius;
					radiusSeekBar.setProgress(fence.radius / 100 - 2);
				}
				fitCameraToCircle(center, radius);
			} else if (fence.shapeType == 2) {
				// Pairs are read longitude first, the layout saveFence writes; String.split drops
				// the empty piece after the final ';'.
				ArrayList<LatLng> latlngs = new ArrayList<LatLng>();
				String[] mPoints = fence.shapeParam.split(";");
				for (int i = 0; i < mPoints.length; i++) {
					String[] ps = mPoints[i].split(",");
					LatLng mLatlng = new LatLng(
							Double.valueOf(ps[1]).doubleValue(),
							Double.valueOf(ps[0]).doubleValue());
					latlngs.add(mLatlng);
				}

				fitCameraToPoints(latlngs);
				polygonOptions = new PolygonOptions().addAll(latlngs)
						.fillColor(0x665670BB).strokeColor(0xFF5670BB)
						.strokeWidth(3);
				fencePolygon = map.addPolygon(polygonOptions);

			}
		} else {
			center = new LatLng(device.state.lat, device.state.lng);
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 15));
			fitCameraToCircle(center, radius);
		}

	}

	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mapView = new MapView(AMapFenceActivity.this);
		mapView.onCreate(savedInstanceState);
		mapContainer.addView(mapView, 0);
		map = mapView.getMap();

		setupMap();
	}

	/**
	 * The UiSettings step runs only when map is still null here; when onCreate has already fetched
	 * the map, only the later steps run. The stored min and max zoom let onCameraChange enable or
	 * disable the zoom buttons.
	 */
	protected void setupMap() {
		if (map == null) {
			map = mapView.getMap();
			uiSettings = map.getUiSettings();
			uiSettings.setZoomControlsEnabled(false);
		}
		maxZoom = map.getMaxZoomLevel();
		minZoom = map.getMinZoomLevel();
		map.setOnMapLoadedListener(this);
		map.setOnCameraChangeListener(this);
		map.setOnMarkerDragListener(this);
		map.setOnMarkerClickListener(this);
		map.setOnMapClickListener(this);
		map.getUiSettings().setCompassEnabled(false);
		map.getUiSettings().setRotateGesturesEnabled(false);
		// Every marker, including the device marker, gets its popup view from createInfoWindow.
		map.setInfoWindowAdapter(new AMap.InfoWindowAdapter() {

			@Override
			public View getInfoWindow(Marker marker) {
				return createInfoWindow();

			}

			@Override
			public View getInfoContents(Marker marker) {
				return null;
			}
		});

		// The device marker is not draggable and is not added to markers, so it never becomes part
		// of the saved polygon.
		LatLng carLocation = new LatLng(device.state.lat, device.state.lng);
		BitmapDescriptor icon = BitmapDescriptorFactory
				.fromBitmap(BitmapFactory.decodeResource(getResources(),
						R.drawable.fence_location_marker));
		map.addMarker(new MarkerOptions().position(carLocation).icon(icon)
				.perspective(true).draggable(false));
	}

	@Override
	public void onMapLoaded() {
		showFence();

	}

	/**
	 * Only an east point and a west point at the metersToDegrees offset enter the bounds, so the
	 * fit sizes the view to the circle's width. moveCamera jumps there with 50 px padding instead
	 * of animating.
	 */
	private void fitCameraToCircle(LatLng center, int radius) {
		double lng = CircleRadiusHelper.metersToDegrees(center, radius);
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		builder.include(new LatLng(center.latitude, center.longitude + lng));
		builder.include(new LatLng(center.latitude, center.longitude - lng));
		LatLngBounds bounds = builder.build();
		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds,
				50);
		map.moveCamera(cameraUpdate);
	}

	/**
	 * Gives the screen-pixel length of the radius at the current zoom, measured from the centre to
	 * a point that many metres due east.
	 */
	private int measureRadiusPx(LatLng center, double radius) {
		Point p1 = map.getProjection().toScreenLocation(center);
		Point p2 = map.getProjection().toScreenLocation(offsetLatLng(center, radius));
		return pixelDistance(p1, p2);
	}

	/**
	 * In the car case the device position is used only when device and its state are non-null;
	 * otherwise the camera target is used. The radius comes from the seek bar, so progress 0 gives
	 * 200 m and progress 8 gives 1000 m. The map size and radiusPixels are set before the parent's
	 * version runs.
	 */
	@Override
	protected void updateRadiusPixels(boolean targetToCar) {
		LatLng center = targetToCar
				? device != null && device.state != null ? new LatLng(device.state.lat,
						device.state.lng) : map.getCameraPosition().target
				: map.getCameraPosition().target;
		int radius = (radiusSeekBar.getProgress() + 2) * 100;
		mapWidth = mapView.getMeasuredWidth();
		mapHeight = mapView.getMeasuredHeight();
		radiusPixels = measureRadiusPx(center, radius);
		super.updateRadiusPixels(targetToCar);
	}

	/**
	 * The arc angle eastMeters / 6371009 in degrees is divided by cos(latitude), since meridians
	 * converge. At latitude 60, 1000 m gives 0.008993° / 0.5 ≈ 0.01799° of longitude, and latitude
	 * stays unchanged.
	 */
	private static LatLng offsetLatLng(LatLng origin, double eastMeters) {
		double longitudeDeltaMeters = eastMeters;
		// 6371009 m: mean Earth radius
		double deltaLng = Math.toDegrees(longitudeDeltaMeters
				/ 6.371009E06)
				/ Math.cos(Math.toRadians(origin.latitude));
		return new LatLng(origin.latitude, origin.longitude + deltaLng);
	}

	/**
	 * Circle parameters are "lat,lng,radius" taken from the camera target, while polygon
	 * parameters are "lng,lat;" per corner in tap order, ending with ';'. With fewer than three
	 * corners nothing is submitted: cancelSave runs and a tip toast appears. newFence is filled in
	 * after submitFence is called.
	 */
	@Override
	protected void saveFence() {
		super.saveFence();
		if (circleMode) {
			LatLng center = map.getCameraPosition().target;
			String param = center.latitude + "," + center.longitude + ","
					+ radius;
			submitFence(param, 1);
			newFence.shapeType = 1;
			newFence.shapeParam = param;
			newFence.lat = center.latitude;
			newFence.lng = center.longitude;
			newFence.radius = radius;
		} else {
			if (markers.size() >= 3) {
				String param = "";
				for (Marker m : markers) {
					param += m.getPosition().longitude + ","
							+ m.getPosition().latitude + ";";
				}
				submitFence(param, 2);
				newFence.shapeType = 2;
				newFence.shapeParam = param;
			} else {
				cancelSave();
				Toast.makeText(AMapFenceActivity.this,
						R.string.set_fence_tip, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Updates only on the first call, when lastZoom is -1, or when the zoom has changed, so pans
	 * at the same zoom are skipped. Zoom out is disabled at minZoom and zoom in at maxZoom.
	 */
	@Override
	public void onCameraChange(CameraPosition position) {
		if (lastZoom == -1 || lastZoom != position.zoom) {
			updateRadiusPixels(false);
			float zoom = position.zoom;
			if (zoom > minZoom) {
				zoomOutButton.setEnabled(true);
			} else {
				zoomOutButton.setEnabled(false);
			}
			if (zoom < maxZoom) {
				zoomInButton.setEnabled(true);
			} else {
				zoomInButton.setEnabled(false);
			}
			lastZoom = position.zoom;
		}
	}

	@Override
	protected void onDestroy() {
		if (map != null) {
			map.clear();
		}
		if (markers != null) {
			markers.clear();
		}
		if (mapView != null) {
			mapView.onDestroy();

		}
		super.onDestroy();
	}

	@Override
	public void onCameraChangeFinish(CameraPosition position) {
	}

	/**
	 * Keeps both dashed guides on the moving corner, using the neighbour indices chosen in
	 * onMarkerDragStart.
	 */
	@Override
	public void onMarkerDrag(Marker marker) {
		if (markers.size() >= 3) {
			ArrayList<LatLng> pl = new ArrayList<LatLng>();
			pl.add(marker.getPosition());
			pl.add(markers.get(prevIndex).getPosition());
			ArrayList<LatLng> pl2 = new ArrayList<LatLng>();
			pl2.add(marker.getPosition());
			pl2.add(markers.get(nextIndex).getPosition());

			dragLineA.setPoints(pl);
			dragLineB.setPoints(pl2);
		}
	}

	/**
	 * The guides are removed and the polygon is rebuilt from every marker's position, which
	 * includes the corner's new place.
	 */
	@Override
	public void onMarkerDragEnd(Marker marker) {
		if (markers.size() >= 3) {
			dragLineA.remove();
			dragLineB.remove();
			if (markers.size() >= 3) {
				markerPolygon.setPoints(getMarkerPositions(markers));
			}
		}
	}

	/**
	 * Neighbours wrap around the ring: with four corners, snippet "0" gives prev 3 and next 1, "3"
	 * gives prev 2 and next 0, and "2" gives prev 1 and next 3. Nothing is set up when there are
	 * fewer than three corners.
	 */
	@Override
	public void onMarkerDragStart(Marker marker) {
		if (markers.size() >= 3) {
			dragSnippet = marker.getSnippet();
			// 计算与当前Marker相邻两个Marker的索引
			if (dragSnippet.equals("0")) {
				prevIndex = markers.size() - 1;
				nextIndex = 1;
			} else if (dragSnippet.equals(String.valueOf(markers.size() - 1))) {
				prevIndex = markers.size() - 2;
				nextIndex = 0;
			} else {
				prevIndex = Integer.valueOf(dragSnippet) - 1;
				nextIndex = Integer.valueOf(dragSnippet) + 1;
			}
			dragLineA = map.addPolyline(new PolylineOptions()
					.add(marker.getPosition(), markers.get(prevIndex)
							.getPosition()).width(3).setDottedLine(true)
					.geodesic(true).color(0xFF5670BB));
			dragLineB = map.addPolyline(new PolylineOptions()
					.add(marker.getPosition(), markers.get(nextIndex)
							.getPosition()).width(3).setDottedLine(true)
					.geodesic(true).color(0xFF5670BB));
		}
	}

	/**
	 * In polygon mode each tap adds a draggable corner whose snippet is its index, so the fourth
	 * tap gets "3". Two corners show firstEdge, the third swaps it for markerPolygon, and later
	 * taps reset that polygon's points. Taps in circle mode are ignored.
	 */
	@Override
	public void onMapClick(LatLng latLng) {
		if (!circleMode) {
			BitmapDescriptor icon = BitmapDescriptorFactory
					.fromBitmap(BitmapFactory.decodeResource(getResources(),
							R.drawable.icon_marka));
			Marker marker = map.addMarker(new MarkerOptions().position(latLng)
					.icon(icon).perspective(true).draggable(true));
			marker.setSnippet(String.valueOf(markers.size()));
			markers.add(marker);
			if (markers.size() == 2) {
				firstEdge = map.addPolyline(new PolylineOptions()
						.add(markers.get(0).getPosition(),
								markers.get(1).getPosition()).width(3)
						.color(0xFF5670BB));
			} else if (markers.size() == 3) {
				if (firstEdge != null) {
					firstEdge.remove();
				}
				markerPolygon = map.addPolygon(new PolygonOptions()
						.addAll(getMarkerPositions(markers))
						.fillColor(0x665670BB).strokeColor(0xFF5670BB)
						.strokeWidth(3));
			} else if (markers.size() > 3) {
				markerPolygon.setPoints(getMarkerPositions(markers));
			}
		}
	}

	/** The line of the first two corners goes with the corners. */
	private void removeFirstEdge() {
		if (firstEdge != null) {
			firstEdge.remove();
			firstEdge = null;
		}
	}

	private ArrayList<LatLng> getMarkerPositions(ArrayList<Marker> markers) {
		ArrayList<LatLng> pl = new ArrayList<LatLng>();
		for (Marker m : markers) {
			pl.add(m.getPosition());
		}
		return pl;
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		return false;
	}

	/**
	 * Fits every point into the view at once with 50 px padding, without animation.
	 */
	private void fitCameraToPoints(ArrayList<LatLng> listLatLng) {
		LatLngBounds.Builder builder = LatLngBounds.builder();
		LatLngBounds bounds;
		for (LatLng latLng : listLatLng) {
			builder.include(latLng);
		}
		bounds = builder.build();
		map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
	}

	/**
	 * Does nothing when already in circle mode. Otherwise it removes the in-progress corners and
	 * lines and the saved polygon, empties markers, and recentres on the device at zoom 15.
	 */
	@Override
	protected void switchToCircle() {
		if (!circleMode) {
			super.switchToCircle();
			removeFirstEdge();
			if (markers != null && markers.size() > 0)
				for (Marker marker : markers) {
					marker.remove();
				}
			if (markerPolygon != null) {
				markerPolygon.remove();
			}
			clearFencePolygon();
			if (fencePolygon != null) {
				fencePolygon.setVisible(false);
			}
			if (circleHelper != null) {
				circleHelper.hide();
			}
			markers.clear();
			center = new LatLng(device.state.lat, device.state.lng);
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 15));
		}
	}

	/**
	 * Unlike switchToCircle, this runs in either mode. In-progress corners are discarded, the
	 * saved polygon is re-added if missing, and the camera animates to the device at zoom 15.
	 */
	@Override
	protected void switchToPolygon() {
		super.switchToPolygon();
		removeFirstEdge();
		if (markers != null && markers.size() > 0)
			for (Marker marker : markers) {
				marker.remove();
			}
		if (markerPolygon != null) {
			markerPolygon.remove();
		}
		if (fencePolygon != null) {
			fencePolygon.setVisible(true);
		}
		if (circleHelper != null) {
			circleHelper.show();
		}
		markers.clear();
		showFencePolygon();
		map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
				device.state.lat, device.state.lng), 15));
	}

	/**
	 * Fits around the device only when its state exists and around the camera target otherwise;
	 * with no device state the camera does not move.
	 */
	@Override
	protected void fitRadius(boolean targetToCar) {
		LatLng center = null;
		if (targetToCar) {
			if (device != null && device.state != null) {
				center = new LatLng(device.state.lat, device.state.lng);
			}
		} else {
			center = map.getCameraPosition().target;
		}
		if (center != null) {
			fitCameraToCircle(center, radius);
		}
	}

	/**
	 * changeLatLng pans while keeping the current zoom.
	 */
	@Override
	protected void moveTo(double lat, double lng) {
		map.animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(lat, lng)));
	}

	/**
	 * Steps one level up from the current camera zoom; onCameraChange then updates the buttons and
	 * the radius pixels.
	 */
	@Override
	protected void zoomIn() {
		float zoom = map.getCameraPosition().zoom;
		map.animateCamera(CameraUpdateFactory.zoomTo(zoom + 1));
	}

	@Override
	protected void zoomOut() {
		float zoom = map.getCameraPosition().zoom;
		map.animateCamera(CameraUpdateFactory.zoomTo(zoom - 1));
	}

	/**
	 * Removes the saved polygon and every in-progress corner and line, then recentres on the
	 * device at zoom 15. polygonOptions stays set, so showFencePolygon can still redraw the saved
	 * shape.
	 */
	@Override
	protected void clearFence() {
		clearFencePolygon();
		removeFirstEdge();
		if (markers != null && markers.size() > 0)
			for (Marker marker : markers) {
				marker.remove();
			}
		if (markerPolygon != null) {
			markerPolygon.remove();
		}
		markers.clear();
		center = new LatLng(device.state.lat, device.state.lng);
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 15));
	}

}
