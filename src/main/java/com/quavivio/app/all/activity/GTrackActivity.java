package com.quavivio.app.all.activity;

import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.View;

import com.quavivio.app.all.R;
import com.quavivio.app.all.bean.Device;
import com.quavivio.app.all.bean.DeviceState;
import com.quavivio.app.framework.util.AppCleaner;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

/**
 * Track screen following one device on Google Maps: draws its path, a start marker, the current
 * position and a line to the user's location.
 */
public class GTrackActivity extends TrackParentActivity implements com.google.android.gms.location.l, com.google.android.gms.maps.c.i,
		com.google.android.gms.maps.c.e, com.google.android.gms.maps.d, com.google.android.gms.maps.c.h, com.google.android.gms.maps.c.f,
		com.google.android.gms.maps.f {

	protected com.google.android.gms.maps.c map;
	private ArrayList<LatLng> trackPoints = new ArrayList<LatLng>();
	private PolylineOptions polylineOptions;
	private com.google.android.gms.maps.model.g currentMarker;
	private com.google.android.gms.maps.model.g startMarker;

	private Location lastLocation;
	private com.google.android.gms.maps.model.i polyline;
	private SupportMapFragment mapFragment;
	private com.google.android.gms.maps.d.a_2 listener;
	
	private static final LocationRequest locationRequest = LocationRequest.create().setInterval(1000L)
			.setFastestInterval(5000L).setSmallestDisplacement(20.0F)
			.setPriority(100);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		findViewById(R.id.layoutMapGoogle).setVisibility(View.VISIBLE);
		panoramaButton.setVisibility(View.GONE);

		// The map fragment is declared in the layout; the map arrives later through a(GoogleMap).
		mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.googleMapFragment);
		mapFragment.a(this);
		showDevice(device);

	}
	
	@Override
	public void a(com.google.android.gms.maps.c googleMap) {
		setupMap(googleMap);
	}

	private void startRefresh() {
	}

	protected void setupMap(com.google.android.gms.maps.c googleMap) {
		if (map == null) {
			map = googleMap;
		}

		// Registering as location source and enabling my-location makes the map push fixes into
		// a(Location).
		map.a((com.google.android.gms.maps.d) this);
		map.d(true);
		map.a((com.google.android.gms.maps.c.f) this);
		map.a(com.google.android.gms.maps.b.a(14.0f));

		map.n().c(false);// 设置缩放控件显示，开启为true，关闭为false
		map.n().a(false);// 禁用指南针功能

		map.a((com.google.android.gms.maps.c.i) this);
		map.a((com.google.android.gms.maps.c.e) this);
		map.a((com.google.android.gms.maps.c.h) this);

		// This map sets one more UI setting than the monitor map, g(true).
		map.n().g(true);

		zoomControl.setMap(map);
		
		map.a(new com.google.android.gms.maps.c.b() {
			@Override
			public View b(com.google.android.gms.maps.model.g arg0) {
				return null;
			}
			
			@Override
			public View a(com.google.android.gms.maps.model.g marker) {
				return poiPopupView;
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();
		startRefresh();
	}

	@Override
	public void onPause() {
		findIntervalIndex();
		super.onPause();
	}

	private void findIntervalIndex() {
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	private static boolean isInsideBounds(com.google.android.gms.maps.c googleMap, LatLng latLng) {
		// Compares against the visible region, so it needs the map laid out and the camera
		// settled.
		return googleMap.o().a().latLngBounds.contains(latLng);
	}

	@Override
	public void onDestroy() {
		if (trackPoints != null) {
			trackPoints.clear();
		}

		if (map != null) {
			map.f();
		}

		AppCleaner.release();
		super.onDestroy();
	}

	@Override
	public void a(Location location) {
		lastLocation = location;

		updateStatusViews();
	}

	@Override
	public boolean a(com.google.android.gms.maps.model.g marker) {
		return false;
	}

	@Override
	public void a(final com.google.android.gms.maps.d.a_2 listener) {
		this.listener = listener;
	}

	@Override
	public void k() {
		listener = null;
	}

	@Override
	public void b(com.google.android.gms.maps.model.g arg0) {
		// Passing null to the click handler is harmless because it ignores the marker and returns
		// false.
		a((com.google.android.gms.maps.model.g) null);
	}

	@Override
	public void a(LatLng latlng) {
	}

	@Override
	public void b(LatLng arg0) {
	}

	@Override
	protected void setSignalLayer(boolean showSignal) {
		map.a(showSignal);
	}

	@Override
	protected void setMapMode(int mode) {
		// Mode 0 gives map type 4 here, the reverse of the monitor screen's mapping.
		if (mode == 0) {
			map.a(4);
		} else {
			map.a(1);
		}
	}

	@Override
	protected void updateMapDevice(Device device) {

		if (this.device == null || this.device.state == null || map == null) {
			return;
		}

		if (map.b() != null) {
			if (map.b().zoom > 13) {

			}
		}

		showDevice(this.device);
		
		LatLng point = new LatLng(this.device.state.lat, this.device.state.lng);

		if (trackPoints == null) {
			trackPoints = new ArrayList<LatLng>();
		}
		trackPoints.add(point);

		if (polylineOptions == null) {
			polylineOptions = new PolylineOptions().width(8).color(Color.argb(255, 0, 255, 0)).geodesic(true);
		}

		// addAll appends to the same options each time, so every drawn polyline also contains all
		// earlier segments.
		polylineOptions.addAll(trackPoints);

		if (trackPoints != null && trackPoints.size() > 0) {
			map.a(polylineOptions);
			// keep only the last point so the next segment starts from it
			LatLng lastLatlng = trackPoints.get(trackPoints.size() - 1);
			trackPoints.clear();
			trackPoints.add(lastLatlng);
		}

		// Only in mode 0 is the camera panned, and only when the new point has left the visible
		// area.
		if (!isInsideBounds(map, point)) {
			if (mode == 0) {
				com.google.android.gms.maps.a_2 location = com.google.android.gms.maps.b.a(point);
				map.a(location);
			}

		}
	}
	
	@Override
	protected void updateStatusViews() {
		if (lastLocation != null && device != null) {
			LatLng currentLatlng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
			LatLng point = new LatLng(device.state.lat, device.state.lng);
			float[] results = new float[1];
			Location.distanceBetween(currentLatlng.latitude, currentLatlng.longitude, point.latitude, point.longitude, results);

			double distance = results[0];

			if (polyline != null) {
				polyline.a();
			}

			// The previous user-to-device line is removed first so only one connecting line exists
			// at a time.
			polyline = map.a(new PolylineOptions().add(currentLatlng, point).width(5).color(Color.RED).geodesic(true));

			String distanceSt = "";

			// Above 1000 m the distance is shown in km with one decimal, e.g. 1534 m becomes "1.5"
			// plus the km unit.
			if (distance > 1000) {
				distanceSt = String.format("%1$.1f%2$s", distance / 1000, getString(R.string.unit_meter_km));
			} else {
				distanceSt = String.format("%1$.1f%2$s", distance, getString(R.string.unit_meter));
			}

			distanceView.setText(distanceSt);
		}
	}
	
	protected void initViews() {
	}

	@Override
	protected void moveTo(double lat, double lng) {
		map.a(com.google.android.gms.maps.b.a(new LatLng(lat, lng)));
	}

	@Override
	protected void animateTo(double lat, double lng, float zoom) {
		LatLng location = new LatLng(lat, lng);
		if (zoom > 0) {
			// Any positive zoom argument animates to a fixed 15, not to the given level.
			map.a(com.google.android.gms.maps.b.a(location, 15.0f));
		} else {
			map.a(com.google.android.gms.maps.b.a(location));
		}
	}

	@Override
	protected void setZoom(float zoomLevel) {
		if (lastLocation != null) {
			animateTo(lastLocation.getLatitude(), lastLocation.getLongitude(), zoomLevel);
		}
	}

	@Override
	protected void cancelToast() {

		if (map != null) {
			LatLng currentLatlng = new LatLng(device.state.lat, device.state.lng);
			// The first call records the start position and adds the start marker; later calls
			// only restyle it.
			if (currentDevice == null) {
				currentDevice = new Device();
				currentDevice.state = new DeviceState();
				currentDevice.state.lat = device.state.lat;
				currentDevice.state.lng = device.state.lng;

				LatLng startLatLng = new LatLng(device.state.lat, device.state.lng);

				if (trackPoints == null) {
					trackPoints = new ArrayList<LatLng>();
				}
				trackPoints.add(startLatLng);

				MarkerOptions markerOptions = new MarkerOptions();
				markerOptions.anchor(0.5f, 0.5f).alpha(0.5f).position(startLatLng)
						.icon(com.google.android.gms.maps.model.b.a(R.drawable.history_start_point));
				startMarker = map.a(markerOptions);
				startMarker.c(true);
				
			} else {
				float markerAlpha = 1.0f;

				// The start marker is semi-transparent while the device has not left the start
				// point, otherwise opaque.
				if (isSameLocation(currentDevice.state.lat, currentDevice.state.lng, device.state.lat, device.state.lng)) {
					markerAlpha = 0.5f;
				}

				if (startMarker != null) {
					startMarker.b(markerAlpha);
					startMarker.a(com.google.android.gms.maps.model.b.a(R.drawable.history_start_point));
				}
			}

			if (currentMarker != null) {
				// The old current-position marker is removed so only one exists.
				currentMarker.a();
			}
			MarkerOptions currentMarkOption = new MarkerOptions();
			currentMarkOption.anchor(0.5f, 0.5f).position(currentLatlng).snippet(" ").draggable(false)
					.icon(com.google.android.gms.maps.model.b.a(markerIconRes));
			currentMarker = map.a(currentMarkOption);

			// The marker is rotated by the device course so the icon points in the travel
			// direction.
			currentMarker.a(device.state.course);
			currentMarker.c(true);

		}
	}

}
