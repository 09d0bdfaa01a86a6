/*
 * Runs a map screen where the user edits a device's geofence, either as a circle around the camera
 * centre or as a polygon of draggable vertex markers placed by tapping the map. onCreate builds
 * the map view and calls initMap, which registers this activity for map events; once the map has
 * loaded, onMapLoaded draws any saved fence through loadExistingFence. The ordered markers list
 * holds the polygon vertices, and each marker's snippet stores its index for drag handling.
 * markerHistory holds snapshots for undo and decides whether the confirm button is enabled.
 * submitShape serializes the circle or polygon into the fence being saved.
 */
package com.quavivio.app.all.ui.advance;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.quavivio.app.all.R;
import com.quavivio.app.all.manager.DeviceIconManager;

import java.util.ArrayList;
import java.util.List;

public class AMapFenceActivity extends SetFenceParentActivity
		implements AMap.OnCameraChangeListener, AMap.OnMapClickListener, AMap.OnMarkerClickListener,
		AMap.OnMarkerDragListener, AMap.OnMapLoadedListener, AMap.OnMapTouchListener {

	private MapView mapView; // 地图frame
	private AMap aMap;
	private UiSettings uiSettings;
	private Marker deviceMarker;
	private Polyline twoPointLine;
	private PolygonOptions polygonOptions; // 设置中使用的Polygon options
	private Polygon shadowPolygon; // 检查状态使用的Polygon
	/**
	 * Polygon vertices in drawing order, which is also the order they are saved in; a marker's
	 * snippet equals its index because every path that adds a marker sets the snippet from
	 * markers.size() first.
	 */
	private ArrayList<Marker> markers = new ArrayList<Marker>();
	private Polygon fillPolygon; // 设置中使用的Polygon
	private Polyline prevDragLine; // marker拖动时移动线的左边
	private Polyline nextDragLine; // marker拖动时移动线的右边
	/**
	 * The index of the dragged marker and of its two ring neighbours, set in onMarkerDragStart and
	 * read on every onMarkerDrag.
	 */
	private String snippetIndex = "";
	private int prevIndex = -1;
	private int nextIndex = -1;
	private LatLng centerLatLng;
	/**
	 * One snapshot of markers per tap or loaded fence; startDrawingFence pushes an empty list as a
	 * boundary, which undoLastPoint skips over.
	 */
	private List<List<Marker>> markerHistory = new ArrayList<List<Marker>>();
	private Circle radiusCircle = null;
	private boolean hasPendingReset = false;

	/**
	 * Screen position of the last ACTION_DOWN, used in onTouch to tell a drag from a tap.
	 */
	float touchDownX;
	float touchDownY;

	@Override
	public void onMapLoaded() {
		// Loading waits for this callback because the camera moves and projection maths used
		// during loading need a loaded map.
		loadExistingFence();
	}

	/**
	 * aMap may already be set by onCreate, so it is fetched only when null; the zoom limits are
	 * copied into fields this class reads but does not declare.
	 */
	protected void initMap() {
		if (aMap == null) {
			aMap = mapView.getMap();
			uiSettings = aMap.getUiSettings();
		}
		maxZoomLevel = aMap.getMaxZoomLevel();
		minZoomLevel = aMap.getMinZoomLevel();
		aMap.setOnMapLoadedListener(this);
		aMap.setOnCameraChangeListener(this);
		aMap.setOnMarkerDragListener(this);
		aMap.setOnMarkerClickListener(this);
		aMap.setOnMapClickListener(this);
		aMap.setOnMapTouchListener(this);
		aMap.getUiSettings().setCompassEnabled(false);
		aMap.getUiSettings().setRotateGesturesEnabled(false);
		aMap.getUiSettings().setZoomControlsEnabled(false);
		// getInfoWindow returns a view for every marker, so getInfoContents is never used for the
		// window body.
		aMap.setInfoWindowAdapter(new AMap.InfoWindowAdapter() {
			@Override
			public View getInfoWindow(Marker marker) {
				return getInfoWindowView();
			}

			@Override
			public View getInfoContents(Marker marker) {
				return null;
			}
		});
		new LatLng(device.getLat(), device.getLng());
	}

	/**
	 * Plain rectangle test against the visible region: with a south-west corner of (30, 120), a
	 * north-east corner of (31, 121) and the device at (30.5, 121.2), the longitude is past the
	 * right edge, so the result is false.
	 */
	protected boolean isDeviceInView() {
		if (device == null)
			return false;
		LatLng pos = new LatLng(device.getLat(), device.getLng());
		com.amap.api.maps.model.LatLngBounds bounds = aMap.getProjection()
				.getVisibleRegion().latLngBounds;
		double left = bounds.southwest.longitude;
		double top = bounds.northeast.latitude;
		double right = bounds.northeast.longitude;
		double bottom = bounds.southwest.latitude;
		if(pos.longitude < left || pos.longitude > right || pos.latitude > top || pos.latitude < bottom ){
			return false;
		}
		return true;
	}

	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
		// A zoomLevel of -1 means no zoom has been recorded yet; pans at the same zoom skip the
		// recomputation, because the on-screen size of a radius in metres depends only on zoom.
		if (zoomLevel == -1 || zoomLevel != cameraPosition.zoom) {
			updateRadiusPixels(false);
			zoomLevel = cameraPosition.zoom;
		}
	}

	@Override
	public void onCameraChangeFinish(CameraPosition cameraPosition) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Later code reads device without null checks, so the screen closes before any map is
		// built.
		if(device == null) {
			finish();
			return;
		}

		// The MapView is added at index 0 of mapContainer, so it sits beneath the container's
		// other children.
		mapView = new MapView(this);
		mapView.onCreate(savedInstanceState);
		mapContainer.addView(mapView, 0);
		aMap = mapView.getMap();

		initMap();
	}

	@Override
	protected void onDestroy() {
		if (aMap != null) {
			aMap.clear();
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
	public void onMapClick(LatLng point) {
		// In circle mode the fence comes from the camera centre, so taps add no vertices.
		if (isCircleMode)
			return;
		tipView.setVisibility(View.GONE);
		undoView.setVisibility(View.VISIBLE);
		clearView.setVisibility(View.VISIBLE);
		BitmapDescriptor bitmap = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(),
				R.drawable.icon_marka));

		final Marker m = aMap.addMarker(
				new MarkerOptions().position(point).icon(bitmap).perspective(true).draggable(true));
		// With three markers already placed, the new marker gets the snippet "3".
		m.setSnippet(String.valueOf(markers.size())); // 表示顺序，该顺序默认是绘制的顺序
		markers.add(m);
		redrawFenceShape();
		hasPendingReset = false;
		// The list is never empty right after an add, so every tap records a snapshot.
		if (!markers.isEmpty()) {
			markerHistory.add(new ArrayList<Marker>(markers));
		}
		updateButtonState();
	}

	/**
	 * The shape is rebuilt from scratch on each call: two markers give a single line, three or
	 * more give a translucent polygon, and a lone marker is shown by itself.
	 */
	private void redrawFenceShape() {
		if (fillPolygon != null)
			fillPolygon.remove();
		if (twoPointLine != null)
			twoPointLine.remove();

		if (markers.size() == 2) {
			twoPointLine = aMap.addPolyline(new PolylineOptions()
					.add(markers.get(0).getPosition(), markers.get(1).getPosition())
					.width(3).color(Color.argb(255, 52, 136, 79)));
		} else if (markers.size() >= 3) {
			fillPolygon = aMap.addPolygon(new PolygonOptions().addAll(markerPositions(markers))
					.fillColor(Color.argb(16, 0, 0, 0))
					.strokeColor(Color.argb(255, 52, 136, 79)).strokeWidth(3));
		}
	}

	private void clearShadowPolygon() {
		if (shadowPolygon != null)
			shadowPolygon.remove();
		shadowPolygon = null;
	}

	private void clearMarkersAndPolygon() {
		if (markers != null) {
			for (Marker m : markers) {
				m.remove();
			}
			markers.clear();
		}
		if (fillPolygon != null)
			fillPolygon.remove();
	}

	@Override
	public void onTouch(MotionEvent motionEvent) {
		// Ending a touch posts message 11 with arg1 1002; the pending one is removed first, so at
		// most one is queued.
		switch (motionEvent.getAction()) {
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				handler.removeMessages(11);
				Message message = new Message();
				message.what = 11;
				message.arg1 = 1002;
				handler.sendMessage(message);
				break;
			}
			case MotionEvent.ACTION_DOWN: {
				isTouchDown = true;
				touchDownX = motionEvent.getX();
				touchDownY = motionEvent.getY();
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				float dx = Math.abs(motionEvent.getX() - touchDownX);
				float dy = Math.abs(motionEvent.getY() - touchDownY);
				if (!isTouchDown)
					break;
				// Moving more than 20 pixels on either axis counts as a drag; a two-finger drag
				// also turns off follow mode, and isTouchDown is cleared so the message is posted
				// once per gesture.
				if (dx > 20F || dy > 20F) {
					if (motionEvent.getPointerCount() == 2) {
						isFollowMode = false;
					}

					Log.w("wct", "手指按下 ， 设置为非跟随");

					handler.removeMessages(11);
					Message message = new Message();
					message.what = 11;
					message.arg1 = 1002;
					handler.sendMessage(message);
					isTouchDown = false;
				}
				break;
			}
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		return false;
	}

	@Override
	public void onMarkerDrag(Marker marker) {
		// The dashed neighbour lines exist only when drag start saw three or more markers, so the
		// same guard protects them here.
		if (markers.size() >= 3) {
			ArrayList<LatLng> prevLatlngs = new ArrayList<LatLng>();
			prevLatlngs.add(marker.getPosition());
			prevLatlngs.add(markers.get(prevIndex).getPosition());

			ArrayList<LatLng> nextLatlngs = new ArrayList<LatLng>();
			nextLatlngs.add(marker.getPosition());
			nextLatlngs.add(markers.get(nextIndex).getPosition());

			prevDragLine.setPoints(prevLatlngs); // 移动marker是动态修改更新线的坐标
			nextDragLine.setPoints(nextLatlngs);
		}
	}

	@Override
	public void onMarkerDragEnd(Marker marker) {
		// After a drag, the temporary dashed lines go away and the polygon takes the markers' new
		// positions.
		if (markers.size() >= 3) {
			prevDragLine.remove();
			nextDragLine.remove();

			if (markers.size() >= 3) {
				fillPolygon.setPoints(markerPositions(markers));
			}
		}

	}

	@Override
	public void onMarkerDragStart(Marker marker) {
		// Neighbours wrap around the ring: with 5 markers, snippet "0" gives prev 4 and next 1,
		// "4" gives prev 3 and next 0, and "2" gives prev 1 and next 3.
		if (markers.size() >= 3) {
			snippetIndex = marker.getSnippet();
			if (snippetIndex.equals("0")) {
				prevIndex = markers.size() - 1;
				nextIndex = 1;
			} else if (snippetIndex.equals(String.valueOf(markers.size() - 1))) {
				prevIndex = markers.size() - 2;
				nextIndex = 0;
			} else {
				prevIndex = Integer.valueOf(snippetIndex) - 1;
				nextIndex = Integer.valueOf(snippetIndex) + 1;
			}

//	设置拖动的时候有一条动态定位线
			prevDragLine = aMap.addPolyline(new PolylineOptions()
					.add(marker.getPosition(), markers.get(prevIndex).getPosition())
					.width(3).setDottedLine(true).geodesic(true)
					.color(Color.argb(255, 52, 136, 79)));

			nextDragLine = aMap.addPolyline(new PolylineOptions()
					.add(marker.getPosition(), markers.get(nextIndex).getPosition())
					.width(3).setDottedLine(true).geodesic(true)
					.color(Color.argb(255, 52, 136, 79)));
		}

	}

	private ArrayList<LatLng> markerPositions(ArrayList<Marker> ms) {
		ArrayList<LatLng> positions = new ArrayList<LatLng>();
		for (Marker m : ms) {
			positions.add(m.getPosition());
		}
		return positions;
	}

	/**
	 * The icon arrives through a callback; the first result creates a fixed, centre-anchored
	 * marker, and later results update that marker's icon, rotation and position; results that are
	 * not a BitmapDescriptor are ignored.
	 */
	private void updateDeviceMarker() {
		if (device == null)
			return;
		DeviceIconManager.getInstance().loadDeviceIcon(
				device,
				new DeviceIconManager.IconCallback() {
					@Override
					public void onResult(Object result) {
						if (result instanceof BitmapDescriptor) {
							BitmapDescriptor descriptor = (BitmapDescriptor) result;
							deviceIconView.setImageBitmap(descriptor.getBitmap());
							BitmapDescriptor bitmap = BitmapDescriptorFactory.fromBitmap(descriptor.getBitmap());
							if(deviceMarker == null) {
								// The course is negated for the marker's rotation angle.
								MarkerOptions options = new MarkerOptions().position(new LatLng(device.getLat(), device.getLng())).rotateAngle(device.getCourse() * -1)
										.icon(bitmap).draggable(false).anchor(0.5f, 0.5f);
								deviceMarker = aMap.addMarker(options);
							}
							else{
								deviceMarker.setIcon(bitmap);
								deviceMarker.setRotateAngle(device.getCourse() * -1);
								deviceMarker.setPosition(new LatLng(device.getLat(), device.getLng()));
							}
						}
					}
				});
	}

	/**
	 * Projects the centre and a point radiusMeters due east of it to screen coordinates, then
	 * measures the pixel distance between them.
	 */
	private int radiusToPixels(LatLng center, double radiusMeters) {
		android.graphics.Point centerPoint = aMap.getProjection().toScreenLocation(center);
		android.graphics.Point edgePoint = aMap.getProjection()
				.toScreenLocation(offsetLatLngByMeters(center, radiusMeters));
		return distanceBetween(centerPoint, edgePoint);
	}

	/**
	 * The radius is turned into an arc angle, then divided by cos(latitude) because meridians
	 * converge: 1000 m is about 0.008993 degrees of longitude at the equator and about 0.017986
	 * degrees at latitude 60.
	 */
	private static LatLng offsetLatLngByMeters(LatLng center, double radiusMeters) {
		double earthRadius = 6371009D;
		double deltaLng = Math.toDegrees(radiusMeters / earthRadius)
				/ Math.cos(Math.toRadians(center.latitude));
		return new LatLng(center.latitude, center.longitude + deltaLng);
	}

	/**
	 * Fits the camera to points one radius east and west of the centre with 50 px padding, so the
	 * whole circle diameter spans the view width.
	 */
	private void moveCameraToRadius(LatLng center, int radiusMeters) {
		double earthRadius = 6371009D;
		double deltaLng = Math.toDegrees((double) radiusMeters / earthRadius)
				/ Math.cos(Math.toRadians(center.latitude));
		com.amap.api.maps.model.LatLngBounds.Builder builder = new com.amap.api.maps.model.LatLngBounds.Builder();
		builder.include(new LatLng(center.latitude, center.longitude + deltaLng));
		builder.include(new LatLng(center.latitude, center.longitude - deltaLng));
		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), 50);
		aMap.moveCamera(cameraUpdate);
	}

	@Override
	protected void undoLastPoint() {
		// Taps A, B, C leave the history [[A], [A,B], [A,B,C]]; undo drops the last snapshot and
		// rebuilds [A,B].
		if(markerHistory.isEmpty()) {
			return;
		}
		// With a single snapshot, only a one-marker snapshot (the first tap) can be undone; a
		// single snapshot of a loaded multi-point fence is left alone.
		if(markerHistory.size() == 1) {
			List<Marker> undoData = markerHistory.get(0);
			if(undoData.size() == 1) {
				clearMarkersAndPolygon();
				markerHistory.remove(undoData);
			} else {
				return;
			}
		} else {
			clearMarkersAndPolygon();
			markerHistory.remove(markerHistory.size() - 1);
			// An empty snapshot marks the start of a new drawing, so it is skipped and the one
			// before it is restored; if nothing is left, the map stays empty.
			List<Marker> undoData = markerHistory.get(markerHistory.size() - 1);
			if(undoData.isEmpty()) {
				markerHistory.remove(markerHistory.size() - 1);
				if(markerHistory.isEmpty()) {
					return;
				} else {
					undoData = markerHistory.get(markerHistory.size() - 1);
				}
			}
			// New markers are made from the positions of the snapshot's markers and numbered again
			// from 0, which keeps the snippet-equals-index rule.
			for (Marker m : undoData) {
				final BitmapDescriptor descriptor = BitmapDescriptorFactory
						.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_marka));
				final Marker marker = aMap.addMarker(
						new MarkerOptions().position(m.getPosition()).icon(descriptor).perspective(true).draggable(true));
				marker.setSnippet(String.valueOf(markers.size()));
				markers.add(marker);
			}
			redrawFenceShape();
		}
	}

	@Override
	protected void resetMapToDevice() {
		// Vertices and the fill are removed, the shadow polygon is shown and the circle hidden,
		// then the camera animates to the device at the current zoom.
		super.resetMapToDevice();
		if (markers != null && markers.size() > 0) {
			for (Marker m : markers) {
				m.remove();
			}
		}
		if (fillPolygon != null)
			fillPolygon.remove();
		if (shadowPolygon != null) {
			shadowPolygon.setVisible(true);
		}
		if (radiusCircle != null)
			radiusCircle.setVisible(false);
		markers.clear();
		addShadowPolygon();
		LatLng target = new LatLng(device.getLat(), device.getLng());
		aMap.animateCamera(
				com.amap.api.maps.CameraUpdateFactory.newLatLngZoom(target, zoomLevel));
	}

	@Override
	protected void startDrawingFence() {
		// The empty snapshot lets undo bring back the vertices that are about to be wiped.
		if (!markers.isEmpty()) {
			markerHistory.add(new ArrayList<Marker>());
		}
		hasPendingReset = true;
		clearShadowPolygon();
		if (markers != null && markers.size() > 0) {
			for (Marker m : markers) {
				m.remove();
			}
		}
		if (fillPolygon != null)
			fillPolygon.remove();
		markers.clear();
		centerLatLng = new LatLng(device.getLat(), device.getLng());
		aMap.moveCamera(
				com.amap.api.maps.CameraUpdateFactory.newLatLngZoom(centerLatLng, zoomLevel));
	}

	@Override
	protected void zoomIn() {
		float zoom = aMap.getCameraPosition().zoom;
		aMap.animateCamera(
				com.amap.api.maps.CameraUpdateFactory.zoomTo(zoom + 1.0f));
	}

	@Override
	protected void zoomOut() {
		float zoom = aMap.getCameraPosition().zoom;
		aMap.animateCamera(
				com.amap.api.maps.CameraUpdateFactory.zoomTo(zoom - 1.0f));
	}

	@Override
	protected void centerCamera(boolean centerOnDevice) {
		LatLng target = null;
		if(centerOnDevice) {
			if(device != null) {
				target = new LatLng(device.getLat(), device.getLng());
			}
		} else {
			target = aMap.getCameraPosition().target;
		}
		if (target != null) {
			moveCameraToRadius(target, fenceRadius);
		}
	}

	@Override
	protected void moveToLocation(double lat, double lng) {
		updateDeviceMarker();
		LatLng target = new LatLng(lat, lng);
		aMap.animateCamera(
				com.amap.api.maps.CameraUpdateFactory.changeLatLng(target));
	}

	@Override
	protected void updateButtonState() {
		if(isCircleMode) {
			confirmButton.setTag(1);
			confirmButton.setBackgroundResource(R.drawable.history_button_bg);
			return;
		}
		if(markerHistory.size() <= 1) {
			confirmButton.setTag(-1);
			confirmButton.setBackgroundResource(R.drawable.history_button_bg_grey);
		} else {
			if(markers.size() >= 3) {
				confirmButton.setTag(1);
				confirmButton.setBackgroundResource(R.drawable.history_button_bg);
			} else {
				confirmButton.setTag(-1);
				confirmButton.setBackgroundResource(R.drawable.history_button_bg_grey);
			}
		}
	}

	@Override
	protected void clearAllShapes() {
		// Does nothing in circle mode; otherwise the vertices, fill, shadow polygon and undo
		// history are all dropped and the camera returns to the device.
		if(isCircleMode) {
			return;
		}
		super.clearAllShapes();
		if (markers != null && markers.size() > 0) {
			for (Marker m : markers) {
				m.remove();
			}
		}
		if (fillPolygon != null)
			fillPolygon.remove();
		clearShadowPolygon();
		if (shadowPolygon != null) {
			shadowPolygon.setVisible(false);
		}
		if (radiusCircle != null)
			radiusCircle.setVisible(true);
		markers.clear();
		markerHistory.clear();
		centerLatLng = new LatLng(device.getLat(), device.getLng());
		aMap.moveCamera(
				com.amap.api.maps.CameraUpdateFactory.newLatLngZoom(centerLatLng, zoomLevel));
	}

	@Override
	protected void updateRadiusPixels(boolean centerOnDevice) {
		LatLng latLng;
		if (centerOnDevice) {
			if (device != null) {
				latLng = new LatLng(device.getLat(), device.getLng());
			} else {
				latLng = aMap.getCameraPosition().target;
			}
		} else {
			latLng = aMap.getCameraPosition().target;
		}
		// The seek bar sets the radius in 100 m steps starting at 200 m: progress 0 gives 200 m
		// and progress 8 gives 1000 m.
		int radius = (radiusSeekBar.getProgress() + 2) * 100;
		mapWidth = mapView.getMeasuredWidth();
		mapHeight = mapView.getMeasuredHeight();
		// Map size and pixel radius are stored before the parent call, which reads the same
		// fields.
		radiusPixels = radiusToPixels(latLng, radius);
		super.updateRadiusPixels(centerOnDevice);
	}

	private void addShadowPolygon() {
		// The shadow polygon is added only once, and only when options exist for it.
		if (shadowPolygon == null && polygonOptions != null) {
			shadowPolygon = aMap.addPolygon(polygonOptions);
		}
	}

	@Override
	protected void loadExistingFence() {
		super.loadExistingFence();
		// Without a saved fence the map is centred on the device and fitted to the default radius;
		// if the fence coordinates equal the device's, message 11 with arg1 1001 and arg2 1
		// replaces any pending 11 or 12.
		if (fence == null || TextUtils.isEmpty(fence.getId())) {
			centerLatLng = new LatLng(device.getLat(), device.getLng());
			aMap.moveCamera(
					com.amap.api.maps.CameraUpdateFactory.newLatLngZoom(centerLatLng, zoomLevel));
			moveCameraToRadius(centerLatLng, fenceRadius);
			if (device != null && fence != null && device.getLat() == fence.getLat()
					&& device.getLng() == fence.getLng()) {
				handler.removeMessages(11);
				handler.removeMessages(12);
				Message msg = new Message();
				msg.what = 11;
				msg.arg1 = 1001;
				msg.arg2 = 1;
				handler.sendMessage(msg);
			}
		} else {
			// Shape type 1 is a circle; the seek bar inverts the radius formula with integer
			// division, so 800 m gives progress 6, while 850 m also gives 6 (shown as 800 m) even
			// though fenceRadius keeps 850.
			if (fence.getShape_type() == 1) {
				centerLatLng = new LatLng(fence.getLat(), fence.getLng());
				aMap.moveCamera(
						com.amap.api.maps.CameraUpdateFactory.newLatLngZoom(centerLatLng, 14f));
				if (fence.getRadius() > 0) {
					fenceRadius = fence.getRadius();
					radiusSeekBar.setProgress(fence.getRadius() / 100 - 2);
				}
				moveCameraToRadius(centerLatLng, fenceRadius);
				if (device != null && device.getLat() == fence.getLat()
						&& device.getLng() == fence.getLng()) {
					handler.removeMessages(11);
					handler.removeMessages(12);
					Message msg = new Message();
					msg.what = 11;
					msg.arg1 = 1001;
					msg.arg2 = 1;
					handler.sendMessage(msg);
				}
			} else if (fence.getShape_type() == 2) {
				final ArrayList<com.amap.api.maps.model.LatLng> points = new ArrayList<com.amap.api.maps.model.LatLng>();
				// shape_param holds "lng,lat;" pairs
				String[] currentShapes = fence.getShape_param().split(";");
				for (int j = 0; j < currentShapes.length; j++) {
					String[] currentShape = currentShapes[j].split(",");
					com.amap.api.maps.model.LatLng latLng = new com.amap.api.maps.model.LatLng(
							Double.valueOf(currentShape[1]), Double.valueOf(currentShape[0]));
					points.add(latLng);
					BitmapDescriptor bitmap = BitmapDescriptorFactory
							.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_marka));
					final Marker marker = aMap.addMarker(
							new MarkerOptions().position(latLng).icon(bitmap).perspective(true).draggable(true));
					marker.setSnippet(String.valueOf(markers.size()));
					markers.add(marker);
				}
				if (!markers.isEmpty()) {
					markerHistory.add(new ArrayList<Marker>(markers));
				}
				redrawFenceShape();
				// The camera is fitted to the loaded vertices with 50 px padding, replacing any
				// earlier camera position.
				fitBoundsToPoints(points);
			}
		}
		updateDeviceMarker();
	}

	private void fitBoundsToPoints(ArrayList<LatLng> points) {
		LatLngBounds.Builder builder = LatLngBounds.builder();
		for(LatLng point:points) {
			builder.include(point);
		}
		LatLngBounds bounds = builder.build();
		aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
	}

	@Override
	protected void submitShape() {
		super.submitShape();
		// The circle is saved as "lat,lng,radius" from the camera centre; for example, a centre of
		// 31.2, 121.5 with radius 500 gives "31.2,121.5,500".
		if (isCircleMode) {
			LatLng center = aMap.getCameraPosition().target;
			String rs = center.latitude + "," + center.longitude + "," + fenceRadius;
			saveFenceShape(rs, 1);
			newFence.setShape_type(1);
			newFence.setShape_param(rs);
			newFence.setLat(center.latitude);
			newFence.setLng(center.longitude);
			newFence.setRadius(fenceRadius);
		} else {
			// The polygon is saved in the opposite coordinate order, as "lng,lat;" pairs with a
			// trailing ';', which is the format loadExistingFence parses; fewer than three
			// vertices shows a tip instead of saving.
			if (markers.size() >= 3) {
				String rs = "";
				for (Marker m : markers) {
					String pointValue = m.getPosition().longitude + ","
							+ m.getPosition().latitude + ";";
					rs += pointValue;
				}
				saveFenceShape(rs, 2);
				newFence.setShape_type(2);
				newFence.setShape_param(rs);
			} else {
				dismissProgressDialog();
				showToast(getString(R.string.set_fence_tip));
			}
		}
	}

}
