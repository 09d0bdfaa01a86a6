/*
 * Follows one device live on a Google map, where each device update extends a green trail, moves a
 * rotated current-position marker and keeps the point on screen in follow mode. A red line and a
 * distance label join the phone's own fix to the device and are redrawn on each fix. The map
 * arrives asynchronously in onMapReady, and fused location updates run from onResume to onPause,
 * reaching onLocationChanged and, through the LocationSource listener, the map's my-location
 * layer. The device, mode, marker icon and views come from the parent activity.
 */
package com.quavivio.app.all.activity;

import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.View;

import com.quavivio.app.all.R;
import com.quavivio.app.all.bean.Device;
import com.quavivio.app.all.bean.DeviceState;
import com.quavivio.app.framework.util.AppCleaner;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

public class GTrackActivity extends TrackParentActivity implements LocationListener, GoogleMap.OnMarkerClickListener,
		GoogleMap.OnInfoWindowClickListener, LocationSource, GoogleMap.OnMapLongClickListener, GoogleMap.OnMapClickListener,
		OnMapReadyCallback {

	/**
	 * Null until onMapReady; setSignalLayer, setMapMode, moveTo and animateTo use it without a
	 * check, so they need the map to have arrived.
	 */
	protected GoogleMap map;
	/**
	 * Points not yet drawn into the trail; after each drawing only the last point is kept so the
	 * next segment joins it.
	 */
	private ArrayList<LatLng> trackPoints = new ArrayList<LatLng>();
	/**
	 * Created once and reused; addAll appends to its point list, so each added polyline runs
	 * through every point appended so far.
	 */
	private PolylineOptions polylineOptions;
	/**
	 * Replaced on every marker update, while startMarker is created once, on the first one.
	 */
	private Marker currentMarker;
	private Marker startMarker;

	private Location lastLocation;
	private Polyline polyline;
	private SupportMapFragment mapFragment;
	private OnLocationChangedListener listener;
	
	/**
	 * Asks for updates every 1 s, no faster than every 5 s, only after 20 m of movement, at
	 * priority 100, the high-accuracy level.
	 */
	private static final LocationRequest locationRequest = LocationRequest.create().setInterval(1000L)
			.setFastestInterval(5000L).setSmallestDisplacement(20.0F)
			.setPriority(100);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		findViewById(R.id.layoutMapGoogle).setVisibility(View.VISIBLE);
		panoramaButton.setVisibility(View.GONE);

		// The map fragment is declared in the layout; the map arrives later through onMapReady.
		mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.googleMapFragment);
		mapFragment.getMapAsync(this);
		showDevice(device);

	}
	
	@Override
	public void onMapReady(GoogleMap googleMap) {
		setupMap(googleMap);
	}

	private void startRefresh() {
		// Updates arrive on the main looper in onLocationChanged; findIntervalIndex removes them
		// in onPause.
		LocationServices.getFusedLocationProviderClient(this).requestLocationUpdates(locationRequest, this, getMainLooper());
	}

	protected void setupMap(GoogleMap googleMap) {
		// The first map delivered is kept; the setup below is still reapplied to it on any later
		// callback.
		if (map == null) {
			map = googleMap;
		}

		// Registering as location source and enabling my-location makes the map push fixes into
		// onLocationChanged.
		map.setLocationSource(this);
		map.setMyLocationEnabled(true);
		map.setOnMapClickListener(this);
		map.moveCamera(CameraUpdateFactory.zoomTo(14.0f));

		map.getUiSettings().setZoomControlsEnabled(false);// 设置缩放控件显示，开启为true，关闭为false
		map.getUiSettings().setCompassEnabled(false);// 禁用指南针功能

		map.setOnMarkerClickListener(this);
		map.setOnInfoWindowClickListener(this);
		map.setOnMapLongClickListener(this);

		// This map sets one more UI setting than the monitor map, the my-location button.
		map.getUiSettings().setMyLocationButtonEnabled(true);

		zoomControl.setMap(map);
		
		map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
			@Override
			public View getInfoContents(Marker arg0) {
				return null;
			}
			
			@Override
			public View getInfoWindow(Marker marker) {
				// Every marker on this map shows poiPopupView as its info window.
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
		// Removes the location updates started in onResume, before the superclass pauses.
		findIntervalIndex();
		super.onPause();
	}

	private void findIntervalIndex() {
		LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(this);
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

	/**
	 * True when the point lies in the map's currently visible region.
	 */
	private static boolean isInsideBounds(GoogleMap googleMap, LatLng latLng) {
		return googleMap.getProjection().getVisibleRegion().latLngBounds.contains(latLng);
	}

	@Override
	public void onDestroy() {
		if (trackPoints != null) {
			trackPoints.clear();
		}

		if (map != null) {
			map.clear();
		}

		AppCleaner.release();
		super.onDestroy();
	}

	@Override
	public void onLocationChanged(Location location) {
		lastLocation = location;

		if (listener != null) {
			listener.onLocationChanged(location);
		}

		updateStatusViews();
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning false lets the map run its default marker behavior of centering and opening
		// the info window.
		return false;
	}

	@Override
	public void activate(final OnLocationChangedListener listener) {
		this.listener = listener;
	}

	@Override
	public void deactivate() {
		listener = null;
	}

	@Override
	public void onInfoWindowClick(Marker arg0) {
		onMarkerClick((Marker) null);
	}

	@Override
	public void onMapClick(LatLng latlng) {
	}

	@Override
	public void onMapLongClick(LatLng arg0) {
	}

	@Override
	protected void setSignalLayer(boolean showSignal) {
		map.setTrafficEnabled(showSignal);
	}

	@Override
	protected void setMapMode(int mode) {
		// Mode 0 is the normal map and mode 1 the satellite (hybrid) one, as on the monitor screen.
		if (mode == 0) {
			map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		} else {
			map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
		}
	}

	@Override
	protected void updateMapDevice(Device device) {

		if (this.device == null || this.device.state == null || map == null) {
			return;
		}

		if (map.getCameraPosition() != null) {
			if (map.getCameraPosition().zoom > 13) {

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

		polylineOptions.addAll(trackPoints);

		if (trackPoints != null && trackPoints.size() > 0) {
			map.addPolyline(polylineOptions);
			// keep only the last point so the next segment starts from it
			LatLng lastLatlng = trackPoints.get(trackPoints.size() - 1);
			trackPoints.clear();
			trackPoints.add(lastLatlng);
		}

		// Only in mode 0 does the camera follow a point that has left the screen; in other modes
		// it can go off screen.
		if (!isInsideBounds(map, point)) {
			if (mode == 0) {
				CameraUpdate location = CameraUpdateFactory.newLatLng(point);
				map.moveCamera(location);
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
				polyline.remove();
			}

			if (map != null) {
				polyline = map.addPolyline(new PolylineOptions().add(currentLatlng, point).width(5).color(Color.RED).geodesic(true));
			}

			String distanceSt = "";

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
		map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lng)));
	}

	/**
	 * Any positive zoom moves to the fixed level 15 rather than the given value; zero or below
	 * keeps the current zoom. The camera jumps without animating.
	 */
	@Override
	protected void animateTo(double lat, double lng, float zoom) {
		LatLng location = new LatLng(lat, lng);
		if (zoom > 0) {
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 15.0f));
		} else {
			map.moveCamera(CameraUpdateFactory.newLatLng(location));
		}
	}

	@Override
	protected void setZoom(float zoomLevel) {
		// Without a fix nothing moves; otherwise the camera centers on the phone's own position.
		if (lastLocation != null) {
			animateTo(lastLocation.getLatitude(), lastLocation.getLongitude(), zoomLevel);
		}
	}

	@Override
	protected void cancelToast() {

		if (map != null) {
			LatLng currentLatlng = new LatLng(device.state.lat, device.state.lng);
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
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.history_start_point));
				startMarker = map.addMarker(markerOptions);
				startMarker.setFlat(true);
				
			} else {
				float markerAlpha = 1.0f;

				if (isSameLocation(currentDevice.state.lat, currentDevice.state.lng, device.state.lat, device.state.lng)) {
					markerAlpha = 0.5f;
				}

				if (startMarker != null) {
					startMarker.setAlpha(markerAlpha);
					startMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.history_start_point));
				}
			}

			if (currentMarker != null) {
				currentMarker.remove();
			}
			MarkerOptions currentMarkOption = new MarkerOptions();
			currentMarkOption.anchor(0.5f, 0.5f).position(currentLatlng).snippet(" ").draggable(false)
					.icon(BitmapDescriptorFactory.fromResource(markerIconRes));
			// The current marker is rebuilt each time, rotated to the device's course and flat, so
			// it stays turned with the map.
			currentMarker = map.addMarker(currentMarkOption);

			currentMarker.setRotation(device.state.course);
			currentMarker.setFlat(true);

		}
	}

}
