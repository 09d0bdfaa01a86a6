/*
 * Shows a tracked device on an AMap map together with the phone's own location, a trail of device
 * positions, nearby POI search results and driving routes between the two. onCreate puts a MapView
 * into the parent's layout, registers this activity as map and route listener in initViews, and
 * then sets up the location client in stopRefresh. Device updates arrive through updateMapDevice,
 * which extends the trail, redraws the device and re-runs the POI search when zoomed in past 13.
 * Location fixes set myLocation, which updateStatusViews turns into a red straight line and
 * distance text. The location client starts in onResume, stops in onPause and is destroyed in
 * onDestroy.
 */
package com.quavivio.app.all.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationClientOption.AMapLocationMode;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMap.InfoWindowAdapter;
import com.amap.api.maps.AMap.OnCameraChangeListener;
import com.amap.api.maps.AMap.OnInfoWindowClickListener;
import com.amap.api.maps.AMap.OnMapClickListener;
import com.amap.api.maps.AMap.OnMapLoadedListener;
import com.amap.api.maps.AMap.OnMapLongClickListener;
import com.amap.api.maps.AMap.OnMarkerClickListener;
import com.amap.api.maps.AMap.OnMarkerDragListener;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.LocationSource.OnLocationChangedListener;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.overlay.DrivingRouteOverlay;
import com.amap.api.maps.overlay.PoiOverlay;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.AMapNaviViewListener;
import com.amap.api.navi.model.AMapLaneInfo;
import com.amap.api.navi.model.AMapNaviCross;
import com.amap.api.navi.model.AMapNaviInfo;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapNaviTrafficFacilityInfo;
import com.amap.api.navi.model.NaviInfo;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.amap.api.services.poisearch.PoiSearch.OnPoiSearchListener;
import com.amap.api.services.poisearch.PoiSearch.Query;
import com.amap.api.services.poisearch.PoiSearch.SearchBound;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.RouteSearch.FromAndTo;
import com.amap.api.services.route.RouteSearch.OnRouteSearchListener;
import com.amap.api.services.route.WalkRouteResult;
import com.autonavi.tbt.TrafficFacilityInfo;
import com.quavivio.app.all.R;
import com.quavivio.app.all.bean.Device;
import com.quavivio.app.all.bean.DeviceState;
import com.quavivio.app.all.map.amap.NaviCustomActivity;
import com.quavivio.app.framework.util.AppCleaner;
import com.quavivio.app.framework.util.CoordinateConverter;
import com.quavivio.app.framework.util.StringUtils;
import com.quavivio.app.util.AppSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Suppresses lint's NewApi check for the whole class; the repeated entries all name that one
 * check.
 */
@SuppressLint({ "NewApi", "NewApi", "NewApi", "NewApi", "NewApi", "NewApi", "NewApi" })
public class AMapTrackActivity extends TrackParentActivity implements
		OnCameraChangeListener, OnInfoWindowClickListener, OnMapClickListener,
		OnMapLoadedListener, OnMapLongClickListener, OnMarkerClickListener,
		OnMarkerDragListener, LocationSource, AMapNaviListener,
		AMapNaviViewListener, OnPoiSearchListener, OnRouteSearchListener,
		AMapLocationListener {

	// Created in code rather than inflated, so every MapView lifecycle call below must be
	// forwarded by hand.
	private MapView mapView;
	private AMap aMap;
	private UiSettings mapUiSettings;
	private Polyline distanceLine;
	private PoiResult poiResult; // poi返回的结果
	private PoiOverlay poiOverlay;// poi图层;
	private List<PoiItem> poiItems;// poi数据
	private Query poiQuery;// Poi查询条件类
	// Queries issued by the latest searchPoi call; onPoiSearched drops any result whose query is
	// no longer in this list.
	private List<Query> poiQueries = new ArrayList<Query>();
	private PoiSearch poiSearch;
	// Last POI marker tapped; onMapClick hides its info window.
	private Marker selectedMarker;
	private boolean followDevice;// 如果是 true 则地图随设备移动而移动
	private CameraPosition cameraPosition;// 地图的坐标位置
	private Marker deviceMarker;// 设备标记
	private Marker startMarker;// 起始点标记
	private NaviLatLng naviStart;// 起始点
	private NaviLatLng naviEnd;// 终点
	private PolylineOptions trackPolylineOptions;// 轨迹pl
	private OnLocationChangedListener locationChangedListener;
	private AMapLocationClient locationClient;
	private AMapLocationClientOption locationOption;
	private RouteSearch routeSearch;
	private DriveRouteResult driveRouteResult;
	private final String tag = "ThirdFragment";
	// searchPoi removes all of these from the map before a new search starts.
	private List<Marker> poiMarkers = new ArrayList<Marker>();// 搜索出来的Pois的标记
	private ArrayList<NaviLatLng> naviPoints = new ArrayList<NaviLatLng>();
	private ArrayList<NaviLatLng> naviWayPoints = new ArrayList<NaviLatLng>();
	// Between updates this holds only the last drawn point, so the next segment starts there;
	// onStop sets it to null and both cancelToast and updateMapDevice recreate it when needed.
	private ArrayList<LatLng> trackPoints = new ArrayList<LatLng>();// 存储的轨迹
	private boolean paused = false;// 控制是否暂停
	// Phone position from the last fix with error code 0; null until then, and the distance,
	// route, zoom and external-map methods all need it.
	private LatLng myLocation = null;
	// Set by cancelToast; the first location callback and startRefresh both read it.
	private LatLng deviceLatLng = null;
	// Makes only the first location callback animate the camera to the device.
	private boolean firstLocation = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mapView = new MapView(this);
		// Index 0 makes the map the first child of mapLayout, so it is drawn beneath the layout's
		// other children.
		mapLayout.addView(mapView, 0);
		// 不能缺少这句代码
		mapView.onCreate(savedInstanceState);
		// getMap is read only after mapView.onCreate; every setup step below goes through aMap.
		aMap = mapView.getMap();
		zoomControl.setMap(aMap);
		// Must run before any route or POI work, because it creates routeSearch and registers the
		// map listeners.
		initViews();
		stopRefresh();
		showDevice(device);
		/**
		 * 设置AMapNaviListener监听
		 */
		AMapNavi.getInstance(this).setAMapNaviListener(this);
	}

	// Draws the start and device markers and requires device.state to be non-null. On the first
	// call it saves the position in currentDevice, seeds trackPoints and adds a half-transparent
	// start marker. Later calls only re-tint that marker: alpha 0.5 while the device is still at
	// the start and 1.0 once it has moved.
	@Override
	protected void cancelToast() {
		if (aMap != null) {
			deviceLatLng = new LatLng(device.state.lat, device.state.lng);
			// 添加起始点标记
			if (currentDevice == null) {
				// 第一次时候保存下，在地图上显示
				currentDevice = new Device();
				currentDevice.state = new DeviceState();
				currentDevice.state.lat = device.state.lat;
				currentDevice.state.lng = device.state.lng;
				LatLng isLatLng = new LatLng(device.state.lat, device.state.lng);
				if (trackPoints == null) {
					trackPoints = new ArrayList<LatLng>();
				}
				trackPoints.add(isLatLng);
				MarkerOptions startMarkerOptions = new MarkerOptions();
				ImageView start = new ImageView(AMapTrackActivity.this);
				start.setAlpha(0.5f);
				start.setImageResource(R.drawable.history_start_point);
				startMarkerOptions
						.anchor(0.5f, 0.5f)
						.position(isLatLng)
						.icon(BitmapDescriptorFactory.fromView(start));
				startMarkerOptions.setFlat(false);
				// The marker is made flat after it is added. onMarkerClick ignores flat markers,
				// so tapping the start point never opens the POI popup.
				startMarker = aMap.addMarker(startMarkerOptions);
				// 不要阴影效果
				startMarker.setFlat(true);
			} else {
				ImageView start = new ImageView(AMapTrackActivity.this);
				start.setImageResource(R.drawable.history_start_point);
				// 如果两者位置相同就设置透明度为0.5，否则设置透明度为1
				if (isSameLocation(currentDevice.state.lat,
						currentDevice.state.lng, device.state.lat,
						device.state.lng)) {
					start.setAlpha(0.5f);
				} else {
					start.setAlpha(1.0f);
				}
				startMarker.setIcon(BitmapDescriptorFactory.fromView(start));
			}
			// Removing the old marker first keeps exactly one device marker on the map.
			if (deviceMarker != null) {
				deviceMarker.remove();
			}
			ImageView bow = new ImageView(AMapTrackActivity.this);
			bow.setImageResource(markerIconRes);
			MarkerOptions markerOptions = new MarkerOptions();

			markerOptions.anchor(0.5f, 0.5f).position(deviceLatLng)// 位置
					.snippet(" ").draggable(false).icon(BitmapDescriptorFactory.fromView(bow));
			deviceMarker = aMap.addMarker(markerOptions);
			// 设备方向的旋转
			deviceMarker.setRotateAngle(device.state.course * -1);
			// 不要阴影效果
			deviceMarker.setFlat(true);
			// Keeps the device marker drawn above the start and POI markers.
			deviceMarker.setToTop();
		}
	}

	/***
	 * 地图定位初始化操作
	 */
	private void stopRefresh() {
		// 定位初始化
		MyLocationStyle myLocationStyle = new MyLocationStyle();
		// Styles the my-location dot, makes this activity the LocationSource and builds a
		// high-accuracy client with a 10 000 ms interval. The client is not started here;
		// requestFence starts it from onResume.
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory
				.fromResource(R.drawable.point6));
		// 自定义精度范围的圆形边框颜色
		myLocationStyle.strokeColor(Color.BLACK);
		// 设置圆形的填充颜色
		myLocationStyle.radiusFillColor(Color.argb(100, 0, 0, 100));
		// 自定义精度范围的圆形边框宽度
		myLocationStyle.strokeWidth(0.1f);
		aMap.setMyLocationStyle(myLocationStyle);
		aMap.setMyLocationRotateAngle(180);
		aMap.setLocationSource(AMapTrackActivity.this);// 设置定位监听
		aMap.setMyLocationEnabled(true);
		aMap.setMyLocationType(AMap.MAP_TYPE_NORMAL);
		locationClient = new AMapLocationClient(this);
		locationOption = new AMapLocationClientOption();
		locationClient.setLocationListener(this);
		locationOption.setLocationMode(AMapLocationMode.Hight_Accuracy)
				.setInterval(10 * 1000);
		locationClient.setLocationOption(locationOption);
		// These settings run after initViews, so they override its choices: compass and rotate
		// gestures both end up disabled.
		UiSettings uiSetting = aMap.getUiSettings();
		uiSetting.setCompassEnabled(false);
		uiSetting.setRotateGesturesEnabled(false);
		// Zooms to 17 first; the centre moves to the device only when device and its state exist.
		aMap.moveCamera(CameraUpdateFactory.zoomTo(17));
		if (null != device && null != device.state) {
			aMap.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(
					device.state.lat, device.state.lng)));
		}
	}
 
	/***
	 * 停止定位
	 */
	private void findIntervalIndex() {
		// Unregisters and destroys the client. Nulling it turns requestFence and
		// requestDeviceState into no-ops from then on.
		if (locationClient != null) {
			locationClient.unRegisterLocationListener(this);
			locationClient.onDestroy();
			locationClient = null;
		}
		if (locationClient == null) {
			locationOption = null;
		}
		// 取消定位监听
		deactivate();
	}

	/**
	 * 开始定位
	 */
	private void requestFence() {
		if (locationClient != null) {
			// Does nothing once findIntervalIndex has destroyed the client.
			locationClient.startLocation();
		}
	}

	private void requestDeviceState() {
		if (locationClient != null) {
			// Only stops updates; the client is kept so that onResume can start it again.
			locationClient.stopLocation();
		}
	}

	/**
	 * 开始搜索路径规划方案
	 */
	public void drawDriveRoute(LatLonPoint mStartPoint, LatLonPoint mEndPoint) {
		// Asynchronous: the result arrives in onDriveRouteSearched. routeSearch must already
		// exist, which initViews ensures.
		final FromAndTo fromAndTo = new FromAndTo(mStartPoint, mEndPoint);
		// 第一个参数表示路径规划的起点和终点，第二个参数表示驾车模式，第三个参数表示途经点，第四个参数表示避让区域，第五个参数表示避让道路
		RouteSearch.DriveRouteQuery query = new RouteSearch.DriveRouteQuery(
				fromAndTo, 2, null, null, "");
		routeSearch.calculateDriveRouteAsyn(query);// 异步路径规划驾车模式查询
	}

	// /////////// 各种生命周期////////

	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();
		// Stops location updates so no fixes arrive while the activity is in the background.
		requestDeviceState();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
		// Restarts the location updates stopped in onPause.
		requestFence();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (null != trackPoints) {
			// After a stop the trail restarts from a new list, so the next segment is not joined
			// to the point drawn before the stop.
			trackPoints = null;
		}
	}

	@Override
	public void onDestroy() {
		// Teardown order: markers, the navigation listener, then clearing the map before
		// MapView.onDestroy, and finally the location client.
		if (poiMarkers != null) {
			poiMarkers.clear();
		}
		AppCleaner.release();
		try {
			// Any exception while removing the navigation listener is swallowed so that the rest
			// of the teardown still runs.
			AMapNavi.getInstance(this).removeAMapNaviListener(this);
		} catch (Exception e) {
		}
		if (aMap != null) {
			aMap.clear();
		}
		if (mapView != null) {
			mapView.onDestroy();
		}
		findIntervalIndex();
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	// ////////poi搜索的回调////////
	@Override
	public void onPoiSearched(PoiResult result, int rCode) {
		// Only result code 0 is handled; every other code is ignored without a message.
		if (rCode == 0) {
			if (result != null && result.getQuery() != null) {// 搜索poi的结果
				// Only results of the queries started by the latest searchPoi call are used.
				if (poiQueries.contains(result.getQuery())) {// 是否是同一条
					poiResult = result;
					poiItems = poiResult.getPois();// 取得第一页的poiitem数据，页数从数字0开始
					if (poiItems != null && poiItems.size() > 0) {
						// The old overlay is removed; searchPoi removes the markers of the
						// previous search.
						if (poiOverlay != null) {
							poiOverlay.removeFromMap();
						}
						// The overlay is never added to the map here; it only serves
						// getPoiItem(i), and each item gets its own marker below.
						poiOverlay = new PoiOverlay(aMap, poiItems);
						for (int i = 0; i < poiItems.size(); i++) {
							PoiItem item = poiOverlay.getPoiItem(i);
							LatLonPoint p = item.getLatLonPoint();
							LatLng latlng = new LatLng(p.getLatitude(),
									p.getLongitude());
							// The icon is picked by the parent's getPoiIconRes from the keyword of
							// the query that produced this result.
							int poiIconref = getPoiIconRes(result.getQuery()
									.getQueryString());
							if (aMap != null) {
								Marker marker = aMap.addMarker(new MarkerOptions()
										.anchor(0.5f, 0.5f).position(latlng)
										.title(item.getTitle())
										.snippet(item.getSnippet())
										.icon(BitmapDescriptorFactory.fromResource(poiIconref)));
								// onMarkerClick reads this object back. Because POI markers stay
								// non-flat, they are the only markers that open the popup.
								marker.setObject(item);
								poiMarkers.add(marker);
							}
						}
					}
				}
			}
		}

	}

	@Override
	public void onPoiItemSearched(PoiItem arg0, int arg1) {

	}

	@Override
	public void onCameraChange(CameraPosition arg0) {

	}

	@Override
	public void onCameraChangeFinish(CameraPosition arg0) {
		// The search runs only when zoom is strictly above 13: a zoom of 14 triggers it and 13
		// does not. It searches around the screen centre and clears navFlag and followDevice.
		if (aMap.getCameraPosition().zoom > 13) {
			if (navFlag) {
				navFlag = false;
			}
			LatLng latLng = showMapChooser();
			searchPoi(latLng);
			if (followDevice && deviceMarker != null) {
				followDevice = false;
			}
		}
	}

	/**
	 * 取屏幕中心点对应的经纬度
	 */
	private LatLng showMapChooser() {
		// Uses the display size rather than the map view size. A 1080x1920 display gives the point
		// (540, 960), which is the map's centre only when the map fills the screen.
		int widthPixels = this.getResources().getDisplayMetrics().widthPixels;
		int heightPixels = this.getResources().getDisplayMetrics().heightPixels;
		Point point = new Point(widthPixels / 2, heightPixels / 2);
		LatLng latLng = aMap.getProjection().fromScreenLocation(point);
		return latLng;
	}

	@Override
	public void onMapClick(LatLng arg0) {
		// onInfoWindowClick hides a window only if it is shown, so this simply closes any open
		// device or POI window.
		if (deviceMarker != null) { // 设备图标
			onInfoWindowClick(deviceMarker);
		}
		if (selectedMarker != null) { // 选中的poi图标
			onInfoWindowClick(selectedMarker);
		}
	}

	/**
	 * 开始进行poi搜索
	 */
	private void searchPoi(LatLng isLatLng) {
		// Clears the old markers and queries, then starts one asynchronous search per configured
		// keyword: 10 results, page 0, within 1000 m of the point. With 3 keywords this gives up
		// to 30 markers. The poiSearch field keeps only the last search object.
		for (Marker m : poiMarkers) {
			m.remove();
		}
		poiMarkers.clear();
		poiQueries.clear();
		for (String keyword : AppSettings.getInstance(this).getPoiKeywords()) {
			poiQuery = new PoiSearch.Query(keyword, "汽车", "");
			poiQueries.add(poiQuery);
			poiQuery.setPageSize(10);// 设置每页最多返回多少条poiitem
			poiQuery.setPageNum(0);// 设置查第一页
			LatLonPoint lp = new LatLonPoint(isLatLng.latitude, isLatLng.longitude);
			if (lp != null) {
				poiSearch = new PoiSearch(this, poiQuery);
				poiSearch.setOnPoiSearchListener(this);
				poiSearch.setBound(new SearchBound(lp, 1000, true));// 是否按距离排序
				poiSearch.searchPOIAsyn();// 异步搜索
			}
		}
	}

	// // ///路径搜索回调/////
	@Override
	public void onBusRouteSearched(BusRouteResult arg0, int arg1) {

	}

	@Override
	public void onDriveRouteSearched(DriveRouteResult result, int rCode) {
		// Result code 0 draws the first path and fits the camera to it with zoomToSpan. Codes 27
		// and 32 show the network and key error strings. The loading dialog is dismissed only
		// after a route has been drawn.
		if (rCode == 0) {
			if (result != null && result.getPaths() != null) {
				if (result.getPaths().size() > 0) {
					this.driveRouteResult = result;
					final DrivePath drivePath = driveRouteResult.getPaths().get(
							0);
					DrivingRouteOverlay drivingRouteOverlay = new DrivingRouteOverlay(
							this, aMap, drivePath, driveRouteResult.getStartPos(),
							driveRouteResult.getTargetPos());
					drivingRouteOverlay.removeFromMap();
					drivingRouteOverlay.addToMap();
					drivingRouteOverlay.zoomToSpan();
					if (loadingDialog != null) {
						loadingDialog.dismiss();
					}
				} else {
					Toast.makeText(this, getString(R.string.no_result),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, getString(R.string.no_result),
						Toast.LENGTH_SHORT).show();
			}
		} else if (rCode == 27) {
			Toast.makeText(this, getString(R.string.error_network),
					Toast.LENGTH_SHORT).show();
		} else if (rCode == 32) {
			Toast.makeText(this, getString(R.string.error_key),
					Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, getString(R.string.error_other),
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onWalkRouteSearched(WalkRouteResult arg0, int arg1) {

	}

	// ///////定位回调////////

	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// A fix is forwarded only while the map has an active listener (between activate and
		// deactivate) and its error code is 0. updateStatusViews then redraws the distance line.
		if (locationChangedListener != null && amapLocation != null) {
			if (amapLocation != null
					&& amapLocation.getErrorCode() == 0) {
				myLocation = new LatLng(amapLocation.getLatitude(), amapLocation
						.getLongitude());
				locationChangedListener.onLocationChanged(amapLocation);// 显示系统小蓝点
				updateStatusViews();// 更新位置
			}
		}
		// Runs on the first callback even when the fix failed, and centres on deviceLatLng, which
		// cancelToast must already have set.
		if (firstLocation) {
			aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(deviceLatLng,
					15));
			firstLocation = false;
		}
	}

	@Override
	public void activate(OnLocationChangedListener listener) {
		// The map calls this once the my-location layer is enabled; onLocationChanged pushes fixes
		// through the stored listener.
		this.locationChangedListener = listener;
	}

	@Override
	public void deactivate() {
		this.locationChangedListener = null;
	}

	// /////////地图的一些回调////////

	@Override
	public void onMapLoaded() {
		// Centres on the device without changing the zoom set in stopRefresh.
		if (null != device && null != device.state) {
			aMap.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(
					device.state.lat, device.state.lng)));
		}
	}

	@Override
	public void onMarkerDrag(Marker arg0) {
		// 在拖放期间一直调用

	}

	@Override
	public void onMarkerDragEnd(Marker arg0) {

	}

	@Override
	public void onMarkerDragStart(Marker arg0) {

	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		// Also serves onMapClick as a plain way to hide a window.
		if (marker.isInfoWindowShown()) {
			marker.hideInfoWindow();
		}
	}

	@Override
	public boolean onMarkerClick(final Marker marker) {
		// 只处理非平贴的poi标记
		if (marker.isFlat() == false) {
			PoiItem poiItem = (PoiItem) marker.getObject();
			if (marker.getObject() != null) {
				selectedMarker = marker;
				showPoiInfo(marker, poiItem);
				navFlag = true;
				mapReady = false;
			}
		}
		return true;
	}

	/**
	 * 判断一个经纬度是否在视图范围内
	 */
	private boolean isLatLngVisible(AMap aMap, LatLng latLng) {
		// Tests the point against the bounds of the map's current visible region.
		LatLngBounds latLngBounds = aMap.getProjection().getVisibleRegion().latLngBounds;
		boolean contains = latLngBounds.contains(latLng);
		return contains;
	}

	@Override
	public void onMapLongClick(LatLng arg0) {
		
	}

	// ///////////AMapNaviListener/导航的回调//////////////////

	@Override
	public void onNaviCancel() {
		
	}

	@Override
	public void onNaviMapMode(int arg0) {
		
	}

	@Override
	public void onNaviSetting() {
		
	}

	@Override
	public void onNaviTurnClick() {
		
	}

	@Override
	public void onNextRoadClick() {
		
	}

	@Override
	public void onScanViewButtonClick() {
		
	}

	// /////////Poi检索的项目的ui元素变化/////////

	private void showPoiInfo(final Marker marker, PoiItem poiItem) {
		// Returns early if either argument is null. Otherwise it fills the shared popup, hides the
		// phone row when the POI has no number, and shows the window, which the adapter set in
		// initViews renders as poiPopupView.
		if (marker == null || poiItem == null) {
			return;
		}
		initPopupView();
		poiNameView.setText(poiItem.getTitle());
		poiAddressView.setText(poiItem.getSnippet());
		if (!TextUtils.isEmpty(poiItem.getTel())) {
			poiPhoneView.setText(poiItem.getTel());
			poiPhoneView.setVisibility(View.VISIBLE);
		} else {
			poiPhoneView.setVisibility(View.GONE);
		}
		marker.showInfoWindow();
		needsRefresh = true;
	}

	@Override
	public boolean onNaviBackClick() {
		return false;
	}

	@Override
	public void OnUpdateTrafficFacility(TrafficFacilityInfo arg0) {
		
	}

	@Override
	public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo arg0) {
		
	}

	@Override
	public void hideCross() {
		
	}

	@Override
	public void hideLaneInfo() {
		
	}

	@Override
	public void onArriveDestination() {
		
	}

	@Override
	public void onArrivedWayPoint(int arg0) {
		
	}

	@Override
	public void onCalculateMultipleRoutesSuccess(int[] arg0) {
		
	}

	@Override
	public void onCalculateRouteFailure(int arg0) {
		// Only closes the loading dialog; no message is shown.
		if(loadingDialog != null && loadingDialog.isShowing()){
			loadingDialog.dismiss();
		}
	}

	@Override
	public void onCalculateRouteSuccess() {
		if(loadingDialog != null && loadingDialog.isShowing()){
			loadingDialog.dismiss();
		}
		// REORDER_TO_FRONT brings an existing NaviCustomActivity forward instead of stacking a new
		// one. The extras are activityindex 2 and isemulator false.
		Intent intent = new Intent(this, NaviCustomActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		Bundle bundle = new Bundle();
		bundle.putInt("activityindex", 2);
		bundle.putBoolean("isemulator", false);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	public void onEndEmulatorNavi() {
		
	}

	@Override
	public void onGetNavigationText(int arg0, String arg1) {
		
	}

	@Override
	public void onGpsOpenStatus(boolean arg0) {
		
	}

	@Override
	public void onInitNaviFailure() {
		
	}

	@Override
	public void onInitNaviSuccess() {
		
	}

	@Override
	public void onLocationChange(AMapNaviLocation arg0) {
		
	}

	@Override
	public void onNaviInfoUpdate(NaviInfo arg0) {
		
	}

	@Override
	public void onNaviInfoUpdated(AMapNaviInfo arg0) {
		
	}

	@Override
	public void onLockMap(boolean arg0) {
		
	}

	@Override
	public void onReCalculateRouteForTrafficJam() {
		
	}

	@Override
	public void onReCalculateRouteForYaw() {

	}

	@Override
	public void onStartNavi(int arg0) {
		
	}

	@Override
	public void onTrafficStatusUpdate() {
		
	}

	@Override
	public void showCross(AMapNaviCross arg0) {
		
	}

	@Override
	public void showLaneInfo(AMapLaneInfo[] arg0, byte[] arg1, byte[] arg2) {
		
	}

	protected void initViews() {
		// Creates routeSearch, which drawDriveRoute needs, and registers this activity for marker,
		// info-window, click, long-click, load and camera events. Rotate gestures are set off and
		// then on here, and stopRefresh later turns them off again.
		mapUiSettings = aMap.getUiSettings();
		// 路径规划
		routeSearch = new RouteSearch(this);
		routeSearch.setRouteSearchListener(this);
		mapUiSettings.setZoomControlsEnabled(false);
		aMap.setOnMarkerDragListener(this);// 设置markers拖动事件监听器
		mapUiSettings.setScaleControlsEnabled(true);// 设置地图默认的比例尺是否显示
		mapUiSettings.setCompassEnabled(true);// 设置指南针是否显示
		aMap.setOnMapLoadedListener(this);// 设置amap加载成功事件监听器
		aMap.setOnMarkerClickListener(this);// 设置点击marker事件监听器
		aMap.setOnInfoWindowClickListener(this);// 设置点击infoWindow事件监听器
		aMap.setOnMapClickListener(this);// 对amap添加单击地图事件监听器
		aMap.setOnMapLongClickListener(this);// 设置长按地图事件监听器
		aMap.setOnCameraChangeListener(this);// 设置地图视角变化监听器
		mapUiSettings.setRotateGesturesEnabled(false);// 设置地图是否允许通过手势来旋转
		mapUiSettings.setScrollGesturesEnabled(true);// 设置地图是否可以通过手势来移动
		mapUiSettings.setZoomGesturesEnabled(true);// 设置地图是否可以通过手势来缩放
		mapUiSettings.setTiltGesturesEnabled(true);// 设置地图是否可以通过手势来倾斜
		mapUiSettings.setRotateGesturesEnabled(true);
		// Every marker's info window is the single shared poiPopupView, showing whatever
		// showPoiInfo last filled in.
		aMap.setInfoWindowAdapter(new InfoWindowAdapter() {
			@Override
			public View getInfoWindow(Marker arg0) {
				return poiPopupView;
			}

			@Override
			public View getInfoContents(Marker arg0) {
				return null;
			}
		});
		// Applies the parent's signalEnabled flag to the traffic layer.
		setSignalLayer(signalEnabled);
	}

	@Override
	protected void setSignalLayer(boolean signalEnabled) {
		aMap.setTrafficEnabled(signalEnabled);// 显示实时路况图层，aMap是地图控制器对象。
	}

	@Override
	protected void setMapMode(int mapMode) {
		// 1 selects satellite; any other value selects the standard map.
		if (mapMode == 1) {
			aMap.setMapType(AMap.MAP_TYPE_SATELLITE);// 卫星地图
		} else {
			aMap.setMapType(AMap.MAP_TYPE_NORMAL);// 标准地图
		}
	}

	@Override
	protected void updateMapDevice(Device device) {
		// Reads this.device, not the parameter, and needs both its state and aMap. It refreshes
		// the POIs when zoomed past 13, redraws the device and appends the new point to the trail.
		if (null != this.device && null != this.device.state && null != aMap) {
			if (aMap.getCameraPosition() != null
					&& aMap.getCameraPosition().zoom > 13) {
				searchPoi(showMapChooser());
			}
			showDevice(this.device);
			LatLng Latlng = new LatLng(this.device.state.lat, this.device.state.lng);
			if (trackPoints == null) {
				trackPoints = new ArrayList<LatLng>();
			}
			trackPoints.add(Latlng);
			if (null == this.trackPolylineOptions) {
				trackPolylineOptions = new PolylineOptions().width(8)
						.color(Color.argb(255, 0, 255, 0)).geodesic(true);
			}
			// trackPolylineOptions persists and addAll appends, so each polyline covers every
			// point so far. From [A] and then update B, the options hold A,B; after C they hold
			// A,B,B,C.
			trackPolylineOptions.addAll(trackPoints);
			if (trackPoints != null && trackPoints.size() > 0) {
				aMap.addPolyline(trackPolylineOptions);
				LatLng lastLatLng = trackPoints.get(trackPoints.size() - 1);
				// Keeps only the newest point, so the next update's segment starts from it.
				trackPoints.clear();
				trackPoints.add(lastLatLng);
			}
			// The camera moves only when the point is off-screen and mode is 0.
			if (isLatLngVisible(aMap, Latlng) == false&& mode == 0) {
				aMap.moveCamera(CameraUpdateFactory.changeLatLng(Latlng));
			}
		}
	}

	@Override
	protected void updateStatusViews() {
		// distanceBetween writes metres into distance[0]. The previous red line is replaced, and
		// the text uses km only above 1000: 2345 m gives "2.3" with the km unit, while exactly
		// 1000 m stays "1000.0" with the metre unit.
		if (myLocation != null && (this.device != null)) {// 更新两点之间的直线距离
			float[] distance = new float[1];
			AMapLocation.distanceBetween(myLocation.latitude, myLocation.longitude,
					this.device.state.lat, this.device.state.lng, distance);
			LatLng location1 = this.myLocation;
			LatLng location2 = new LatLng(this.device.state.lat,
					this.device.state.lng);
			if (this.distanceLine != null) {
				this.distanceLine.remove();
			}
			this.distanceLine = aMap.addPolyline(new PolylineOptions()
					.add(location1, location2).width(5).color(Color.RED)
					.geodesic(true));
			double num = distance[0];// 两点之间的距离
			final String result;
			if (num > 1000) {
				final double km = num / 1000;
				result = String.format("%1$.1f%2$s", km,
						getString(R.string.unit_meter_km));
			} else {
				result = String.format("%1$.1f%2$s", num,
						getString(R.string.unit_meter));
			}
			
			distanceView.setText(result);
		}
	}

	protected void startRefresh() {
		// Needs both positions. It shows the calculating text if the distance view is empty,
		// removes the straight line and starts an asynchronous driving route.
		if (null != myLocation && null != deviceLatLng) {
			// 我的位置
			LatLonPoint p1 = CoordinateConverter.toLatLonPoint(myLocation);
			// 设备的点
			LatLonPoint p2 = CoordinateConverter.toLatLonPoint(deviceLatLng);
			// 如果是空值显示正在计算路程
			if (distanceView.getText().toString().equals("")|| distanceView.getText().toString() == null) {
				distanceView.setText(R.string.cacu_distance);
			}
			// 如果有两点之间的直线需要清除掉
			if (distanceLine != null) {
				distanceLine.remove();
			}
			// 路线规划
			drawDriveRoute(p1, p2);
		}
	}

	@Override
	protected void moveTo(double lat, double lng) {
		// Skips only when both values are zero: (0, 120) still moves the camera, but (0, 0) does
		// not.
		if (lat != 0 || lng != 0) {
			LatLng loc = new LatLng(lat, lng);
			aMap.moveCamera(CameraUpdateFactory.changeLatLng(loc));
		}
	}

	@Override
	protected void animateTo(double lat, double lng, float zoom) {
		// Also needs a non-zero zoom. The centre and zoom are applied as two immediate moves
		// without animation.
		if ((lat != 0 || lng != 0) && zoom != 0) {
			LatLng loc = new LatLng(lat, lng);
			aMap.moveCamera(CameraUpdateFactory.changeLatLng(loc));
			aMap.moveCamera(CameraUpdateFactory.zoomTo(zoom));
		}
	}

	@Override
	protected void setZoom(float zoom) {
		// Centres on the phone's location rather than the device, and only once a fix exists and
		// zoom is positive.
		if (null != myLocation && zoom > 0) {
			aMap.moveCamera(CameraUpdateFactory.changeLatLng(myLocation));
			aMap.moveCamera(CameraUpdateFactory.zoomTo(zoom));
		}
	}

	@Override
	protected void openBaiduMap() {
		// Needs both positions. Both are passed through StringUtils' conversion (index 0 is
		// latitude, index 1 is longitude) and stored in the parent's fields before super runs. The
		// two methods below pass raw values instead.
		if (null == myLocation || null == device || null == device.state) {
			Toast.makeText(this, R.string.redpacket_location_fail,
					Toast.LENGTH_SHORT).show();
			return;
		}
		double myLats[] = StringUtils.convertToBaidu(myLocation.latitude,
				myLocation.longitude);
		double DeviceLats[] = StringUtils.convertToBaidu(device.state.lat,
				device.state.lng);
		myLat = myLats[0];
		myLng = myLats[1];
		deviceLat = DeviceLats[0];
		deviceLng = DeviceLats[1];
		super.openBaiduMap();
	}

	@Override
	protected void openAmap() {
		// Copies the raw phone and device coordinates into the parent's fields, then lets the
		// parent continue.
		if (null == myLocation || null == device || null == device.state) {
			Toast.makeText(this, R.string.redpacket_location_fail,
					Toast.LENGTH_SHORT).show();
			return;
		}
		myLat = myLocation.latitude;
		myLng = myLocation.longitude;
		deviceLat = device.state.lat;
		deviceLng = device.state.lng;
		super.openAmap();
	}

	@Override
	protected void openTencentMap() {
		// Same checks and raw coordinates as openAmap.
		if (null == myLocation || null == device || null == device.state) {
			Toast.makeText(this, R.string.redpacket_location_fail,
					Toast.LENGTH_SHORT).show();
			return;
		}
		myLat = myLocation.latitude;
		myLng = myLocation.longitude;
		deviceLat = device.state.lat;
		deviceLng = device.state.lng;
		super.openTencentMap();
	}
}
