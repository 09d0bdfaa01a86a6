/*
 * Shows the account's devices on a Google map, either as one colored car marker per device or, at
 * 200 devices or more, as count-labeled cluster markers built by the cluster builder. The map
 * arrives asynchronously in onMapReady, which registers the listeners and draws the first markers.
 * refreshDeviceList clears the map and redraws it on every call, and markersByImei ties each
 * marker's title (an IMEI) back to its device for taps and info windows. Cluster markers are keyed
 * in AppState.clusterDeviceStates by their hashCode, so a tap can zoom to the cluster's members.
 * While AllOnlineApp.isBeyondLimit is set, only the selected device is drawn and handled.
 */
package com.quavivio.app.all.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.AppState;
import com.quavivio.app.all.DeviceManager;
import com.quavivio.app.all.R;
import com.quavivio.app.all.bean.Device;
import com.quavivio.app.all.bean.DeviceState;
import com.quavivio.app.all.log.ErrorLogger;
import com.quavivio.app.all.map.google.MapWrapperLayout;
import com.quavivio.app.all.markColection.baidu.BitmapUtil;
import com.quavivio.app.all.markColection.baidu.ClusterBuilder;
import com.quavivio.app.all.markColection.baidu.ClusterDevice;
import com.quavivio.app.framework.util.StringUtils;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;

public class GMonitorFragment extends MonitorParentFragment implements com.google.android.gms.location.LocationListener,
		GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener, com.google.android.gms.maps.LocationSource,
		GoogleMap.OnCameraChangeListener, com.google.android.gms.maps.OnMapReadyCallback {
	/**
	 * Null until setupMap receives a map; most methods skip their map work while it is null.
	 */
	private GoogleMap map;
	private MapWrapperLayout mapWrapper;
	
	/**
	 * The last tapped marker, or the marker looked up for the followed device; its info window is
	 * shown and hidden through this field.
	 */
	private Marker selectedMarker;
	private SupportMapFragment mapFragment;
	private ClusterBuilder clusterManager;
	/**
	 * Previous camera position, kept so onCameraChange can tell a zoom change from a pan.
	 */
	private CameraPosition lastCameraPosition;
	private final String logTag2 = GMonitorFragment.class.getSimpleName();
	
	/**
	 * Latest fix from onLocationChanged, read by locateSelf and refreshCarState.
	 */
	private Location lastLocation;
	
	private static final LocationRequest locationRequest = LocationRequest.create().setInterval(10000L)
			.setFastestInterval(5000L)
			.setSmallestDisplacement(20.0F).setPriority(100);
	
	/**
	 * IMEI to marker for the current drawing; cleared and refilled on each redraw, and a second
	 * marker with the same IMEI replaces the first.
	 */
	private HashMap<String, Marker> markersByImei = new HashMap<String, Marker>();
	private ArrayList<Marker> markerList = new ArrayList<Marker>();
	/**
	 * Bitmaps held here are recycled by clearCachedMarkers on redraw and on destroy.
	 */
	private HashMap<String, CachedMarker> cachedMarkers = new HashMap<String, CachedMarker>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
		// The parent inflates the shared layout; the parent's own map container (mapLayout) is
		// hidden and the Google map wrapper shown in its place.
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		
		mapWrapper = (MapWrapperLayout) rootView.findViewById(R.id.layoutGoogleMapView);
		mapWrapper.setVisibility(View.VISIBLE);

		mapLayout.setVisibility(View.GONE);

		// 构造 地图实例
		mapFragment = SupportMapFragment.newInstance();
		// The map fragment is added through the child fragment manager so it belongs to this
		// fragment's view; getMapAsync delivers the map later on the main thread, so no map exists
		// when this method returns.
		getChildFragmentManager().beginTransaction().add(R.id.layoutGoogleMapView, mapFragment).commit();
		mapFragment.getMapAsync(this);

		clearOverlays();
		clearSelection();

		return rootView;
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		setupMap(googleMap);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mapFragment != null) {
			// commitAllowingStateLoss lets the removal go through even if the host state has
			// already been saved, where commit would throw.
			getChildFragmentManager().beginTransaction().remove(mapFragment).commitAllowingStateLoss();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Re-registers the location source and the my-location layer on each resume; on the first
		// resume the map usually has not arrived yet, so nothing happens.
		createPopupView();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onPause() {
		super.onPause();
		layoutZoomCompact();
	}
	
	private void layoutZoomCompact() {
	}

	private void setupMap(GoogleMap googleMap) {
		// A newly delivered map replaces the stored one; a repeated callback with the same map
		// does not re-register listeners.
		if (map != googleMap) {
			map = googleMap;
			if (map != null) {
				// The cluster builder needs the map, so it can only be created here, using the
				// parent's clusterGridSize.
				clusterManager = new ClusterBuilder(getActivity(), map, clusterGridSize);
				try {
					// If initialization throws, the method returns with map already stored, so
					// listeners and markers are not set up here and a later call with the same map
					// skips this whole block.
					com.google.android.gms.maps.MapsInitializer.initialize(this.getActivity());
				} catch (Exception e) {
					Log.e("", "Have GoogleMap but MapsInitializer.initialize error", e);
					return;
				}
				// show the device after get the map
				layoutZoomExpanded();
				focusSelectedDevice();
			} else {
				ErrorLogger.getInstance().log(logTag2, "Unable to create Google maps", 0);
			}
		}
	}

	private void layoutZoomExpanded() {

		if (map != null) {
			map.getUiSettings().setZoomControlsEnabled(false);// 设置缩放控件显示，开启为true，关闭为false
			map.getUiSettings().setCompassEnabled(false);// 禁用指南针功能

			
			mapWrapper.init(map, 30);
			zoomControl.setMap(map);
			
			map.setOnMarkerClickListener(this);
			map.setOnCameraChangeListener(this);
			map.setOnMapClickListener(this);
			map.setOnInfoWindowClickListener(this);

			// Device markers get the shared popupView as their whole info window; returning null
			// from both methods leaves the map's default window for any other marker.
			map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
				
				@Override
				public View getInfoContents(Marker arg0) {
					return null;
				}
				
				@Override
				public View getInfoWindow(Marker marker) {
					String imei = marker.getTitle();
					if (!TextUtils.isEmpty(imei)) {
						Marker curMarker = markersByImei.get(imei);
						// Only the marker currently registered for that IMEI gets the popup, so a
						// stale marker from an earlier drawing with the same title does not.
						if (curMarker != null && marker.equals(curMarker)) {
							mapWrapper.setMarkerWithInfoWindow(marker, popupView);
							return popupView;
						}
					}
					return null;
				}
			});
			refreshDeviceList();
		}
	}

	/**
	 * Draws one marker per entry in the parent's device list after emptying the lookup tables,
	 * then applies follow mode; refreshDeviceList has already cleared the map and calls this below
	 * 200 devices.
	 */
	private void layoutControlsHidden() {
		markersByImei.clear();
		markerList.clear();
		clearCachedMarkers();

		LatLngBounds.builder();

		for (Device device : devices) {
			showDeviceState(device.state);
		}

		layoutControlsShown();
	}

	/**
	 * In follow mode, recenters on the selected device at mapZoom unless busy is set (locateSelf
	 * sets it so its own-location view is not overridden), refreshes the info panel and opens the
	 * info window of the newly drawn marker for that IMEI; without an IMEI or a device state it
	 * returns without doing anything.
	 */
	private void layoutControlsShown() {
		if (followDevice) {
			String imei = deviceManager.getImei(selectedIndex);
			if (imei == null)
				return;
			Device device = DeviceManager.getInstance().getDevice(imei);
			if (device == null || device.state == null)
				return;

			if (!busy) {
				if (map != null) {
					map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(device.state.lat, device.state.lng), mapZoom), 500, null);
				}
			}

			updateCarInfo(device);
			
			selectedMarker = markersByImei.get(imei);
			if (selectedMarker != null) {
				selectedMarker.showInfoWindow();
			}
		}
	}

	/**
	 * Recycles each cached bitmap not already recycled, then empties the cache.
	 */
	protected void clearCachedMarkers() {
		if (cachedMarkers != null) {
			for (CachedMarker marker : cachedMarkers.values()) {
				if (marker.bitmap != null && !marker.bitmap.isRecycled()) {
					marker.bitmap.recycle();
					marker.bitmap = null;
				}
			}
			cachedMarkers.clear();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (map != null) {
			map.clear();
		}
		clearCachedMarkers();
		layoutZoomCompact();
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		selectedMarker = marker;

		// In beyond-limit mode a tap on any marker only re-shows the already selected device, and
		// only when one is selected.
		if(AllOnlineApp.isBeyondLimit){
			//超过限制条数时，只判断标记物是不是被选中
			if(!beyondLimitSelected || selectedDevice==null){
				return true;
			}
			showDevice(selectedDevice, false);
			return true;
		}

		// Only cluster markers carry a snippet, the member count set in showClusters; device
		// markers have none, so iSnippet stays 0 and the IMEI branch runs. A snippet of "7" takes
		// the cluster branch.
		String markerSnippet = selectedMarker.getSnippet();
		int iSnippet = 0;
		if (!TextUtils.isEmpty(markerSnippet)) {
			iSnippet = Integer.parseInt(markerSnippet);
		}

		if (iSnippet > 1) {

			if (AppState.clusterDeviceStates != null && AppState.clusterDeviceStates.size() > 0) {
				// Same key that showClusters used when it stored the members.
				ArrayList<DeviceState> list = AppState.clusterDeviceStates.get(marker.hashCode());
				if (list != null && list.size() > 0) {
					LatLng latlng = marker.getPosition();
					moveCameraToDevices(latlng, AppState.clusterDeviceStates.get(marker.hashCode()));
				}
			}

		} else {
			String imei = selectedMarker.getTitle();
			if (!TextUtils.isEmpty(imei)) {
				// indexOfImei returns a negative index when the IMEI is not in the device list,
				// and the tap is then ignored.
				int i = indexOfImei(imei);
				if (i >= 0) {
					Device device = DeviceManager.getInstance().getDevice(imei);

					if (device == null || device.state == null)
						return true;
					selectedIndex = i;
					showDevice(device, true);
				}
			}
		}
		return true;
	}


	/**
	 * With members, fits the camera to their bounds with 50 px padding and redraws, which
	 * re-clusters at the new zoom; with none, zooms in one step around latlng, for example from 12
	 * to 13.
	 */
	private void moveCameraToDevices(LatLng latlng, ArrayList<DeviceState> models) {

		if (map == null)
			return;
		if (models != null && models.size() > 0) {
			LatLngBounds bounds = computeBounds(models);
				if (bounds != null) {
					map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
					refreshDeviceList();
				}
		} else {
			
			// The limit is tested against the stored mapZoom, while the new zoom is taken from the
			// live camera.
			if(mapZoom < map.getMaxZoomLevel()){
				mapZoom = map.getCameraPosition().zoom + 1;
				map.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, mapZoom));
			}
		}
	}

	/**
	 * Returns null for a null or empty list and skips null entries; if every entry is null the
	 * builder has no points, and LatLngBounds.Builder.build throws IllegalStateException.
	 */
	private LatLngBounds computeBounds(ArrayList<DeviceState> models) {
		LatLngBounds bounds = null;
		if (models != null && models.size() != 0) {
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			for (int i = 0; i < models.size(); i++) {
				DeviceState state = models.get(i);
				if (state != null) {
					LatLng coord = new LatLng(state.lat, state.lng);
					builder.include(coord);
				}
			}
			bounds = builder.build();
		}
		return bounds;
	}

	@Override
	public void onCameraChange(CameraPosition arg0) {
		// Every camera change updates mapZoom, but only a zoom change with 200 or more states
		// redraws, so clusters regroup on zoom and not on pans.
		if (arg0 != null) {
			mapZoom = arg0.zoom;
			if (lastCameraPosition == null || lastCameraPosition.zoom != arg0.zoom) {
				if (deviceStates != null && deviceStates.size() >= 200) {
					refreshDeviceList();
				}
			}
			lastCameraPosition = arg0;
		}
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
	}

	@Override
	public void onMapClick(LatLng arg0) {
		// Tapping empty map closes the open popup.
		if (selectedMarker != null && selectedMarker.isInfoWindowShown()) {
			selectedMarker.hideInfoWindow();
		}
	}

	/**
	 * Registers this fragment as the map's location source and turns on the my-location layer; the
	 * map then calls activate with the listener that onLocationChanged feeds.
	 */
	private void createPopupView() {

		if (map != null) {
			map.setLocationSource(this);
			map.setMyLocationEnabled(true);
		}
	}

	private com.google.android.gms.maps.LocationSource.OnLocationChangedListener listener;

	/**
	 * Stores the map's listener; onLocationChanged forwards fixes to it until deactivate clears
	 * it.
	 */
	@Override
	public void activate(final com.google.android.gms.maps.LocationSource.OnLocationChangedListener listener) {
		this.listener = listener;
	}

	@Override
	public void deactivate() {
		listener = null;
	}

	@Override
	public void onLocationChanged(Location location) {
		lastLocation = location;
		if (listener != null) {
			listener.onLocationChanged(location);
		}
	}

	public void f_() {
	}

	public void d() {
	}

	public void a_(int i) {
	}

	@Override
	public void startActivityForResult(Intent intent, int arg1) {
		// Any exception thrown while starting the activity is swallowed, so the caller gets
		// neither a result nor a crash.
		try {
			super.startActivityForResult(intent, arg1);
		} catch (Exception e) {
			// ignore failures to start the activity
		}
	}

	@Override
	protected void refreshCarState() {
		super.refreshCarState();
		// For the account whose name equals this fixed string, requests nearby devices inside
		// AppState's stored bounds, centered on the last fix or on fixed default coordinates,
		// passing 500.0 and the access token; the request id is kept in nearbyRequestId.
		if (AllOnlineApp.sAccount.equals("\u4f53\u9a8c\u7528\u6237")) {
			double latitude = 22.544132;
			double longitude = 113.964028;
			if (lastLocation != null) {
				latitude = lastLocation.getLatitude();
				longitude = lastLocation.getLongitude();
			}
			nearbyRequestId = deviceService.getNearbyDevices(hashCode(), AppState.maxLongitude, AppState.maxLatitude,
					AppState.minLongitude, AppState.minLatitude, longitude, latitude, 500.0,
					AllOnlineApp.sToken.access_token);
		}

	}

	@Override
	protected void locateCar() {
		super.locateCar();
		if(AllOnlineApp.isBeyondLimit){
			if(selectedDevice != null){
				showDevice(selectedDevice, true);
			}
			return;
		}
		
		if (deviceManager.getDeviceCount() > 0) {
			// An out-of-range index falls back to the first device, so -1 or 5 with 3 devices
			// becomes 0.
			if (selectedIndex < 0 || selectedIndex >= deviceManager.getDeviceCount())
				selectedIndex = 0;
			String imei = deviceManager.getImei(selectedIndex);
			Device device = DeviceManager.getInstance().getDevice(imei);
			showDevice(device, true);
		}
	}

	@Override
	protected void locateSelf() {
		super.locateSelf();

		// busy stops layoutControlsShown from moving the camera back to the followed device until
		// showDevice resets it.
		busy = true;
		// A fix at exactly latitude 0 and longitude 0 counts as no fix.
		if (lastLocation != null && (lastLocation.getLatitude() != 0 || lastLocation.getLongitude() != 0)) {

			if (map != null) {
				mapZoom = 16;
				map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), 18.0f));
			}
		} else {
			if (StringUtils.isGpsOpen(getActivity())) {
				Toast.makeText(getActivity(), R.string.locating, Toast.LENGTH_SHORT).show();
				// With GPS on but no fix yet, marks an update as pending and re-registers the
				// location source so a fix can arrive.
				pendingUpdate = true;
				createPopupView();
			} else {
				Toast.makeText(getActivity(), R.string.gps_not_open, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void setSignalMode(boolean isShowSignal) {
		if (map != null)
			map.setTrafficEnabled(isShowSignal);
	}

	@Override
	protected void setMapMode(int mode) {
		if (map != null) {
			if (mode == 0) {
				// Mode 0 maps to map type 1, any other mode to 4, as in GTrackActivity.
				map.setMapType(1);
			} else {
				map.setMapType(4);
			}
		}
	}

	@Override
	protected void hideDeviceInfo() {
		// Clearing followDevice stops later redraws from recentering on the device.
		if(selectedMarker != null){
			selectedMarker.hideInfoWindow();
		}
		hideCarInfo();
		followDevice = false;
		overlayShown = false;
	}

	@Override
	protected void showDevice(Device device, boolean move) {
		if (device == null || device.state == null || map == null)
			return;
		// Resets busy and sets followDevice, so later redraws keep recentering on this device at
		// zoom 16.
		busy = false;
		mapZoom = 16;
		updateAddress(device);
		updateCarInfo(device);
		map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(device.state.lat, device.state.lng), mapZoom));
		if(selectedMarker != null){
			selectedMarker.showInfoWindow();
		}
		followDevice = true;
		overlayShown = false;
	}
	
	@Override
	protected void refreshMarkers() {
	}

	@Override
	protected void refreshDeviceList() {

		if (map != null) {
			map.clear();
		}
		
		if(AllOnlineApp.isBeyondLimit){
			if(beyondLimitSelected && selectedDevice != null){
				markersByImei.clear();
				markerList.clear();
				showDeviceState(selectedDevice.state);
				layoutControlsShown();
			}
			return;
		}
		if (deviceManager.getDeviceCount() < 200) {
			layoutControlsHidden();
		} else {
			shareLocation();
		}

	}

	/**
	 * Builds clusters from the parent's deviceStates for the screen size and draws them; before
	 * the map arrives clusterManager is null and nothing is drawn.
	 */
	private void shareLocation() {

		if (deviceStates == null || clusterManager == null) {
			return;
		}

		ArrayList<ClusterDevice> clusterDevices = clusterManager.buildClusters(deviceStates, AllOnlineApp.screenWidth, AllOnlineApp.screenHeight);

		showClusters(clusterDevices);
	}

	@Override
	protected void showClusters(ArrayList<ClusterDevice> clusterDevices) {
		if (clusterDevices == null) {
			return;
		}

		for (ClusterDevice cluster : clusterDevices) {
			View clusterView = LayoutInflater.from(getActivity()).inflate(R.layout.drawable_mark, null);
			TextView clustertextView = (TextView) clusterView.findViewById(R.id.drawble_mark);
			clustertextView.setPadding(3, 3, 3, 3);

			ArrayList<DeviceState> markers = cluster.getmMarkers();

			if (markers != null) {
				int counts = markers.size();

				if (mapZoom < 15.0f && counts >= 2) {
					clustertextView.setText(String.valueOf(counts));
					clustertextView.setBackgroundResource(clusterIconRes(counts));
					LatLng center = cluster.getmCenterGoogle(0, 3);

					// The inflated badge view is rendered to a bitmap because a marker icon must
					// be an image, not a view.
					Bitmap bitmap = BitmapUtil.getBitmapFromView(clusterView);
					MarkerOptions mark = new MarkerOptions().anchor(0.5f, 0.5f).position(center)
							.icon(BitmapDescriptorFactory.fromBitmap(bitmap));

					Marker marker = map.addMarker(mark);
					marker.setSnippet("" + counts);

					// A new list is stored, so later changes to the cluster's own list do not
					// change what a tap on this marker zooms to.
					ArrayList<DeviceState> deviceStates = new ArrayList<DeviceState>();
					deviceStates.addAll(markers);

					AppState.clusterDeviceStates.put(marker.hashCode(), deviceStates);
				} else {
					for (DeviceState state : markers) {
						showDeviceState(state);
					}
				}

			}
		}
		layoutControlsShown();
	}

	@Override
	protected void moveMapTo(double lat, double lng, float zoom) {
		if (map != null) {
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), zoom));
		}
	}

	@Override
	protected void highlightImeis(ArrayList<String> imeis) {
		// Fits the camera around every listed IMEI that has a known device state; hasShow guards
		// the build, which would throw with no points included.
		if (imeis == null || imeis.size() <= 0) {
			return;
		}

		com.google.android.gms.maps.model.LatLngBounds.Builder builder = new com.google.android.gms.maps.model.LatLngBounds.Builder();
		boolean hasShow = false;

		for (String imei : imeis) {
			Device device = DeviceManager.getInstance().getDevice(imei);

			if (device == null || device.state == null)
				continue;

			hasShow = true;

			LatLng point = new LatLng(device.state.lat, device.state.lng);
			builder.include(point);
		}

		if (hasShow && map != null) {
			com.google.android.gms.maps.model.LatLngBounds bounds = builder.build();
			map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
		}
	}
	
	@Override
	protected void resetSelection() {
		if (map != null) {
			map.clear();
		}
	}

	@Override
	protected void showDeviceState(DeviceState state) {
		
		// State 3 draws no marker. State 0 picks a color by speed: up to 80 green, above 80 up to
		// 120 yellow, above 120 red, so 95 is yellow. State 1 is blue, 2 gray, 4 gray only off (0,
		// 0); any other case gets a transparent icon but is still added.
		if (state != null && state.getState() != 3) {

			LatLng ll = new LatLng(state.lat, state.lng);
			int icon = 0;

			if (state.getState() == 0) {
				// green|yellow|red(>80)>120
				if (state.speed <= 80) {
					icon = R.drawable.car_green;
				} else if (state.speed > 80 && state.speed <= 120) {
					icon = R.drawable.car_yellow;
				} else if (state.speed > 120) {
					icon = R.drawable.car_red;
				}
			} else if (state.getState() == 1) {
				// blue
				icon = R.drawable.car_blue;
			} else if (state.getState() == 2) {
				// gray
				icon = R.drawable.car_gray;
			} else if (state.getState() == 4 && (state.lat != 0 || state.lng != 0)) {
				icon = R.drawable.car_gray;
			} else {
				icon = R.drawable.transparent;
			}

			if (map != null) {
				MarkerOptions mark = new MarkerOptions().anchor(0.5f, 0.5f).position(ll)
						.icon(BitmapDescriptorFactory.fromResource(icon));

				Marker marker = map.addMarker(mark);
				// The title carries the IMEI that onMarkerClick and the info window adapter read
				// back.
				marker.setTitle(state.imei);

				markersByImei.put(state.imei, marker);
				markerList.add(marker);
			}
		}

	}

	@Override
	protected void clearOverlays() {
	}

	@Override
	protected void clearSelection() {
	}
	
	/**
	 * Pairs a rendered bitmap with the icon resource it came from; clearCachedMarkers recycles the
	 * bitmap.
	 */
	public class CachedMarker {
		public Bitmap bitmap;
		public int iconRes;

		public CachedMarker() {
		}

		public CachedMarker(Bitmap bitmap, int iconRes) {
			this.bitmap = bitmap;
			this.iconRes = iconRes;
		}
	}


}
