/*
 * Shows a fleet of tracked vehicles on a Baidu map inside a fragment whose shared state
 * (deviceStates, selectedIndex, followDevice, overlayShown, mapZoom and the popup views) is
 * inherited from MonitorParentFragment. onCreateView builds the MapView, loads the car icons,
 * wires the map and location listeners and prepares keyword POI searches, then draws through
 * refreshDeviceList, which clears the map and redraws the own-position marker, POI overlays and
 * vehicles. Fewer than 200 vehicles are drawn one by one, while 200 or more are grouped by a
 * background ClusterLoadTask whose result showClusters draws on the UI thread. Each camera move
 * ends in onMapStatusChangeFinish, which reloads clusters, POIs and, for the 体验用户 account, nearby
 * data when the zoom changes or the centre moves more than 200 pixels; shouldRefocus marks moves
 * made by code so they skip the nearby reload. onDestroy cancels the cluster task, stops location
 * updates and recycles the bitmaps.
 */
package com.quavivio.app.all.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.Projection;
import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiBoundSearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiIndoorResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.utils.DistanceUtil;
import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.AppState;
import com.quavivio.app.all.DeviceManager;
import com.quavivio.app.all.R;
import com.quavivio.app.all.bean.Device;
import com.quavivio.app.all.bean.DeviceState;
import com.quavivio.app.all.map.baidu.PoiOverlay2;
import com.quavivio.app.all.markColection.baidu.ClusterBuilder;
import com.quavivio.app.all.markColection.baidu.ClusterDevice;
import com.quavivio.app.all.widget.UpdatePopup;
import com.quavivio.app.framework.util.StringUtils;
import com.quavivio.app.util.AppSettings;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class BMonitorFragment extends MonitorParentFragment implements
		BDLocationListener, BaiduMap.OnMapLoadedCallback, BaiduMap.OnMapClickListener,
		BaiduMap.OnMapStatusChangeListener, BaiduMap.OnMarkerClickListener {
	/**
	 * Replaced with a fresh instance on every re-cluster, because an AsyncTask can be executed
	 * only once; onDestroy cancels whichever instance is current.
	 */
	private ClusterLoadTask clusterTask = new ClusterLoadTask();

	/**
	 * Held for writing while the cluster task is cancelled and swapped in layoutZoomCompact.
	 */
	private final ReadWriteLock mapLock = new ReentrantReadWriteLock();

	/**
	 * Remembered by showPoiInfo so refreshDeviceList can reopen the same POI window after it
	 * clears the map.
	 */
	private PoiInfo selectedPoi = null;

	/**
	 * Created in clearOverlays before anything is drawn and recycled in onDestroy; the colour
	 * picked for a vehicle depends on its state and speed.
	 */
	private BitmapDescriptor carGreenIcon, carBlueIcon, carGrayIcon,
			carYellowIcon, carRedIcon;

	/**
	 * Status at the end of the previous camera move; null until the first move finishes, which
	 * makes that first move count as a change.
	 */
	private MapStatus lastMapStatus;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Baidu SDK must be initialised with the application context before onCreateView
		// creates the MapView.
		SDKInitializer.initialize(getActivity().getApplicationContext());
	}

	private void layoutZoomCompact() {
		// Nothing to cluster before any device states have arrived.
		if (deviceStates == null) {
			return;
		}

		mapLock.writeLock().lock();
		try {
			// Stops any clustering still in progress so an older result cannot be drawn over the
			// new one; cancelling a task that has already finished has no effect.
			clusterTask.cancel(true);
			clusterTask = new ClusterLoadTask();
			clusterTask.execute();
		} finally {
			mapLock.writeLock().unlock();
		}
	}

	private void layoutZoomExpanded() {
		// Starts the location client so fixes begin to reach onReceiveLocation.
		if (null != locationClient) {
			locationClient.start();
		}
	}

	private void layoutControlsHidden() {
		// Stops location updates; any exception from the client is swallowed so onPause and
		// onDestroy can continue.
		try {
			if (null != locationClient) {
				locationClient.stop();
			}
		} catch (Exception e) {

		}
	}

	private void layoutControlsShown() {
		// Detaches this fragment from the location client; onDestroy calls it right after the
		// client has been stopped.
		if (locationClient != null) {
			locationClient.unRegisterLocationListener(this);
		}
	}

	private LocationClientOption locationOption;
	public LocationClient locationClient = null;
	private MyLocationData myLocationData = null;

	@Override
	protected void clearSelection() {
		// Sets up the map instead of clearing anything: rotation, compass and overlook gestures
		// are turned off, the scale bar is shown, the built-in zoom buttons are hidden because
		// zoomControl takes their place, and this fragment is registered for every map callback.
		baiduMap.getUiSettings().setRotateGesturesEnabled(false);
		baiduMap.getUiSettings().setCompassEnabled(false);
		baiduMap.getUiSettings().setOverlookingGesturesEnabled(false);
		mapView.showScaleControl(true);
		mapView.showZoomControls(false);
		baiduMap.setOnMapStatusChangeListener(this);
		baiduMap.setOnMarkerClickListener(this);
		baiduMap.setOnMapClickListener(this);
		baiduMap.setOnMapLoadedCallback(this);
		baiduMap.setMyLocationEnabled(true);

		// A new location client is created each time this runs; the empty MyLocationData keeps
		// myLocationData non-null with zero coordinates, which the rest of the class reads as
		// having no fix yet.
		locationClient = new LocationClient(getActivity()
				.getApplicationContext());
		myLocationData = (new MyLocationData.Builder().build());

		// 设置定位参数
		locationOption = new LocationClientOption();
		// Product name reported to the location service with each request.
		locationOption.setProdName("quavivioLoc");

		locationOption.setCoorType("bd09ll"); // 设置坐标类型
		// High accuracy mode lets the client use GPS together with network positioning.
		locationOption
		.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		// 返回的定位结果包含地址信息
		locationOption.setIsNeedAddress(true);
		locationOption.setScanSpan(10000); // 设置发起定位请求的间隔时间为10000ms
		// The options take effect only once start() is called in layoutZoomExpanded.
		locationClient.setLocOption(locationOption);
		// 注册定位监听
		locationClient.registerLocationListener(this);

		// NORMAL mode draws the own-position dot without turning the map to follow it; passing
		// true shows the direction arrow, and null keeps the default icon.
		baiduMap.setMyLocationConfiguration(new MyLocationConfiguration(
				MyLocationConfiguration.LocationMode.NORMAL, true, null));
		// Reapplies the saved traffic layer setting, since the map has just been set up.
		setSignalMode(signalMapEnabled);
	}

	/**
	 * Both are created in onCreateView, so every method that touches them needs the view to exist.
	 */
	protected BaiduMap baiduMap = null;
	protected MapView mapView = null;

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			Bundle savedInstanceState) {
		// The parent builds the layout that supplies mapLayout and zoomControl used below.
		View view = super.onCreateView(inflater, container, savedInstanceState);
		mapView = new MapView(getActivity());
		mapLayout.addView(mapView);
		baiduMap = mapView.getMap();
		if (AllOnlineApp.sAccount.equals("体验用户")) {
			// For the 体验用户 account the zoom is limited to levels 3 to 13.
			baiduMap.setMaxAndMinZoomLevel(13, 3);
		}
		zoomControl.setMap(mapView);
		// Icons must be loaded before refreshDeviceList draws vehicle markers, and listeners and
		// POI searches must be set up before the first draw.
		clearOverlays();
		clearSelection();
		initPoiSearch();
		if (mapMain != 88) {
			// The offline-map update check is skipped when mapMain is 88.
			checkOfflineUpdate();
		}
		refreshDeviceList();
		return view;
	}

	@Override
	protected void clearOverlays() {
		// Loads the five car icons instead of removing overlays; every drawing path reads these
		// fields.
		carGreenIcon = BitmapDescriptorFactory.fromResource(R.drawable.car_green);
		carBlueIcon = BitmapDescriptorFactory.fromResource(R.drawable.car_blue);
		carGrayIcon = BitmapDescriptorFactory.fromResource(R.drawable.car_gray);
		carYellowIcon = BitmapDescriptorFactory.fromResource(R.drawable.car_yellow);
		carRedIcon = BitmapDescriptorFactory.fromResource(R.drawable.car_red);
	}

	private void checkOfflineUpdate() {
		// A short-lived offline-map instance is used only to read update flags and is destroyed
		// before the popup is built.
		MKOfflineMap offlineMap = new MKOfflineMap();
		offlineMap.init(new MKOfflineMapListener() {
			@Override
			public void onGetOfflineMapState(int type, int state) {
				switch (type) {
				default:
					return;
				}
			}
		});
		// One flagged region is enough to offer an update, so the loop stops at the first element
		// with update set.
		ArrayList<MKOLUpdateElement> records = offlineMap.getAllUpdateInfo();
		boolean hasUpdate = false;
		if (records != null) {
			for (MKOLUpdateElement ele : records) {
				if (ele.update) {
					hasUpdate = true;
					break;
				}
			}
		}
		if (offlineMap != null) {
			offlineMap.destroy();
		}
		if (hasUpdate) {
			final UpdatePopup updatePopup = new UpdatePopup(getActivity());
			// Showing is posted through handler rather than done inline, so the popup appears on a
			// later pass instead of while the view is still being created.
			handler.post(new Runnable() {

				@Override
				public void run() {
					updatePopup.show();
				}
			});
			updatePopup.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// FROM=true tells OfflineBMapActivity it was opened from this popup.
					Intent intent = new Intent(getActivity(),
							OfflineBMapActivity.class);
					intent.putExtra("FROM", true);
					startActivity(intent);
				}
			});
			// Records app-wide that an offline update is pending.
			AllOnlineApp.sHasUpdate = true;
		}
	}

	/**
	 * Holds only the detail label overlays made by addDeviceOverlay, so onMarkerClick can toggle
	 * them and refreshDeviceList can remove them.
	 */
	private ArrayList<Overlay> overlays = new ArrayList<Overlay>();

	/**
	 * Set to true by every camera move this class triggers itself and cleared in
	 * onMapStatusChangeFinish; while true, the 体验用户 account skips storing bounds and requesting
	 * nearby POIs for that move.
	 */
	private boolean shouldRefocus = true;

	@Override
	protected void refreshCarState() {
		super.refreshCarState();
		// Only the 体验用户 account asks for nearby devices, centred on the last fix or, when there is
		// none yet, on fixed coordinates.
		if (AllOnlineApp.sAccount.equals("体验用户")) {
			double lt = 22.544132;
			double lg = 113.964028;
			if (null != myLocationData && (myLocationData.latitude != 0 || myLocationData.longitude != 0)) {
				lt = myLocationData.latitude;
				lg = myLocationData.longitude;
			}

			// Searches within the bounds stored in AppState by onMapStatusChangeFinish, with
			// radius 500.0; the request id is kept in nearbyRequestId and hashCode identifies this
			// fragment as the caller.
			nearbyRequestId = deviceService.getNearbyDevices(this.hashCode(),
					AppState.maxLongitude, AppState.maxLatitude,
					AppState.minLongitude, AppState.minLatitude, lg, lt,
					500.0, AllOnlineApp.sToken.access_token);
		}
	}

	@Override
	public void onReceiveLocation(final BDLocation location) {
		if (location == null) {
			return;
		}
		// retryCount counts fixes whose latitude and longitude are both non-zero, so the first
		// real fix brings it to 1.
		if (location.getLongitude() != 0 && location.getLatitude() != 0) {
			AppState.currentLocation = location;
			retryCount++;
		}

		AppState.currentLocation = location;
		// The SDK draws the own-position dot from this data; the same object feeds
		// createPopupView, locateSelf and the nearby searches.
		myLocationData = (new MyLocationData.Builder()
		.accuracy(location.getRadius())
				.latitude(location.getLatitude())
				.longitude(location.getLongitude())
				.satellitesNum(location.getSatelliteNumber()).build());
		baiduMap.setMyLocationData(myLocationData);

		// pendingUpdate is set by locateSelf when a locate request came before any fix; the first
		// fix after that starts the client, zooms to level 18 on the position and adds the own
		// marker.
		if (pendingUpdate) {
			layoutZoomExpanded();
			pendingUpdate = false;
			mapZoom = 18;
			LatLng latlng = new LatLng(myLocationData.latitude,
					myLocationData.longitude);
			baiduMap.setMapStatus(MapStatusUpdateFactory
					.newLatLngZoom(latlng, mapZoom));
			createPopupView();
			shouldRefocus = true;
		}

		// Fires once, on the first non-zero fix, to centre the map on the user.
		if (retryCount == 1) {
			locationHandler.sendEmptyMessage(0);
		}

	}

	/**
	 * The bounds built from a single point centre the map on that fix; retryCount is checked again
	 * because more fixes may have arrived before the message is handled.
	 */
	private Handler locationHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (retryCount == 1) {
					// 地图定位
					LatLngBounds.Builder builder = new LatLngBounds.Builder();
					builder.include(new LatLng(myLocationData.latitude,
							myLocationData.longitude));
					baiduMap.animateMapStatus(MapStatusUpdateFactory
							.newLatLngBounds(builder.build()));
				}
			}
		}
	};

	@Override
	public void onMapLoaded() {
		// The first full draw happens once the map tiles are ready; firstLoad stays true when no
		// selected device could be focused.
		refreshDeviceList();
		firstLoad = !focusSelectedDevice();
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Markers are told apart by the "type" string put in their extra bundle: "overlay_marker"
		// for vehicles, "overlay_cluster" for cluster badges, "overlay_poi" for POIs; detail
		// labels carry no type and are ignored here.
		Bundle info = marker.getExtraInfo();
		if (info != null) {
			// marker click
			String type = info.getString("type");

			if (type != null && type.equals("overlay_marker")) {
				String imei = info.getString("imei");
				// show all device overlays, hide the clicked device's one
				for (int i = 0; i < overlays.size(); i++) {
					Overlay overlay = overlays.get(i);
					if (!overlay.isVisible()) {
						overlay.setVisible(true);
					}
					Bundle overlayInfo = overlay.getExtraInfo();
					if (overlayInfo != null) {
						String str = overlayInfo.getString("imei");
						if (str != null && str.equals(imei)) {
							overlay.setVisible(false);
						}
					}
				}
				// In beyond-limit mode only selectedDevice can be shown, and only when
				// beyondLimitSelected is set; the clicked imei is not used.
				if (AllOnlineApp.isBeyondLimit) {
					if (beyondLimitSelected) {
						if (selectedDevice != null) {
							showDevice(selectedDevice, false);
						}
					}
				} else {
					// indexOfImei returns -1 for a vehicle not in the current list, and then
					// nothing is shown.
					int index = indexOfImei(imei);
					if (index != -1) {
						Device device = DeviceManager.getInstance().getDevice(
								imei);
						if (device != null) {
							if (device.state != null) {
								selectedIndex = index;
								showDevice(device, false);
							}
						}
					}
				}
			} else if (type != null && type.equals("overlay_cluster")) {
				ClusterDevice cluster = (ClusterDevice) info
						.getSerializable("cluster");
				// The marker position is passed so a null cluster still zooms in around the badge.
				zoomToCluster(marker.getPosition(), cluster);
			} else if (type != null && type.equals("overlay_poi")) {
				PoiInfo poi = (PoiInfo) info.getParcelable("poiInfo");
				if (poi != null) {
					showPoiInfo(poi);
				}
			}
		}
		return false;
	}

	private void createPopupView() {
		// Zero latitude and longitude mean no fix yet, so no own marker is drawn.
		if (null != myLocationData
				&& (myLocationData.latitude != 0 || myLocationData.longitude != 0)) {
			if (markerPopupView == null) {
				// markerIcon is made together with markerPopupView, so it is built first when that
				// view does not exist.
				createMarkerIcon();
			}
			LatLng latlng = new LatLng(myLocationData.latitude,
					myLocationData.longitude);
			// zIndex 10000 keeps the own marker above vehicle markers at zIndex 9;
			// refreshDeviceList calls this after every map clear because clear() also removes this
			// marker.
			baiduMap.addOverlay(new MarkerOptions()
					.position(latlng).icon(markerIcon).zIndex(10000)
					.draggable(false));
		}
	}

	private void showPoiInfo(PoiInfo poi) {
		if (poi != null) {
			poiNameTv.setText(poi.name);
			poiAddressTv.setText(poi.address);
			// The phone row is hidden rather than left blank when the POI has no number.
			if (!StringUtils.isEmpty(poi.phoneNum)) {
				poiPhoneTv.setText(poi.phoneNum);
				poiPhoneTv.setVisibility(View.VISIBLE);
			} else {
				poiPhoneTv.setVisibility(View.GONE);
			}
			// The window sits 5 pixels above the POI position; overlayShown and selectedPoi let
			// refreshDeviceList reopen it, and followDevice is cleared so the map stops centring
			// on a vehicle.
			InfoWindow infoWindow = new InfoWindow(poiDetailView, poi.location,
					-5);
			baiduMap.showInfoWindow(infoWindow);
			overlayShown = true;
			followDevice = false;
			selectedPoi = poi;
		}
	}

	private void zoomToCluster(LatLng location, ClusterDevice cluster) {
		if (cluster == null) {
			// With no cluster data the map zooms in one level around the badge, but only while
			// mapZoom is below 19.
			if (mapZoom < 19) {
				mapZoom = baiduMap.getMapStatus().zoom + 1;
				MapStatus status = new MapStatus.Builder().target(location)
						.zoom(mapZoom).build();
				baiduMap.animateMapStatus(MapStatusUpdateFactory
						.newMapStatus(status));
				shouldRefocus = true;
			}
		} else {
			ArrayList<DeviceState> markers = cluster.getmMarkers();
			if (markers != null) {
				LatLngBounds bounds = boundsOf(markers);
				if (bounds != null) {
					// When the members lie within 50 metres of each other, fitting their bounds
					// would zoom in too far, so the map uses level 18 instead; for example members
					// 30 m apart give level 18, while members 2 km apart give a fit to their
					// bounds.
					if (DistanceUtil.getDistance(bounds.northeast,
							bounds.southwest) < 50) {
						mapZoom = 18;
						MapStatus status = new MapStatus.Builder().target(
								location).zoom(mapZoom).build();
						baiduMap.animateMapStatus(MapStatusUpdateFactory
								.newMapStatus(status));
					} else {
						baiduMap.animateMapStatus(MapStatusUpdateFactory
								.newLatLngBounds(bounds));
					}
					shouldRefocus = true;
				}
			}
		}
	}

	private LatLngBounds boundsOf(ArrayList<DeviceState> devices) {
		// Returns null for a null or empty list, and zoomToCluster then does not move.
		if (devices == null || devices.size() == 0) {
			return null;
		}
		// The first non-null entry replaces the starting values; for example devices at (30.1,
		// 120.2) and (30.3, 120.0) give southwest (30.1, 120.0) and northeast (30.3, 120.2).
		double minLatitude = 39.54, maxLatitude = 39.54, minLongtitude = 116.23, maxLongtitude = 116.23;
		for (int i = 0; i < devices.size(); i++) {
			DeviceState device = devices.get(i);
			if (device != null) {
				if (i == 0) {
					minLatitude = maxLatitude = device.lat;
					minLongtitude = maxLongtitude = device.lng;
				} else {
					if (device.lat < minLatitude) {
						minLatitude = device.lat;
					}
					if (device.lng < minLongtitude) {
						minLongtitude = device.lng;
					}
					if (device.lat > maxLatitude) {
						maxLatitude = device.lat;
					}
					if (device.lng > maxLongtitude) {
						maxLongtitude = device.lng;
					}
				}
			}
		}
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		builder.include(new LatLng(minLatitude, minLongtitude));
		builder.include(new LatLng(maxLatitude, maxLongtitude));
		LatLngBounds bounds = builder.build();
		return bounds;
	}

	@Override
	protected void updateCarInfo(Device device) {
		super.updateCarInfo(device);
		if (device != null) {
			if (device.state != null) {
				final LatLng position = new LatLng(device.state.lat,
						device.state.lng);
				// Centres the vehicle at the current zoom instead of changing the zoom.
				MapStatus status = new MapStatus.Builder().target(position)
						.zoom(mapZoom).build();
				baiduMap.animateMapStatus(MapStatusUpdateFactory
						.newMapStatus(status));
				// The info window is shown 500 ms after the camera animation starts, raised by the
				// map_infowindow_y_margin dimension.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {

						InfoWindow infoWindow = new InfoWindow(popupView,
								position, getResources().getDimensionPixelSize(
										R.dimen.map_infowindow_y_margin));

						baiduMap.showInfoWindow(infoWindow);
					}
				}, 500);
			}
		}
	}

	@Override
	public void onMapClick(LatLng point) {
		// Any tap on open map closes the info window and stops following a vehicle.
		hideDeviceInfo();
	}

	@Override
	public boolean onMapPoiClick(MapPoi poi) {
		return false;
	}

	@Override
	public void onMapStatusChangeStart(MapStatus arg0) {
	}

	@Override
	public void onMapStatusChange(MapStatus arg0) {

	}

	@Override
	public void onMapStatusChangeFinish(MapStatus status) {
		// 判断地图缩放比例 改变了就更改缩放数字
		MapStatus mapStatus = baiduMap.getMapStatus();
		mapZoom = mapStatus.zoom;
		if (lastMapStatus == null || lastMapStatus.zoom != mapStatus.zoom) {
			zoomControl.updateZoomLevel(mapZoom);
		}

		// 缩放级别变化或移动200px以上时进行数据加载
		if (lastMapStatus == null
				|| lastMapStatus.zoom != mapStatus.zoom
				|| distanceInPixels(baiduMap, lastMapStatus.target,
						mapStatus.target) > 200) {

			// Only clustered fleets of 200 or more are redrawn here, since clusters depend on the
			// zoom and visible area.
			if (null != deviceStates && deviceStates.size() >= 200) {
				refreshDeviceList();
			}

			if (AllOnlineApp.sAccount.equals("体验用户")) {
				// Moves made by code keep the stored bounds; only a user's pan or zoom stores the
				// visible area in AppState for refreshCarState and asks for nearby POIs around the
				// user.
				if (!shouldRefocus) {
					LatLngBounds bound = baiduMap.getMapStatus().bound;

					if (bound != null) {
						AppState.maxLatitude = bound.northeast.latitude;
						AppState.maxLongitude = bound.northeast.longitude;
						AppState.minLatitude = bound.southwest.latitude;
						AppState.minLongitude = bound.southwest.longitude;

						hideDeviceInfo();

						double lt = 22.544132;
						double lg = 113.964028;
						if (null != myLocationData && (myLocationData.latitude != 0 || myLocationData.longitude != 0)) {
							lt = myLocationData.latitude;
							lg = myLocationData.longitude;
						}
						requestNearbyPois(lt, lg);

					}
				}
				// Cleared after each qualifying move for the 体验用户 account, so the next user move
				// triggers a reload again.
				shouldRefocus = false;
			}
		}

		// 缩放级别大于15时刷新poi标注
		if (lastMapStatus == null
				|| lastMapStatus.zoom != mapStatus.zoom
				|| distanceInPixels(baiduMap, lastMapStatus.target,
						mapStatus.target) > 200) {
			// POI searches run only above zoom 15, where the visible area is small.
			if (mapStatus.zoom > 15) {
				refreshMarkers();
			}
		}

		// At zoom 15 or below any POI overlays are removed, and an open POI or device window is
		// closed.
		if (poiOverlays != null && poiOverlays.size() != 0
				&& mapStatus.zoom <= 15) {
			for (PoiOverlay2 poiOverlay : poiOverlays) {
				poiOverlay.removeFromMap();
			}
			if (overlayShown) {
				hideDeviceInfo();
			}
		}

		// Stored after all checks so the next move is compared with this one.
		lastMapStatus = baiduMap.getMapStatus();
	}

	// 两点间距离换算成的像素数
	private float distanceInPixels(BaiduMap aMap, LatLng a, LatLng b) {
		// Returns 0 when the map, either point or the projection is missing, which never passes
		// the 200-pixel test.
		if (aMap == null || a == null || b == null)
			return 0;
		Projection pj = aMap.getProjection();
		if (pj == null)
			return 0;
		// The ground distance in metres is turned into screen pixels at the current scale with
		// metersToEquatorPixels.
		double distance = DistanceUtil.getDistance(a, b);
		float px = pj.metersToEquatorPixels((float) distance);
		return (float) px;
	}

	private class ClusterLoadTask extends AsyncTask<Void, Integer, Object> {
		@Override
		protected Object doInBackground(Void... params) {
			// Runs on a worker thread; only the cluster computation happens here, and the markers
			// are drawn in onPostExecute.
			return loadClusters(params);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Object result) {
			// Runs on the UI thread and is skipped when the task was cancelled, so a replaced task
			// never draws.
			onClustersLoaded((ArrayList<ClusterDevice>) result);
		}

		protected ArrayList<ClusterDevice> loadClusters(Void... params) {
			if (deviceStates == null) {
				return null;
			}

			// clusterGridSize comes from the parent and sets how near vehicles must be on screen
			// to share a cluster.
			final ClusterBuilder clusteringBuilder = new ClusterBuilder(
					getActivity(), mapView, clusterGridSize);// 重新聚合
			final ArrayList<ClusterDevice> clusterDevices = clusteringBuilder
					.buildClusters(deviceStates);

			return clusterDevices;
		}

		protected void onClustersLoaded(ArrayList<ClusterDevice> clusterDevices) {
			showClusters(clusterDevices);
		}
	}

	private void shareLocation() {
		// Draws every vehicle directly; refreshDeviceList calls it only for fewer than 200 states.
		if (deviceStates != null) {
			final boolean showDetail = AppSettings.getInstance(getActivity())
					.isShowDeviceDetail();
			String imei = deviceManager.getImei(selectedIndex);

			for (int i = 0; i < deviceStates.size(); i++) {
				DeviceState device = deviceStates.get(i);
				// States 3 and 4 get no marker; state 0 is coloured by speed, state 1 is blue and
				// state 2 is gray.
				if (device != null && device.getState() != 3
						&& device.getState() != 4) {
					BitmapDescriptor mDrawable = null;
					if (device.getState() == 0) {
						// For example speed 60 gives green, 95 gives yellow and 130 gives red.
						if (device.speed <= 80) {
							mDrawable = carGreenIcon;
						} else if (device.speed > 80 && device.speed <= 120) {
							mDrawable = carYellowIcon;
						} else if (device.speed > 120) {
							mDrawable = carRedIcon;
						}
					} else if (device.getState() == 1) {
						mDrawable = carBlueIcon;
					} else if (device.getState() == 2
							|| device.getState() == 4) {
						mDrawable = carGrayIcon;
					}

					if (mDrawable != null) {
						LatLng position = new LatLng(device.lat, device.lng);
						Bundle info = new Bundle();
						info.putString("imei", device.imei);
						info.putString("type", "overlay_marker");
						// The icon is rotated by minus the course and anchored at its centre, so
						// it points along the heading and turns about the vehicle's position.
						baiduMap.addOverlay(new MarkerOptions()
								.position(position)
								.icon(mDrawable)
								.zIndex(9)
								.draggable(false)
								.rotate(device.course * -1)
								.extraInfo(info)
								.anchor(0.5f, 0.5f));

					}
					// With detail labels on, the followed vehicle's label is hidden so it does not
					// cover its info window.
					if (showDetail) {
						boolean visible = true;
						if (imei != null && imei.equals(device.imei)) {
							if (followDevice) {
								visible = false;
							}
						}
						addDeviceOverlay(device, visible);
					}
				}
			}
		}
	}

	@Override
	protected void setSignalMode(boolean showSignal) {
		// Toggles the traffic layer.
		baiduMap.setTrafficEnabled(showSignal);
	}

	@Override
	protected void setMapMode(int mode) {
		// Mode 0 is the normal map; any other value selects satellite.
		if (mode == 0) {
			baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
		} else {
			baiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
		}
	}

	@Override
	protected void hideDeviceInfo() {
		// Besides closing the window, this stops following and marks no overlay shown, so
		// refreshDeviceList will not reopen anything.
		baiduMap.hideInfoWindow();
		hideCarInfo();
		followDevice = false;
		overlayShown = false;
	}

	@Override
	protected void locateSelf() {
		super.locateSelf();
		// With a fix the map jumps to it at zoom 18; without one but with GPS on, pendingUpdate
		// makes onReceiveLocation do the jump once a fix arrives.
		if (null != myLocationData
				&& (myLocationData.latitude != 0 || myLocationData.longitude != 0)) {
			LatLng position = new LatLng(myLocationData.latitude,
					myLocationData.longitude);
			mapZoom = 18;
			baiduMap.setMapStatus(MapStatusUpdateFactory
					.newLatLngZoom(position, mapZoom));
			shouldRefocus = true;
		} else if (StringUtils.isGpsOpen(getActivity())) {
			Toast.makeText(getActivity(), R.string.locating,
					Toast.LENGTH_SHORT).show();
			pendingUpdate = true;
			layoutZoomExpanded();
		} else {
			Toast.makeText(getActivity(), R.string.gps_not_open,
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void locateCar() {
		super.locateCar();

		// In beyond-limit mode only selectedDevice can be located.
		if (AllOnlineApp.isBeyondLimit) {
			if (selectedDevice != null) {
				showDevice(selectedDevice, true);
			}
		} else {
			if (deviceManager.getDeviceCount() > 0) {
				// An out-of-range index falls back to the first device; for example with 3
				// devices, index 5 becomes 0.
				if (selectedIndex < 0 || selectedIndex >= deviceManager.getDeviceCount()) {
					selectedIndex = 0;
				}
				String imei = deviceManager.getImei(selectedIndex);
				showDevice(DeviceManager.getInstance().getDevice(imei), true);
			}
		}
	}

	@Override
	protected void showDevice(Device device, boolean zoomToFit) {
		// zoomToFit is not used; devices with no state are ignored, and for the rest following is
		// turned on so later redraws keep the info window on them.
		if (device != null) {
			if (device.state != null) {
				updateCarInfo(device);
				shouldRefocus = true;
				followDevice = true;
				overlayShown = false;
			}
		}
	}

	@Override
	protected void moveMapTo(final double lat, final double lng,
			final float zoomLevel) {
		// A zoom level of 0 means no move at all; otherwise the map pans and then zooms in two
		// animations.
		if (zoomLevel != 0) {
			final MapStatusUpdate msu = MapStatusUpdateFactory
					.newLatLng(new LatLng(lat, lng));

			baiduMap.animateMapStatus(msu);
			final MapStatusUpdate zoom = MapStatusUpdateFactory
					.zoomTo(zoomLevel);
			baiduMap.animateMapStatus(zoom);
			shouldRefocus = true;
		}
	}

	/**
	 * Paired by position: each search's keyword is read back from imeiList at the same index in
	 * refreshMarkers.
	 */
	private ArrayList<PoiSearch> poiSearches;
	private ArrayList<PoiOverlay2> poiOverlays;

	/**
	 * Rebuilds both lists from scratch; with POI search off or no saved keywords the lists stay
	 * empty and nothing is searched.
	 */
	protected void initPoiSearch() {
		poiSearches = new ArrayList<PoiSearch>();
		poiOverlays = new ArrayList<PoiOverlay2>();

		if (AppSettings.getInstance(getActivity()).isPoiSearchEnabled()) {
			Set<String> tempInputList = AppSettings
					.getInstance(getActivity()).getPoiKeywords();
			if (tempInputList != null && !tempInputList.isEmpty()) {
				// imeiList is inherited and here holds the saved POI keywords rather than device
				// identifiers.
				imeiList = new ArrayList<String>((Set<String>) tempInputList);
			} else {
				return;
			}
			final int len = imeiList.size();
			String temp;
			for (int i = 0; i < len; i++) {
				temp = imeiList.get(i);
				if (StringUtils.isEmpty(temp)) {
					continue;
				}
				PoiSearch search = PoiSearch.newInstance();
				// The listener keeps the keyword so the overlay it builds can be labelled with it.
				search.setOnGetPoiSearchResultListener(new PoiResultListener(
						search, temp));

				poiSearches.add(search);
			}
		}
	}

	@Override
	protected void refreshMarkers() {
		// Old POI overlays are removed first; new ones are added asynchronously as each search
		// result arrives in PoiResultListener.
		for (PoiOverlay2 poiOverlay : poiOverlays) {
			poiOverlay.removeFromMap();
		}
		poiOverlays.clear();
		if (poiSearches != null && poiSearches.size() >= 1) {
			for (int i = 0; i < poiSearches.size(); i++) {
				PoiSearch poiSearch = poiSearches.get(i);
				String imei = imeiList.get(i);
				// Each search is limited to the current visible area, first page only.
				LatLngBounds bounds = baiduMap.getMapStatus().bound;
				poiSearch.searchInBound(new PoiBoundSearchOption()
						.bound(bounds).keyword(imei).pageNum(0));
			}
		}
	}

	private class PoiResultListener implements OnGetPoiSearchResultListener {
		PoiSearch search;
		String keyword;

		public PoiResultListener(PoiSearch search, String keyword) {
			this.search = search;
			this.keyword = keyword;
		}

		@Override
		public void onGetPoiResult(PoiResult result) {
			// No result or nothing found leaves the map as is; only a NO_ERROR result adds an
			// overlay.
			if (result == null
					|| result.error == SearchResult.ERRORNO.RESULT_NOT_FOUND) {
				return;
			}
			if (result.error == SearchResult.ERRORNO.NO_ERROR) {
				PoiOverlay2 po = new PoiOverlay2(baiduMap, keyword);
				po.setData(result);
				po.addToMap();
				// Kept so later passes can remove it or add it again after a map clear.
				poiOverlays.add(po);
			}
		}

		@Override
		public void onGetPoiDetailResult(PoiDetailResult result) {
			if (result.error != SearchResult.ERRORNO.NO_ERROR) {
			}
		}

		@Override
		public void onGetPoiIndoorResult(PoiIndoorResult result) {

		}
	}

	@Override
	protected void refreshDeviceList() {
		// Redraws everything: detail labels are removed, the map is cleared, then POIs, the POI
		// window, the own marker and the vehicles are added back in that order.
		if (overlays == null) {
			overlays = new ArrayList<Overlay>();
		}
		for (Overlay overlay : overlays) {
			overlay.remove();
		}
		overlays.clear();
		baiduMap.clear();
		// 显示地图poi标注
		if (poiOverlays != null && baiduMap.getMapStatus().zoom > 15) {
			for (PoiOverlay2 poiOverlay : poiOverlays) {
				if (poiOverlay != null) {
					poiOverlay.addToMap();
				}
			}
		}
		if (overlayShown) {
			if (selectedPoi != null) {
				showPoiInfo(selectedPoi);
			}
		}
		createPopupView();

		// Beyond-limit mode draws only the selected device.
		if (AllOnlineApp.isBeyondLimit) {
			if (beyondLimitSelected) {
				if (selectedDevice != null) {
					showDeviceState(selectedDevice.state);
					if (followDevice) {
						updateCarInfo(selectedDevice);
					}
				}
			}
		} else {
			String imei;
			if (deviceStates != null && deviceStates.size() > 0) {
				// For example 150 states are drawn directly by shareLocation, while 250 start an
				// asynchronous cluster task whose markers appear later.
				if (deviceStates.size() < 200) {
					shareLocation();
				} else {
					layoutZoomCompact();
				}

				// Following keeps the info window on the selected vehicle after every redraw.
				if (followDevice) {
					imei = deviceManager.getImei(selectedIndex);
					if (imei != null) {
						updateCarInfo(DeviceManager.getInstance().getDevice(
								imei));
					}
				}
			}
		}
	}

	@Override
	protected synchronized void showClusters(
			ArrayList<ClusterDevice> clusterDevices) {
		// Null comes from a cluster task started before any device states existed.
		if (clusterDevices == null) {
			return;
		}
		for (ClusterDevice clusterDevice : clusterDevices) {
			final LayoutInflater mInflater = LayoutInflater
					.from(getActivity());
			// Each cluster gets its own inflated label view, which is snapshotted into a bitmap
			// below.
			View dw_view = mInflater.inflate(R.layout.drawable_mark, null);
			TextView droid = (TextView) dw_view.findViewById(R.id.drawble_mark);
			droid.setPadding(3, 3, 3, 3);
			ArrayList<DeviceState> markers = new ArrayList<DeviceState>();
			markers = clusterDevice.getmMarkers();
			if (markers == null) {
				continue;
			}

			int countCurrentImeiCluster = markers.size();
			// Below zoom 15 a group of 2 or more shows as one count badge; at higher zoom, or for
			// a single vehicle, its members are drawn one by one.
			if (mapZoom < 15 && countCurrentImeiCluster >= 2) {
				droid.setText(String.valueOf(countCurrentImeiCluster));
				// clusterIconRes picks the badge background from the member count.
				droid.setBackgroundResource(clusterIconRes(countCurrentImeiCluster));// 设置聚合个数标注图标
				LatLng position = clusterDevice.getmCenterBaidu(1, 0);
				final Bundle info = new Bundle();
				// The cluster is stored in the marker so onMarkerClick can zoom to its members.
				info.putSerializable("cluster", clusterDevice);
				info.putString("type", "overlay_cluster");
				final BitmapDescriptor mbitmap = BitmapDescriptorFactory
						.fromView(dw_view);
				baiduMap.addOverlay(new MarkerOptions()
						.position(position).icon(mbitmap).zIndex(9)
						.draggable(false).extraInfo(info)
						.anchor(0.5f, 0.5f));

			} else {
				final boolean showDetail = AppSettings.getInstance(
						getActivity()).isShowDeviceDetail();
				String imei = deviceManager.getImei(selectedIndex);

				for (DeviceState device : markers) {
					BitmapDescriptor mDrawable = null;
					// Same colouring as shareLocation; states other than 0, 1 and 2 get no icon.
					if (device.getState() == 0) {
						if (device.speed <= 80) {
							mDrawable = carGreenIcon;
						} else if (device.speed > 80 && device.speed <= 120) {
							mDrawable = carYellowIcon;
						} else if (device.speed > 120) {
							mDrawable = carRedIcon;
						}
					} else if (device.getState() == 1) {
						mDrawable = carBlueIcon;
					} else if (device.getState() == 2) {
						mDrawable = carGrayIcon;
					}
					if (mDrawable != null) {

						LatLng position = new LatLng(device.lat, device.lng);
						Bundle info = new Bundle();
						info.putString("imei", device.imei);
						info.putString("type", "overlay_marker");
						baiduMap.addOverlay(
								new MarkerOptions().position(position)
										.icon(mDrawable).zIndex(9)
										.draggable(false)
										.rotate(device.course * -1)
										.extraInfo(info)
										.anchor(0.5f, 0.5f));

					}

					// A detail label is added for every member when labels are on, whatever its
					// state.
					if (showDetail) {
						boolean visible = true;
						if (imei != null && imei.equals(device.imei)) {
							if (followDevice) {
								visible = false;
							}
						}
						addDeviceOverlay(device, visible);
					}
				}
			}
		}
	}

	@Override
	protected void showDeviceState(DeviceState stateMsg) {
		// Draws one marker for a single state; nothing is drawn until device states exist, and
		// states 3 and 4 are skipped.
		if (deviceStates == null) {
			return;
		}
		if (stateMsg != null) {
			if (stateMsg.getState() == 3
					|| stateMsg.getState() == 4) {
				return;
			}

			BitmapDescriptor mDrawable = null;

			if (stateMsg.getState() == 0) {
				if (stateMsg.speed <= 80) {
					mDrawable = carGreenIcon;
				} else if (stateMsg.speed > 80 && stateMsg.speed <= 120) {
					mDrawable = carYellowIcon;
				} else if (stateMsg.speed > 120) {
					mDrawable = carRedIcon;
				}
			} else if (stateMsg.getState() == 1) {
				mDrawable = carBlueIcon;
			} else if (stateMsg.getState() == 2) {
				mDrawable = carGrayIcon;
			} else if (stateMsg.getState() == 4) {
				if (stateMsg.lat != 0 || stateMsg.lng != 0) {
					mDrawable = carGrayIcon;
				}
			}

			if (mDrawable != null) {
				LatLng position = new LatLng(stateMsg.lat, stateMsg.lng);
				Bundle info = new Bundle();
				info.putString("imei", stateMsg.imei);
				info.putString("type", "overlay_marker");
				baiduMap.addOverlay(new MarkerOptions()
						.position(position).icon(mDrawable).zIndex(9)
						.draggable(false).rotate(stateMsg.course * -1)
						.extraInfo(info).anchor(0.5f, 0.5f));
			}
		}
	}

	@Override
	protected void highlightImeis(ArrayList<String> imeis) {
		// The camera is fitted to every listed device that has a known state; unknown imeis are
		// skipped.
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		Device d;
		for (String imei : imeis) {
			d = DeviceManager.getInstance().getDevice(imei);
			if (d != null) {
				if (d.state != null) {
					builder.include(new LatLng(d.state.lat, d.state.lng));
				}
			}
		}
		baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngBounds(builder
				.build()));
		shouldRefocus = true;
	}

	public View addDeviceOverlay(DeviceState stateMsg, boolean visible) {
		// The parent builds the label view, which is turned into a bitmap for the marker.
		final View v = super.buildMarkerView(stateMsg);
		final LatLng p = new LatLng(stateMsg.lat, stateMsg.lng);

		final Bundle info = new Bundle();
		// Only the imei is stored, with no type, so onMarkerClick matches labels by imei but
		// ignores clicks on them.
		info.putString("imei", stateMsg.imei);

		Overlay m = baiduMap.addOverlay(new MarkerOptions()
				.position(p)
				.icon(BitmapDescriptorFactory.fromView(v))
				.zIndex(9)
				.extraInfo(info)
				.draggable(false));
		// Visibility is set after adding so the label can start hidden for the followed vehicle;
		// callers here ignore the result, which is null.
		overlays.add(m);
		m.setVisible(visible);
		return null;
	}

	@Override
	protected void resetSelection() {
		// Removes every overlay from the map.
		baiduMap.clear();
	}

	@Override
	public void onStart() {

		super.onStart();
		// The flag is cleared first, then POI overlays are removed and searches rebuilt from the
		// current keywords; new overlays appear on the next refreshMarkers.
		if (AppSettings.getInstance(getActivity()).isNeedRefresh()) {
			AppSettings.getInstance(getActivity()).setNeedRefresh(false);
			if (poiOverlays != null) {
				for (PoiOverlay2 poiOverlay : poiOverlays) {
					poiOverlay.removeFromMap();
				}
				poiOverlays.clear();
			}
			initPoiSearch();
		}
	}

	@Override
	public void onResume() {
		/**
		 * MapView 的生命周期与Activity 同步。当activity 恢复时需调用MapView.onResume()
		 */
		if (mapView != null) {
			mapView.onResume();
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		/**
		 * MapView 的生命周期与Activity 同步。当activity 挂起时需调用MapView.onPause()
		 */
		if (mapView != null) {
			mapView.onPause();
		}

		super.onPause();
		// Also stops location updates while the fragment is paused.
		layoutControlsHidden();
	}

	@Override
	public void onDestroy() {
		/**
		 * 清空overlay
		 */
		if (baiduMap != null) {
			baiduMap.clear();
		}

		/**
		 * 销毁MapView
		 */
		if (mapView != null) {
			mapView.onDestroy();
		}

		/**
		 * 取消聚合任务
		 */
		if (clusterTask != null) {
			// Keeps a finished task from drawing clusters onto a destroyed map.
			clusterTask.cancel(true);
		}

		/**
		 * 停止定位 反注册监听
		 */
		layoutControlsHidden();
		layoutControlsShown();
		// The icons are released last, after the map that used them has been destroyed.
		if (carGrayIcon != null) {
			carGrayIcon.recycle();
		}
		if (carGreenIcon != null) {
			carGreenIcon.recycle();
		}
		if (carBlueIcon != null) {
			carBlueIcon.recycle();
		}
		if (carYellowIcon != null) {
			carYellowIcon.recycle();
		}
		if (carRedIcon != null) {
			carRedIcon.recycle();
		}

		// markerIcon is the own-position marker bitmap made by createMarkerIcon.
		if (markerIcon != null) {
			markerIcon.recycle();
		}
		super.onDestroy();
	}
	@Override
	public void onMapStatusChangeStart(MapStatus arg0, int arg1) {

	}
}
