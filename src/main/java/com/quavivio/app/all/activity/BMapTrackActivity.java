/*
 * Shows a tracked device on a Baidu map together with the phone's own position, the device's path
 * so far and keyword searches for nearby places. Device updates arrive through updateMapDevice,
 * which appends to trackPoints and redraws the green track, the device marker and the red line to
 * the phone. Phone fixes arrive through onReceiveLocation and carry a compass bearing computed by
 * the accelerometer and magnetometer listener. onCreate must run first because it builds the map,
 * the location client and the sensor objects that onResume starts and onPause stops. When the map
 * settles above zoom 15, place searches run for each saved keyword inside the visible bounds, and
 * their result markers open an info window when tapped.
 */
package com.quavivio.app.all.activity;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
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
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.navi.BaiduMapNavigation;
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
import com.quavivio.app.all.R;
import com.quavivio.app.all.bean.Device;
import com.quavivio.app.all.bean.DeviceState;
import com.quavivio.app.all.map.baidu.PoiOverlay2;
import com.quavivio.app.framework.util.AppCleaner;
import com.quavivio.app.framework.util.StringUtils;
import com.quavivio.app.util.AppSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 百度地图，设备轨迹跟踪页面。
 */

public class BMapTrackActivity extends TrackParentActivity implements BDLocationListener, BaiduMap.OnMapClickListener, BaiduMap.OnMapLoadedCallback,
		BaiduMap.OnMapLongClickListener, BaiduMap.OnMapStatusChangeListener, BaiduMap.OnMarkerClickListener {

	/*********************** member variables ************************/
	private SensorManager sensorManager;
	private Sensor accelerometerSensor;
	private Sensor magneticSensor;
	private SensorEventListener sensorListener;
	/**
	 * Latest raw readings from each sensor, combined in the listener into a rotation matrix.
	 */
	private float accelerometerValues[] = new float[3];
	private float magnetometerValues[] = new float[3];
	/**
	 * Kept in degrees in the range 0 to 360 and used as the direction of each phone location
	 * record.
	 */
	private float bearing = 0; // 设备当前的方位角度值

	private LocationClient locationClient = null;
	private LocationClientOption locationOption;
	private Polyline historyPolyline; // 历史轨迹
	/**
	 * Device positions in arrival order; the first entry is the start point added by cancelToast,
	 * and each updateMapDevice call appends one more.
	 */
	private ArrayList<LatLng> trackPoints = new ArrayList<LatLng>();
	private Polyline deviceLinePolyline; // 设备与手机位置的线
	private MyLocationData myLocationData = null;
	private Marker deviceMarker; // 设备 Marker
	private Marker startMarker; // 轨迹启点 Marker

	private InfoWindow infoWindow;
	private boolean infoWindowShown = false;
	private PoiInfo selectedPoi = null;
	/**
	 * poiSearches and poiKeywords are parallel lists: entry i of each belongs to the same search,
	 * which requestFence relies on when it reads both by the same index.
	 */
	private ArrayList<PoiSearch> poiSearches;
	private ArrayList<PoiOverlay2> poiOverlays;
	private int pendingPoiCount;
	private ArrayList<String> poiKeywords;
	/**
	 * Map status at the end of the previous gesture or animation, compared with the new one to
	 * decide whether the zoom label and place searches need refreshing; null until the first
	 * change finishes.
	 */
	private MapStatus lastMapStatus;

	private final String logTag = "TrackActivity"; // 标签
	// 地图跟随状态
	private double followLatitude = 0;
	private double followLongitude = 0;
	private boolean followingDevice = false;

	private MapView mapView = null;
	private BaiduMap baiduMap = null;
	/**
	 * Counts phone fixes received; updateMapDevice checks that it is above zero before setting
	 * trackStarted.
	 */
	private long locationUpdateCount = 0;
	private boolean trackStarted = false;

	// 通过系统设置小部件切换GPS开关
	private void toggleGps() {
		// Sends a broadcast to the system settings widget provider, wrapped in a PendingIntent
		// with request code 0 and no flags; a cancelled intent only prints its stack trace.
		Intent intent = new Intent();
		intent.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");
		intent.addCategory("android.intent.category.ALTERNATIVE");
		intent.setData(Uri.parse("custom:3"));
		try {
			PendingIntent.getBroadcast(this, 0, intent, 0).send();
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}

	public boolean isGpsEnabled(Context context) {
		// Reads the comma-joined list of allowed providers from secure settings; a null list
		// counts as GPS off.
		String providers = Settings.Secure.getString(context.getContentResolver(), "location_providers_allowed");
		return providers != null ? providers.contains("gps") : false;
	}

	private void findIntervalIndex() {
		// Both lists are created even when searching is off, so requestFence and
		// onMapStatusChangeFinish can iterate them.
		poiSearches = new ArrayList<PoiSearch>();
		poiOverlays = new ArrayList<PoiOverlay2>();
		if (AppSettings.getInstance(this).isPoiSearchEnabled()) {
			Set<String> set = AppSettings.getInstance(this).getPoiKeywords();
			// With no saved keywords, poiKeywords stays unset, but poiSearches is empty, so
			// requestFence returns before reading it.
			if (set == null || set.isEmpty()) {
				return;
			}

			// 只保留非空关键字，使其与 poiSearches 一一对应
			poiKeywords = new ArrayList<String>();

			for (String keyword : set) {
				// Blank keywords are skipped before either add, keeping the two lists the same
				// length.
				if (StringUtils.isEmpty(keyword)) {
					continue;
				}
				poiKeywords.add(keyword);
				PoiSearch poiSearch = PoiSearch.newInstance();
				// Each listener keeps its own keyword so that its results can be labelled with
				// that keyword in the overlay.
				poiSearch.setOnGetPoiSearchResultListener(new PoiSearchListener(poiSearch, keyword));
				poiSearches.add(poiSearch);
			}
		}
	}

	private void requestFence() {
		// Old result markers are taken off the map and dropped from the list before new searches
		// start, so results from different viewports do not pile up.
		for (PoiOverlay2 markerPoi : poiOverlays) {
			markerPoi.removeFromMap();
		}
		poiOverlays.clear();
		if (poiSearches == null || poiSearches.size() < 1) {
			return;
		}
		for (int i = 0; i < poiSearches.size(); i++) {
			PoiSearch poiSearch = poiSearches.get(i);
			String keyword = poiKeywords.get(i);

			// Bounds are read from the current map status for each keyword, so every search covers
			// the area visible now; only page 0 of the results is requested.
			LatLngBounds bound = baiduMap.getMapStatus().bound;
			PoiBoundSearchOption option = new PoiBoundSearchOption();
			option.bound(bound);
			option.keyword(keyword);
			option.pageNum(0);
			poiSearch.searchInBound(option);
		}
	}

	private void showPoiInfo(PoiInfo info) {
		if (info != null) {
			poiNameView.setText(info.name);
			poiAddressView.setText(info.address);
			if (!StringUtils.isEmpty(info.phoneNum)) {
				poiPhoneView.setText(info.phoneNum);
				poiPhoneView.setVisibility(View.VISIBLE);
			} else {
				poiPhoneView.setVisibility(View.GONE);
			}

			// The popup is anchored at the place's location with a y offset of -5; infoWindowShown
			// lets the zoom-out handler know it must hide it.
			infoWindow = new InfoWindow(poiPopupView, info.location, -5);
			baiduMap.showInfoWindow(infoWindow);
			infoWindowShown = true;

			selectedPoi = info;
		}
	}

	/**
	 * Receives the asynchronous results of one keyword's search and turns a successful result into
	 * a PoiOverlay2 drawn on the map.
	 */
	private class PoiSearchListener implements OnGetPoiSearchResultListener {

		PoiSearch search;
		String keyword;

		public PoiSearchListener(PoiSearch search, String keyword) {
			this.search = search;
			this.keyword = keyword;
		}

		@Override
		public void onGetPoiResult(PoiResult result) {
			// Null and not-found results are ignored; of the remaining error codes only NO_ERROR
			// produces an overlay, which is stored in poiOverlays so the next requestFence or
			// zoom-out can remove it.
			if (result != null && result.error != SearchResult.ERRORNO.RESULT_NOT_FOUND) {
				if (result.error == SearchResult.ERRORNO.NO_ERROR) {
					PoiOverlay2 poiOverlay = new PoiOverlay2(baiduMap, keyword);
					poiOverlay.setData(result);
					poiOverlay.addToMap();
					poiOverlays.add(poiOverlay);
				}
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
	public void onResume() {
		// Sensors and location updates are restarted before the map view resumes; onPause stops
		// both again.
		showMapChooser();

		if (mapView != null) {
			mapView.onResume();
		}

		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 初始化地图
		mapView = new MapView(this);
		// Added at index 0, so the map sits beneath the other views already in mapLayout.
		mapLayout.addView(mapView, 0);
		baiduMap = mapView.getMap();
		zoomControl.setMap(mapView);
		// Order matters: initViews needs baiduMap, and zoomToDevice uses the device position
		// before showDevice draws it.
		initViews();
		zoomToDevice();
		showDevice(device);
		findIntervalIndex();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onPause() {
		// Stops sensor listening and location updates while the page is hidden.
		unregisterSensors();
		if (mapView != null) {
			mapView.onPause();
		}
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroy() {
		// 清除所有点覆盖物
		if (baiduMap != null) {
			baiduMap.clear(); // 注意，只是清除覆盖物，而非清除地图
			baiduMap.setMyLocationEnabled(false);
		}
		if (mapView != null) {
			mapView.onDestroy();
		}
		// The location listener is only unregistered here; starting and stopping happen in
		// onResume and onPause.
		unregisterLocation();
		AppCleaner.release();
		// A failure while finishing navigation is printed and does not stop super.onDestroy from
		// running.
		try{
			BaiduMapNavigation.finish(this);
		}catch(Exception e){
			e.printStackTrace();
		}
		super.onDestroy();
	}

	/**
	 * 初始化方位传感器
	 */
	private void requestDeviceState() {
		// Only builds the sensor objects and the listener; registration happens in showMapChooser
		// on each resume.
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		sensorListener = new SensorEventListener() {
			@Override
			public void onSensorChanged(SensorEvent event) {
				// Each event refreshes only the reading of the sensor that sent it; the other
				// sensor keeps its last value.
				if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
					magnetometerValues = event.values;
				}
				if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
					accelerometerValues = event.values;
				}

				float[] values = new float[3];
				float[] R = new float[9];
				// getOrientation puts the azimuth in radians, from -pi to pi, into values[0].
				SensorManager.getRotationMatrix(R, null, accelerometerValues, magnetometerValues);
				SensorManager.getOrientation(R, values);
				float newBearing = (float) Math.toDegrees(values[0]);
				// Negative angles are wrapped into 0 to 360; for example, -90 degrees becomes 270.
				if (newBearing < 0) {
					newBearing += 360;
				}
				// Changes of one degree or less are ignored: a bearing of 45.0 stays put for a
				// reading of 45.8 but becomes 46.5 for that reading.
				if (Math.abs(bearing - newBearing) > 1) {
					bearing = newBearing;
				}

			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}
		};
	}

	private void showMapChooser() {
		// Registers the orientation listener for both sensors at the normal rate, then starts the
		// location client; exceptions from registration are swallowed.
		try {
			sensorManager.registerListener(sensorListener, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
			sensorManager.registerListener(sensorListener, magneticSensor, SensorManager.SENSOR_DELAY_NORMAL);
		} catch (Exception e) {
		}
		if (locationClient != null) {
			locationClient.start();
		}

	}

	// 关闭方位传感器
	private void unregisterSensors() {
		// Unregisters the listener from every sensor it was registered for and also stops location
		// updates, which showMapChooser restarts.
		try {
			sensorManager.unregisterListener(sensorListener);
		} catch (Exception e) {
		}
		if (locationClient != null) {
			locationClient.stop();
		}
	}

	// 关闭定位传感器
	private void unregisterLocation() {
		if (locationClient != null) {
			locationClient.unRegisterLocationListener(this);
		}
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		// The record's direction is the compass bearing from the sensors, not the phone's
		// direction of travel.
		if (location != null) {
			// 构造定位数据
			myLocationData = new MyLocationData.Builder().accuracy(location.getRadius()).direction(bearing).latitude(location.getLatitude())
					.longitude(location.getLongitude()).satellitesNum(location.getSatelliteNumber()).build();

			// The line is drawn from the new record before it is handed to the map, so hasPhoneFix
			// inside drawDeviceLine sees this fix.
			drawDeviceLine();
			// 设置定位数据
			baiduMap.setMyLocationData(myLocationData);
			locationUpdateCount++;
			// Refreshes the distance text now that a new phone position is known.
			updateStatusViews();
		}
	}

	@Override
	public void onMapLongClick(LatLng latLng) {
	}

	@Override
	public void onMapStatusChange(MapStatus status) {
	}

	@Override
	public void onMapStatusChangeFinish(MapStatus status) {
		// The status is read back from the map rather than taken from the argument.
		MapStatus mapStatus = baiduMap.getMapStatus();
		if (lastMapStatus == null || lastMapStatus.zoom != mapStatus.zoom) {
			zoomControl.updateZoomLevel(mapStatus.zoom);
		}

		// Searches rerun only above zoom 15, and only after a zoom change or a pan of more than
		// 200 pixels; for example, panning 150 pixels at zoom 17 keeps the existing results.
		if ((lastMapStatus == null || lastMapStatus.zoom != mapStatus.zoom || distanceInPixels(baiduMap, lastMapStatus.target, mapStatus.target) > 200)
				&& mapStatus.zoom > 15.0) {
			requestFence();
		}

		// At zoom 15 or below, the result markers are taken off the map and any open popup is
		// hidden; the overlays stay in the list until the next requestFence removes and clears
		// them.
		if (poiOverlays != null && poiOverlays.size() != 0 && mapStatus.zoom <= 15.0) {
			for (PoiOverlay2 poiOverlay : poiOverlays) {
				poiOverlay.removeFromMap();
			}
			if (infoWindowShown) {
				baiduMap.hideInfoWindow();
				infoWindowShown = false;
			}
		}

		lastMapStatus = baiduMap.getMapStatus();

		if (followingDevice) {
			// 地图中心偏离跟随点后取消跟随
			LatLng beforeLocation = new LatLng(followLatitude, followLongitude);
			LatLng afterLocation = lastMapStatus.target;
			double distance = DistanceUtil.getDistance(beforeLocation, afterLocation);
			// Moving the map centre more than 10 metres away switches the location layer back to
			// NORMAL mode with direction shown and the default icon, which ends following.
			if ((double) distance > 10) {
				MyLocationConfiguration config = new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, null);
				baiduMap.setMyLocationConfigeration(config);
				followingDevice = false;
			}
		}
	}

	@Override
	public void onMapStatusChangeStart(MapStatus status) {
	}

	@Override
	public void onMapStatusChangeStart(MapStatus status, int reason) {
	}

	/**
	 * Converts a ground distance into screen pixels at the current scale; any null argument gives
	 * 0 pixels.
	 */
	private float distanceInPixels(BaiduMap baiduMap, LatLng latLng1, LatLng latLng2) {
		if (baiduMap == null || latLng1 == null || latLng2 == null) {
			return 0f;
		} else {
			float meters = (float) DistanceUtil.getDistance(latLng1, latLng2);
			float pixels = baiduMap.getProjection().metersToEquatorPixels(meters);
			return pixels;
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Taps on the device marker are consumed with no action.
		if (marker == deviceMarker) {
			return true;
		}

		// Place markers carry a bundle whose type is overlay_poi and whose poiInfo parcelable
		// holds the place; any other marker falls through.
		Bundle bundle = marker.getExtraInfo();
		if (bundle != null) {
			String info = bundle.getString("type");
			if (info != null) {
				if (info.equals("overlay_poi")) {
					PoiInfo poiInfo = bundle.getParcelable("poiInfo");
					if (poiInfo != null) {
						showPoiInfo(poiInfo);
					}
				}
			}
		}

		// Returning false lets the map continue its default marker-click handling.
		return false;
	}

	/**
	 * 绘制轨迹
	 */
	private void drawTrackLine() {
		// A line needs at least two points, so nothing is drawn until the second device position
		// arrives.
		if (trackPoints == null || trackPoints.size() < 2) {
			return;
		}

		// 绘制设备刷新轨迹点
		if (historyPolyline != null) {
			// The previous line is removed and a new one is built from the whole point list, so
			// each redraw replaces the overlay.
			historyPolyline.remove();
		}
		PolylineOptions polylineOption = new PolylineOptions().width(7).color(Color.argb(255, 0, 255, 0)).points(trackPoints);
		historyPolyline = (Polyline) (baiduMap.addOverlay(polylineOption));
	}

	/**
	 * 绘制设备与手机位置的连线
	 */
	private void drawDeviceLine() {
		// Both ends must be known: the device's stored position and a real phone fix.
		if (device == null || device.state == null || !hasPhoneFix()) {
			return;
		}

		if (deviceLinePolyline != null) {
			deviceLinePolyline.remove();
		}

		List<LatLng> points = new ArrayList<LatLng>();
		points.add(new LatLng(device.state.lat, device.state.lng));
		points.add(new LatLng(myLocationData.latitude, myLocationData.longitude));
		PolylineOptions polylineOption = new PolylineOptions().width(7).color(Color.argb(255, 255, 0, 0)).points(points);
		deviceLinePolyline = (Polyline) (baiduMap.addOverlay(polylineOption));
	}

	// 刷新设备Marker位置
	private void updateDeviceMarker() {
		if (device == null || device.state == null) {
			return;
		}

		// The course is negated for the marker rotation; for example, a course of 90 gives -90.
		deviceMarker.setRotate(-1 * device.state.course);
		LatLng deviceLatLng = new LatLng(device.state.lat, device.state.lng);
		deviceMarker.setPosition(deviceLatLng);
	}

	@Override
	public void onMapClick(LatLng latLng) {
		// A tap anywhere on the map outside a marker closes the popup.
		baiduMap.hideInfoWindow();
		infoWindowShown = false;
	}

	@Override
	public boolean onMapPoiClick(MapPoi mapPoi) {
		return false;
	}

	@Override
	public void onMapLoaded() {
	}

	@Override
	protected void cancelToast() {
		// The first call snapshots the device position into currentDevice as the track start, adds
		// it as the first track point and places a half-transparent start marker.
		if (currentDevice == null) {
			currentDevice = new Device();
			currentDevice.state = new DeviceState();
			currentDevice.state.lat = device.state.lat;
			currentDevice.state.lng = device.state.lng;
			LatLng endPoint = new LatLng(currentDevice.state.lat, currentDevice.state.lng);
			trackPoints.add(endPoint);
			BitmapDescriptor iconStart = BitmapDescriptorFactory.fromResource(R.drawable.history_start_point);
			OverlayOptions option = new MarkerOptions().position(endPoint).icon(iconStart).zIndex(9).perspective(false).anchor(0.5f, 0.5f);
			startMarker = (Marker) (baiduMap.addOverlay(option));
			startMarker.setAlpha(0.5f);
		} else {
			// 设备未移动时起点半透明显示
			if (isSameLocation(currentDevice.state.lat, currentDevice.state.lng, device.state.lat, device.state.lng)) {
				startMarker.setAlpha(0.5f);
			} else {
				startMarker.setAlpha(1);
			}
		}
		// The device marker is rebuilt on each call with the current icon resource and rotation;
		// setToTop keeps it above the start marker, which shares zIndex 9.
		if (deviceMarker != null) {
			deviceMarker.remove();
		}
		// 创建绘制终点
		LatLng deviceLocationPoint = new LatLng(device.state.lat, device.state.lng);
		BitmapDescriptor iconEnd = BitmapDescriptorFactory.fromResource(markerIconRes);
		OverlayOptions option = new MarkerOptions().position(deviceLocationPoint).icon(iconEnd).zIndex(9).perspective(false).rotate(-1 * device.state.course)
				.anchor(0.5f, 0.5f);
		deviceMarker = (Marker) (baiduMap.addOverlay(option));
		deviceMarker.setToTop();
	}

	private void zoomToDevice() {
		MapStatus.Builder builder = new MapStatus.Builder();
		// Zoom 17 is always applied; without a device position, only the zoom changes and the
		// centre stays where it is.
		builder.zoom(17);
		if (device != null && device.state != null) {
			builder.target(new LatLng(device.state.lat, device.state.lng));
		}
		// 修改地图状态
		baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
	}

	protected void initViews() {
		requestDeviceState();

		// The location client reports bd09ll coordinates in high-accuracy mode, with addresses,
		// every 10000 ms (10 seconds), to onReceiveLocation.
		locationClient = new LocationClient(getApplicationContext());
		myLocationData = new MyLocationData.Builder().build();

		locationOption = new LocationClientOption();
		locationOption.setProdName("demoLoc");
		locationOption.setCoorType("bd09ll");
		locationOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		locationOption.setIsNeedAddress(true);
		locationOption.setScanSpan(10000);
		locationClient.setLocOption(locationOption);
		locationClient.registerLocationListener(this);

		// 监听地图加载完成
		baiduMap.setOnMapLoadedCallback(this);
		// 监听地图状态改变
		baiduMap.setOnMapStatusChangeListener(this);
		// 监听地图长按
		baiduMap.setOnMapLongClickListener(this);
		// 监听地图点击
		baiduMap.setOnMapClickListener(this);
		// 监听地图Marker点击
		baiduMap.setOnMarkerClickListener(this);

		// The map's built-in zoom buttons are hidden; zoom is shown through zoomControl, which
		// onMapStatusChangeFinish keeps updated.
		mapView.showScaleControl(true);
		mapView.showZoomControls(false);

		// 开启地图定位图层
		baiduMap.setMyLocationEnabled(true);

		UiSettings mUiSettings  = baiduMap.getUiSettings();
		// Tilt and rotation gestures are turned off.
		mUiSettings.setOverlookingGesturesEnabled(false);
		mUiSettings.setRotateGesturesEnabled(false);
		mUiSettings.setOverlookingGesturesEnabled(false);
		// 体验用户限制地图缩放范围
		if (AllOnlineApp.sAccount.equals("\u4f53\u9a8c\u7528\u6237")) {
			baiduMap.setMaxAndMinZoomLevel(13, 3);
		}

		// 设置路况图层
		setSignalLayer(signalEnabled);
	}

	@Override
	protected void setSignalLayer(boolean isSet) {
		baiduMap.setTrafficEnabled(isSet);
	}

	@Override
	protected void setMapMode(int mode) {
		// Mode 0 gives the normal map, and any other value gives the satellite map.
		if (mode == 0) {
			baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
		} else {
			baiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
		}
	}

	@Override
	protected void updateMapDevice(Device device) {
		// trackStarted turns true on the first device update after a phone fix has been received,
		// and then stays true.
		if (locationUpdateCount > 0 && !trackStarted) {
			trackStarted = true;
		}
		// The parameter shadows the field: the new point comes from the passed device, while the
		// marker, the lines and showDevice use this.device.
		trackPoints.add(new LatLng(device.state.lat, device.state.lng));
		updateDeviceMarker();
		drawTrackLine();
		drawDeviceLine();
		showDevice(this.device);
		// When the inherited mode is 0, the map pans to each new device position.
		if (mode == 0) {
			MapStatusUpdate update = MapStatusUpdateFactory.newLatLng(new LatLng(device.state.lat, device.state.lng));
			baiduMap.animateMapStatus(update);
		}
	}

	/** The location data starts as 0,0 before the first fix, so a phone position of exactly 0,0 is no fix. */
	private boolean hasPhoneFix() {
		return myLocationData != null && (myLocationData.latitude != 0 || myLocationData.longitude != 0);
	}

	@Override
	protected void updateStatusViews() {
		if (device == null || device.state == null) {
			return;
		}

		// Without a phone fix no distance is shown.
		if (!hasPhoneFix()) {
			return;
		}

		double d = DistanceUtil.getDistance(new LatLng(device.state.lat, device.state.lng), new LatLng(myLocationData.latitude, myLocationData.longitude));
		String text = "";
		// Over 1000 metres the distance is shown in kilometres with one decimal, so 2345 m shows
		// 2.3 with the km unit, and 850 m shows 850.0 with the metre unit.
		if (d > 1000) {
			text = String.format("%1$.1f%2$s", d / 1000.0, getString(R.string.unit_meter_km));
		} else {
			text = String.format("%1$.1f%2$s", d, getString(R.string.unit_meter));
		}
		final String dText = text;
		// The view is updated in a Runnable posted to the inherited handler.
		handler.post(new Runnable() {
			@Override
			public void run() {
				distanceView.setText(dText);
			}
		});
	}

	protected void startRefresh() {
	}

	@Override
	protected void moveTo(double lat, double lon) {
		MapStatusUpdate update = MapStatusUpdateFactory.newLatLng(new LatLng(lat, lon));
		baiduMap.animateMapStatus(update);
	}

	@Override
	protected void animateTo(double lat, double lon, float zoom) {
		// Skipped when the point is exactly 0,0 or the zoom is 0.
		if ((lat != 0 || lon != 0) && zoom != 0) {
			MapStatusUpdate update = MapStatusUpdateFactory.newLatLngZoom(new LatLng(lat, lon), zoom);
			baiduMap.animateMapStatus(update);
		}
	}

	@Override
	protected void setZoom(float zoom) {
		// Zooms around the phone's last fix and does nothing when the zoom is 0 or there is no fix yet.
		if (!hasPhoneFix() || zoom == 0) {
			return;
		}

		MapStatusUpdate update = MapStatusUpdateFactory.newLatLngZoom(new LatLng(myLocationData.latitude, myLocationData.longitude), zoom);
		baiduMap.animateMapStatus(update);
	}

	@Override
	protected void openBaiduMap() {
		// The coordinates are handed on unchanged here, while openAmap and openTencentMap pass
		// them through convertCoordinates first.
		if (!hasPhoneFix() || device == null || device.state == null) {
			Toast.makeText(this, R.string.redpacket_location_fail, Toast.LENGTH_SHORT).show();
			return;
		}

		// Copied into the inherited fields before super.openBaiduMap runs.
		myLat = myLocationData.latitude;
		myLng = myLocationData.longitude;

		deviceLat = device.state.lat;
		deviceLng = device.state.lng;
		super.openBaiduMap();
	}

	@Override
	protected void openAmap() {
		if (myLocationData == null || device == null || device.state == null) {
			Toast.makeText(this, R.string.redpacket_location_fail, Toast.LENGTH_SHORT).show();
			return;
		}

		// Both the phone and the device positions go through StringUtils.convertCoordinates before
		// being passed on.
		double[] myPosition = StringUtils.convertCoordinates(myLocationData.latitude, myLocationData.longitude);
		double[] devicePosition = StringUtils.convertCoordinates(device.state.lat, device.state.lng);
		// Index 0 of each converted pair is taken as the latitude and index 1 as the longitude.
		myLat = myPosition[0];
		myLng = myPosition[1];
		deviceLat = devicePosition[0];
		deviceLng = devicePosition[1];
		super.openAmap();
	}

	@Override
	protected void openTencentMap() {
		if (!hasPhoneFix() || device == null || device.state == null) {
			Toast.makeText(this, R.string.redpacket_location_fail, Toast.LENGTH_SHORT).show();
			return;
		}

		// Converted the same way as for openAmap, with the phone and device positions each
		// producing a latitude and longitude pair.
		double[] myPosition = StringUtils.convertCoordinates(myLocationData.latitude, myLocationData.longitude);
		double[] devicePosition = StringUtils.convertCoordinates(device.state.lat, device.state.lng);
		myLat = myPosition[0];
		myLng = myPosition[1];
		deviceLat = devicePosition[0];
		deviceLng = devicePosition[1];
		super.openTencentMap();
	}
}
