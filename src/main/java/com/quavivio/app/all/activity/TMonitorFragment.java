/*
 * Shows monitored devices on a map view. When there are fewer than 200 states it draws one marker
 * per device; otherwise it builds clusters on a background task and draws the result on the UI
 * thread. Camera-finish events trigger re-clustering and keyword POI searches over the visible
 * region above zoom 15. Marker clicks read the bundle "type" tag to open a device popup, zoom into
 * a cluster or show POI details, always through a single infoMarker whose view getInfoWindow
 * returns. Location updates keep a my-location marker and can finish a pending self-locate, and
 * onCreateView must run clearSelection, clearOverlays and initPoiSearch before any marker is
 * drawn.
 */
package com.quavivio.app.all.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.AppState;
import com.quavivio.app.all.DeviceManager;
import com.quavivio.app.all.R;
import com.quavivio.app.all.bean.Device;
import com.quavivio.app.all.bean.DeviceState;
import com.quavivio.app.all.bean.MyPoiInfo;
import com.quavivio.app.all.markColection.baidu.ClusterBuilder;
import com.quavivio.app.all.markColection.baidu.ClusterDevice;
import com.quavivio.app.framework.util.StringUtils;
import com.quavivio.app.util.AppSettings;
import com.tencent.lbssearch.TencentSearch;
import com.tencent.lbssearch.httpresponse.BaseObject;
import com.tencent.lbssearch.httpresponse.HttpResponseListener;
import com.tencent.lbssearch.object.param.SearchParam;
import com.tencent.lbssearch.object.result.SearchResultObject;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;
import com.tencent.mapsdk.raster.model.BitmapDescriptor;
import com.tencent.mapsdk.raster.model.BitmapDescriptorFactory;
import com.tencent.mapsdk.raster.model.CameraPosition;
import com.tencent.mapsdk.raster.model.LatLng;
import com.tencent.mapsdk.raster.model.LatLngBounds;
import com.tencent.mapsdk.raster.model.Marker;
import com.tencent.mapsdk.raster.model.MarkerOptions;
import com.tencent.tencentmap.mapsdk.map.CameraUpdateFactory;
import com.tencent.tencentmap.mapsdk.map.MapView;
import com.tencent.tencentmap.mapsdk.map.Projection;
import com.tencent.tencentmap.mapsdk.map.TencentMap;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.http.Header;

/**
 * Map fragment built on the map SDK; it is its own location, camera, marker-click, map-click,
 * map-loaded and info-window listener, all registered in clearSelection.
 */
public class TMonitorFragment extends MonitorParentFragment implements TencentLocationListener,
		TencentMap.InfoWindowAdapter, TencentMap.OnMapCameraChangeListener, TencentMap.OnMarkerClickListener,
		TencentMap.OnMapClickListener, TencentMap.OnMapLoadedListener {
	protected MapView mapView = null;
	protected TencentMap map = null;
	/**
	 * Replaced on every startClustering call, because an AsyncTask instance can be executed only
	 * once.
	 */
	private ClusterTask clusterTask = new ClusterTask();
	/**
	 * Held only around cancelling and swapping clusterTask in startClustering.
	 */
	private final ReadWriteLock lock = new ReentrantReadWriteLock();
	/**
	 * Holds cluster badges and also the car markers added by showDeviceState, so refreshDeviceList
	 * and resetSelection remove both kinds together.
	 */
	private ArrayList<Marker> clusterMarkers = new ArrayList<Marker>();
	private BitmapDescriptor greenCarIcon;
	private BitmapDescriptor blueCarIcon;
	private BitmapDescriptor grayCarIcon;
	private BitmapDescriptor yellowCarIcon;
	private BitmapDescriptor redCarIcon;
	private BitmapDescriptor poiIcon;
	private BitmapDescriptor myLocationIcon;
	/**
	 * Detail markers from addInfoMarker, each titled with its imei so onMarkerClick can find the
	 * one for a clicked device.
	 */
	private ArrayList<Marker> deviceMarkers = new ArrayList<Marker>();
	/**
	 * At most one exists at a time; showInfoWindow and hideDeviceInfo remove the old one before
	 * dropping the reference.
	 */
	private Marker infoMarker;
	private Marker myLocationMarker = null;
	/**
	 * Null until the first location callback; locateSelf and showMyLocationPopup treat a (0, 0)
	 * fix the same as no fix.
	 */
	private TencentLocation lastLocation = null;
	private TencentLocationManager locationManager;
	private TencentLocationRequest locationRequest;
	/**
	 * Camera position from the previous onCameraChangeFinish, used to detect zoom changes and
	 * pans.
	 */
	private CameraPosition lastCameraPosition;
	/**
	 * One searcher per configured POI keyword, rebuilt by initPoiSearch.
	 */
	private ArrayList<KeywordSearch> searchers;
	private ArrayList<PoiResult> searchResults;
	/**
	 * Set only by refreshMarkers; while null, onCameraChangeFinish forces a POI search.
	 */
	private LatLng mapCenter;
	private ArrayList<Marker> poiMarkers;

	/**
	 * Search client that remembers its keyword, so the response listener can tag results and
	 * poiIconRes can pick an icon per keyword.
	 */
	class KeywordSearch extends TencentSearch {
		String keyword;

		public KeywordSearch(Context mContext, String keyword) {
			super(mContext);
			this.keyword = keyword;
		}
	}

	/**
	 * One POI hit paired with the keyword that found it.
	 */
	class PoiResult {
		String keyword;
		SearchResultObject.SearchResultData data;
	}

	/**
	 * Builds clusters off the UI thread and draws them in onPostExecute. A task cancelled by
	 * startClustering or onDestroy does not reach onPostExecute, so stale results are never drawn.
	 */
	private class ClusterTask extends AsyncTask<Void, Void, ArrayList<ClusterDevice>> {

		@Override
		protected ArrayList<ClusterDevice> doInBackground(Void... params) {
			return buildClusters(params);
		}

		@Override
		protected void onPostExecute(ArrayList<ClusterDevice> result) {
			applyClusters(result);
		}

		protected ArrayList<ClusterDevice> buildClusters(Void... params) {
			// With no states it returns null, which showClusters treats as nothing to draw.
			if (deviceStates == null) {
				return null;
			}
			// The builder gets the map view and clusterGridSize, so cluster membership depends on
			// the camera at the time the task runs.
			ClusterBuilder clusterBuilder = new ClusterBuilder(getActivity(), mapView, clusterGridSize);
			return clusterBuilder.buildClusters(deviceStates);
		}

		protected void applyClusters(ArrayList<ClusterDevice> clusters) {
			showClusters(clusters);
		}
	}

	/**
	 * After the parent refresh, an account matching the fixed name in the condition also requests
	 * nearby devices within 500.0 of its own last fix, or of the default coordinates when there is
	 * no fix yet.
	 */
	@Override
	protected void refreshCarState() {
		super.refreshCarState();
		if (AllOnlineApp.sAccount.equals("\u4f53\u9a8c\u7528\u6237")) {
			// 默认位置，有定位时使用当前位置
			double latitude = 22.544132;
			double longitude = 113.964028;
			if (lastLocation != null) {
				latitude = lastLocation.getLatitude();
				longitude = lastLocation.getLongitude();
			}
			// Keeps the returned request id in nearbyRequestId; the state bounds come from
			// AppState.
			nearbyRequestId = deviceService.getNearbyDevices(hashCode(), AppState.maxLongitude, AppState.maxLatitude,
					AppState.minLongitude, AppState.minLatitude, longitude, latitude, 500.0,
					AllOnlineApp.sToken.access_token);
		}
	}

	/**
	 * Clears old POI markers and results and closes any open overlay. It then sends one search per
	 * keyword over the visible rectangle, first page only, five hits each. Hits arrive later
	 * through PoiSearchListener, so three keywords can add up to fifteen markers.
	 */
	@Override
	protected void refreshMarkers() {
		// 地图停止滑动时的事件
		if (poiMarkers == null) {
			poiMarkers = new ArrayList<Marker>();
		}
		for (Marker ma : poiMarkers) {
			ma.remove();
		}
		poiMarkers.clear();
		// searchResults has no null guard, so initPoiSearch must have run before this.
		searchResults.clear();
		if (overlayShown) {
			// 如果overlay显示了则取消
			hideDeviceInfo();
		}
		mapCenter = map.getMapCenter();
		if (searchers != null && searchers.size() >= 1) {
			for (int i = 0; i < searchers.size(); i++) {
				KeywordSearch searcher = searchers.get(i);
				LatLngBounds latLngBounds = mapView.getProjection().getVisibleRegion().getLatLngBounds();
				// leftTop takes the northeast corner and rightTop the southwest; the rectangle is
				// defined by these two opposite corners, with coordinates narrowed to float.
				com.tencent.lbssearch.object.Location leftTop = new com.tencent.lbssearch.object.Location(
						(float) latLngBounds.getNortheast().getLatitude(), (float) latLngBounds.getNortheast()
								.getLongitude());
				com.tencent.lbssearch.object.Location rightTop = new com.tencent.lbssearch.object.Location(
						(float) latLngBounds.getSouthwest().getLatitude(), (float) latLngBounds.getSouthwest()
								.getLongitude());
				SearchParam.Rectangle rectangle = new SearchParam.Rectangle().point(leftTop, rightTop);
				SearchParam param = new SearchParam().keyword(searcher.keyword).boundary(rectangle).page_index(0)
						.page_size(5);
				searcher.search(param, new PoiSearchListener(searcher));
			}
		}
	}

	/**
	 * One listener per search, so every hit keeps the keyword of the searcher that found it.
	 * Failures are ignored and leave no markers.
	 */
	private class PoiSearchListener implements HttpResponseListener {
		KeywordSearch searcher;

		public PoiSearchListener(KeywordSearch searcher) {
			this.searcher = searcher;
		}

		@Override
		public void onFailure(int arg0, Header[] arg1, String arg2, Throwable arg3) {
		}

		@Override
		public void onSuccess(int arg0, Header[] arg1, BaseObject object) {
			if (object != null) {
				SearchResultObject obj = (SearchResultObject) object;
				if (obj.data != null) {
					for (SearchResultObject.SearchResultData data : obj.data) {
						if (data != null) {
							PoiResult result = new PoiResult();
							result.keyword = searcher.keyword;
							result.data = data;
							searchResults.add(result);
							addPoiMarker(result);
						}
					}
					// Keeps an open popup above the POI markers just added.
					bringInfoToTop();
				}
			}
		}
	}

	/**
	 * Converts the straight-line distance between two points into screen pixels using the
	 * projection's equator scale. Any null argument gives 0, so a missing target never counts as a
	 * pan.
	 */
	private float pixelDistance(MapView mapView, LatLng point1, LatLng point2) {
		float distanceInPixels = 0f;
		if (mapView != null && point1 != null && point2 != null) {
			Projection project = mapView.getProjection();
			distanceInPixels = project.metersToEquatorPixels((float) project.distanceBetween(point1, point2));
		}
		return distanceInPixels;
	}

	/**
	 * Removes every cluster, car and detail marker, then redraws. In beyond-limit mode only the
	 * selected device is drawn. Otherwise 199 states are drawn directly as 199 markers, while 200
	 * or more start a ClusterTask.
	 */
	@Override
	protected void refreshDeviceList() {
		if (clusterMarkers == null) {
			clusterMarkers = new ArrayList<Marker>();
		}
		for (Marker ma : clusterMarkers) {
			ma.remove();
		}
		clusterMarkers.clear();
		if (deviceMarkers == null) {
			deviceMarkers = new ArrayList<Marker>();
		}
		for (Marker ma : deviceMarkers) {
			ma.remove();
		}
		deviceMarkers.clear();
		if (AllOnlineApp.isBeyondLimit) {
			if (beyondLimitSelected && selectedDevice != null) {
				showDeviceState(selectedDevice.state);
			}
		} else {
			if (deviceStates != null && deviceStates.size() > 0) {
				if (deviceStates.size() < 200) {
					showAllMarkers();
				} else {
					startClustering();
				}
			}
		}
	}

	/**
	 * Draws every state without clustering, then refreshes the followed device and keeps its popup
	 * on top.
	 */
	private void showAllMarkers() {
		// 不聚类时
		if (deviceStates != null) {
			for (int i = 0; i < deviceStates.size(); i++) {
				DeviceState state = deviceStates.get(i);
				showDeviceState(state);
			}
			followSelectedDevice();
			bringInfoToTop();
		}
	}

	/**
	 * Cancels any running task so its result is not drawn over the new one.
	 */
	private void startClustering() {
		if (deviceStates != null) {
			lock.writeLock().lock();
			try {
				clusterTask.cancel(true);
				clusterTask = new ClusterTask();
				clusterTask.execute();
			} finally {
				lock.writeLock().unlock();
			}
		}
	}

	/**
	 * For each cluster below zoom 15 with two or more members, draws one badge showing the count;
	 * otherwise draws each member as a car marker. For example, a seven-device cluster at zoom 14
	 * becomes one badge reading 7, but at zoom 15 it becomes seven car markers.
	 */
	@Override
	protected synchronized void showClusters(ArrayList<ClusterDevice> clusters) {
		if (clusters == null) {
			return;
		}
		// 根据不同情况生成不同的cluster和marker
		for (ClusterDevice cluster : clusters) {
			View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.drawable_mark, null);
			TextView mTextView = (TextView) contentView.findViewById(R.id.drawble_mark);
			mTextView.setPadding(3, 3, 3, 3);
			ArrayList<DeviceState> markers = cluster.getmMarkers();
			if (markers != null) {
				int cnt = markers.size();
				if (mapZoom < 15f && cnt >= 2) {
					// 生成cluster
					mTextView.setText(String.valueOf(cnt));
					mTextView.setBackgroundResource(clusterIconRes(cnt));
					LatLng point = cluster.getmCenterTmap(1, 2);
					Bundle bundle = new Bundle();
					// The cluster is stored in the tag so a click can zoom to the bounds of its
					// members.
					bundle.putSerializable("cluster", cluster);
					bundle.putString("type", "overlay_cluster");
					BitmapDescriptor bitmap = BitmapDescriptorFactory.fromView(contentView);
					MarkerOptions marker = new MarkerOptions().position(point)
							.icon(bitmap).draggable(false).anchor(0.5f, 0.5f).tag(bundle);
					Marker mMarker = map.addMarker(marker);
					clusterMarkers.add(mMarker);
				} else {
					// 不需要cluster时候，直接显示marker
					for (DeviceState state : markers) {
						showDeviceState(state);
					}
				}
			}
		}
		followSelectedDevice();
		bringInfoToTop();
	}

	/**
	 * Raises the info marker only while its window is open.
	 */
	private void bringInfoToTop() {
		if (infoMarker != null) {
			if (infoMarker.isInfoWindowShown()) {
				infoMarker.set2Top();
			}
		}
	}

	/**
	 * Runs only while followDevice is set. It pans over 1500 ms to the selected device, refreshes
	 * its car panel and reopens the popup at the device's position.
	 */
	private void followSelectedDevice() {
		// 不跟踪车辆时候不需要
		if (followDevice) {
			String imei = deviceManager.getImei(selectedIndex);
			if (imei != null) {
				Device device = DeviceManager.getInstance().getDevice(imei);
				if (device != null && device.state != null) {
					// While busy is set, for example after locateSelf, the camera is not pulled back
					// to the device, but the popup is still refreshed.
					if (!busy) {
						if (device != null && device.state != null) {
							map.animateTo(new LatLng(device.state.lat, device.state.lng), 1500L, null);
						}
					}
					updateCarInfo(device);
					Bundle bundle = new Bundle();
					bundle.putString("type", "overlay_marker");
					showInfoWindow(new LatLng(device.state.lat, device.state.lng), bundle);
				}
			}
		}
	}

	/**
	 * Always closes the current popup first, and returns true so the SDK does not handle the click
	 * itself. Markers with no tag or with another type, such as the my-location marker, just close
	 * the popup.
	 */
	@Override
	public boolean onMarkerClick(Marker ma) {
		hideDeviceInfo();
		Bundle bundle = (Bundle) ma.getTag();
		if (bundle != null) {
			String type = bundle.getString("type");
			if (type != null && type.equals("overlay_marker")) {
				// 汽车的marker点击事件
				String imei = bundle.getString("imei");
				// Makes all detail markers visible again, then hides the one titled with the
				// clicked imei, so only that device's detail marker is hidden while its popup is
				// open.
				for (int i = 0; i < deviceMarkers.size(); i++) {
					Marker dMarker = deviceMarkers.get(i);
					if (!dMarker.isVisible()) {
						dMarker.setVisible(true);
					}
					if (dMarker.getTitle() != null && dMarker.getTitle().equals(imei)) {
						dMarker.setVisible(false);
					}
				}
				if (AllOnlineApp.isBeyondLimit) {
					if (beyondLimitSelected && selectedDevice != null) {
						showDevice(selectedDevice, true);
					}
				} else {
					// If the imei is not found, the selection and camera stay unchanged.
					int index = indexOfImei(imei);
					if (index != -1) {
						Device d = DeviceManager.getInstance().getDevice(imei);
						if (d != null && d.state != null) {
							selectedIndex = index;
							showDevice(d, true);
						}
					}
				}
			} else if (type != null && type.equals("overlay_cluster")) {
				// 聚合点的marker点击事件
				ClusterDevice cluster = (ClusterDevice) bundle.getSerializable("cluster");
				zoomToCluster(ma.getPosition(), cluster);
			} else if (type != null && type.equals("overlay_poi")) {
				// poi点的marker点击事件
				MyPoiInfo poiInfo = (MyPoiInfo) bundle.getSerializable("poiInfo");
				if (poiInfo != null) {
					showPoiInfo(ma.getPosition(), poiInfo);
				}
			}
		}
		return true;
	}

	/**
	 * With no cluster it zooms one level in, but only while mapZoom is below 19. If the cluster's
	 * extent is under 50 by the projection's distanceBetween, it jumps to zoom 18 at the click
	 * point. Otherwise it fits the bounds with 50 padding.
	 */
	private void zoomToCluster(LatLng point, ClusterDevice cluster) {
		if (cluster == null) {
			if (mapZoom < 19f) {
				mapZoom = map.getZoomLevel() + 1;
				map.animateCamera(CameraUpdateFactory.newLatLngZoom(point, mapZoom));
			}
		} else {
			ArrayList<DeviceState> states = cluster.getmMarkers();
			if (states != null) {
				LatLngBounds bounds = boundsOf(states);
				if (bounds != null) {
					// 聚合点范围很小时直接放大到18级
					if (mapView.getProjection().distanceBetween(bounds.getNortheast(), bounds.getSouthwest()) < 50.0) {
						mapZoom = 18f;
						map.animateCamera(CameraUpdateFactory.newLatLngZoom(point, mapZoom));
					} else {
						map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
					}
				}
			}
		}
	}

	/**
	 * Computes the min/max latitude and longitude of the states, seeded from the first entry; an
	 * empty or null list gives null. For example, (22.5, 113.9) and (22.6, 114.0) give southwest
	 * (22.5, 113.9) and northeast (22.6, 114.0).
	 */
	private LatLngBounds boundsOf(ArrayList<DeviceState> states) {
		double maxLng = 116.23;
		double maxLat = 39.54;
		LatLngBounds bounds;
		if (states != null && states.size() != 0) {
			double minLng = 116.23;
			double minLat = 39.54;
			for (int i = 0; i < states.size(); i++) {
				DeviceState state = states.get(i);
				if (state != null) {
					if (i == 0) {
						minLat = state.lat;
						minLng = state.lng;
						maxLat = state.lat;
						maxLng = state.lng;
					} else {
						if (state.lat < minLat) {
							minLat = state.lat;
						}
						if (state.lng < minLng) {
							minLng = state.lng;
						}
						if (state.lat > maxLat) {
							maxLat = state.lat;
						}
						if (state.lng > maxLng) {
							maxLng = state.lng;
						}
					}
				}
			}
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			builder.include(new LatLng(minLat, minLng));
			builder.include(new LatLng(maxLat, maxLng));
			bounds = builder.build();
		} else {
			bounds = null;
		}
		return bounds;
	}

	@Override
	public void onInfoWindowDettached(Marker arg0, View arg1) {
	}

	/**
	 * Clears followDevice and overlayShown as well as the info marker, so followSelectedDevice
	 * stops reopening the popup.
	 */
	@Override
	protected void hideDeviceInfo() {
		followDevice = false;
		overlayShown = false;
		if (infoMarker != null) {
			if (infoMarker.isInfoWindowShown()) {
				infoMarker.hideInfoWindow();
			}
			infoMarker.remove();
			infoMarker = null;
		}
		hideCarInfo();
	}

	/**
	 * Setting busy stops followSelectedDevice from pulling the camera back. With a usable fix it
	 * zooms to 18 there. Otherwise, when GPS is on, it sets pendingUpdate and starts location
	 * updates, and onLocationChanged finishes the move.
	 */
	@Override
	protected void locateSelf() {
		super.locateSelf();
		busy = true;
		if (lastLocation != null && (lastLocation.getLatitude() != 0 || lastLocation.getLongitude() != 0)) {
			mapZoom = 18f;
			LatLng point = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(point, mapZoom));
			showMyLocationPopup();
		} else {
			if (StringUtils.isGpsOpen(getActivity())) {
				Toast.makeText(getActivity(), R.string.locating, Toast.LENGTH_SHORT).show();
				pendingUpdate = true;
				startLocation();
			} else {
				Toast.makeText(getActivity(), R.string.gps_not_open, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Rebuilds all three lists, then creates one searcher per non-empty keyword, but only if POI
	 * search is enabled in settings. The keyword set is first copied into the inherited imeiList
	 * field.
	 */
	protected void initPoiSearch() {
		searchers = new ArrayList<KeywordSearch>();
		searchResults = new ArrayList<PoiResult>();
		poiMarkers = new ArrayList<Marker>();
		// 根据设置信息来查询poi点
		if (AppSettings.getInstance(getActivity()).isPoiSearchEnabled()) {
			Set<String> poiSet = AppSettings.getInstance(getActivity()).getPoiKeywords();
			if (poiSet != null && !poiSet.isEmpty()) {
				imeiList = new ArrayList<String>(poiSet);
				for (String keyWrd : imeiList) {
					if (!StringUtils.isEmpty(keyWrd)) {
						KeywordSearch mSearch = new KeywordSearch(getActivity(), keyWrd);
						searchers.add(mSearch);
					}
				}
			}
		}
	}

	/**
	 * Clears busy so following resumes. An out-of-range selectedIndex is reset to 0; for example,
	 * index 5 with three devices shows the first device.
	 */
	@Override
	protected void locateCar() {
		super.locateCar();
		busy = false;
		if (AllOnlineApp.isBeyondLimit) {
			if (selectedDevice != null) {
				showDevice(selectedDevice, true);
			}
		} else {
			if (deviceManager.getDeviceCount() > 0) {
				if (selectedIndex < 0 || selectedIndex >= deviceManager.getDeviceCount()) {
					selectedIndex = 0;
				}
				String imei = deviceManager.getImei(selectedIndex);
				showDevice(DeviceManager.getInstance().getDevice(imei), true);
			}
		}
	}

	/**
	 * Does nothing for a null device or a device without state. It animates at the current
	 * mapZoom, turns following on and opens the car popup, which getInfoWindow fills from
	 * popupView.
	 */
	@Override
	protected void showDevice(Device d, boolean needShowmInfo) {
		if (d == null || d != null && d.state == null) {
			return;
		}
		LatLng geoPoint = new LatLng(d.state.lat, d.state.lng);
		map.animateCamera(CameraUpdateFactory.newLatLngZoom(geoPoint, mapZoom));
		busy = false;
		followDevice = true;
		overlayShown = false;
		updateCarInfo(d);
		Bundle bundle = new Bundle();
		bundle.putString("type", "overlay_marker");
		showInfoWindow(new LatLng(d.state.lat, d.state.lng), bundle);
	}

	/**
	 * A tap on empty map closes any popup and stops following.
	 */
	@Override
	public void onMapClick(LatLng point) {
		hideDeviceInfo();
		return;
	}

	/**
	 * (0, 0) is treated as no position, so only the zoom changes.
	 */
	@Override
	protected void moveMapTo(double lat, double lng, float zoom) {
		// 没有坐标时只改变缩放级别
		if (lat == 0.0 && lng == 0.0) {
			map.animateCamera(CameraUpdateFactory.zoomTo(zoom));
		} else {
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), zoom));
		}
	}

	/**
	 * Fits the camera to the listed devices and skips those without state. If any latitude or
	 * longitude truncates to integer 0 (for example 0.7), it stops and shows the default point at
	 * zoom 3 instead.
	 */
	@Override
	protected void highlightImeis(ArrayList<String> imeis) {
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		boolean hasZeroPoint = false;
		for (String imei : imeis) {
			Device device = DeviceManager.getInstance().getDevice(imei);
			if (device == null || device.state == null) {
				continue;
			}
			if ((int) device.state.lat == 0 || (int) device.state.lng == 0) {
				hasZeroPoint = true;
				break;
			}
			builder.include(new LatLng(device.state.lat, device.state.lng));
		}
		if (hasZeroPoint) {
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(22.544132, 113.964028), 3.0F));
		} else {
			map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
		}
	}

	/**
	 * States 3 and 4 draw nothing. State 0 is coloured by speed: up to 80 is green, above 80 up to
	 * 120 is yellow, above 120 is red. State 1 is blue and state 2 is gray; for example, state 0
	 * at speed 95 is yellow.
	 */
	@Override
	protected void showDeviceState(DeviceState newState) {
		// 状态3和4的车辆不显示
		if (newState != null && newState.getState() != 3 && newState.getState() != 4) {
			BitmapDescriptor bitmap = null;
			MarkerOptions marker;
			if (newState.getState() == 0) {
				if (newState.speed <= 80) {
					bitmap = greenCarIcon;
				} else if (newState.speed > 80 && newState.speed <= 120) {
					bitmap = yellowCarIcon;
				} else if (newState.speed > 120) {
					bitmap = redCarIcon;
				}
			} else if (newState.getState() == 1) {
				bitmap = blueCarIcon;
			} else if (newState.getState() == 2) {
				bitmap = grayCarIcon;
			} else if (newState.getState() == 4 && (newState.lat != 0 || newState.lng != 0)) {
				bitmap = grayCarIcon;
			}
			if (bitmap != null) {
				LatLng point = new LatLng(newState.lat, newState.lng);
				Bundle bundle = new Bundle();
				bundle.putString("imei", newState.imei);
				bundle.putString("type", "overlay_marker");
				// The car icon is rotated by course, centred on the point, and stored in
				// clusterMarkers so the next refresh removes it.
				marker = new MarkerOptions().position(point).icon(bitmap).draggable(false).rotation(newState.course)
						.anchor(0.5f, 0.5f).tag(bundle);
				Marker ma = map.addMarker(marker);
				clusterMarkers.add(ma);
			}
			boolean show_info = AppSettings.getInstance(getActivity()).isShowDeviceDetail();// 是否点击Marker时显示信息
			String imei = deviceManager.getImei(selectedIndex);
			if (show_info) {
				// The value passed as isHide becomes the detail marker's visibility: it is shown
				// unless this is the selected device and it is being followed.
				View contentView = addInfoMarker(newState, imei == null || !imei.equals(newState.imei) || !followDevice);
			}
		}
	}

	/**
	 * 在车辆位置添加信息marker
	 */
	public View addInfoMarker(DeviceState newState, boolean isHide) {
		// The marker view comes from the parent's buildMarkerView and is rendered into a bitmap,
		// so later changes to that view do not update the marker.
		View contentView = super.buildMarkerView(newState);
		LatLng point = new LatLng(newState.lat, newState.lng);
		MarkerOptions marker = new MarkerOptions().position(point).icon(BitmapDescriptorFactory.fromView(contentView))
				.draggable(false);
		Marker ma = map.addMarker(marker);
		// The title carries the imei so onMarkerClick can hide this device's detail marker.
		ma.setTitle(newState.imei);
		deviceMarkers.add(ma);
		ma.setVisible(isHide);
		return null;
	}

	/**
	 * Builds the icon set, not overlays. Each car colour inflates a fresh car layout and renders
	 * it to a bitmap. poiIcon comes from the nothing layout and serves as the anchor icon of the
	 * info marker.
	 */
	@Override
	protected void clearOverlays() {
		// 生成车辆以及poi点marker点图标
		View contentview = LayoutInflater.from(getActivity()).inflate(R.layout.car, null);
		ImageView mImageView = (ImageView) contentview.findViewById(R.id.car_iv);
		mImageView.setImageResource(R.drawable.car_green);
		greenCarIcon = BitmapDescriptorFactory.fromView(contentview);
		contentview = LayoutInflater.from(getActivity()).inflate(R.layout.car, null);
		mImageView = (ImageView) contentview.findViewById(R.id.car_iv);
		mImageView.setImageResource(R.drawable.car_blue);
		blueCarIcon = BitmapDescriptorFactory.fromView(contentview);
		contentview = LayoutInflater.from(getActivity()).inflate(R.layout.car, null);
		mImageView = (ImageView) contentview.findViewById(R.id.car_iv);
		mImageView.setImageResource(R.drawable.car_gray);
		grayCarIcon = BitmapDescriptorFactory.fromView(contentview);
		contentview = LayoutInflater.from(getActivity()).inflate(R.layout.car, null);
		mImageView = (ImageView) contentview.findViewById(R.id.car_iv);
		mImageView.setImageResource(R.drawable.car_yellow);
		yellowCarIcon = BitmapDescriptorFactory.fromView(contentview);
		contentview = LayoutInflater.from(getActivity()).inflate(R.layout.car, null);
		mImageView = (ImageView) contentview.findViewById(R.id.car_iv);
		mImageView.setImageResource(R.drawable.car_red);
		redCarIcon = BitmapDescriptorFactory.fromView(contentview);
		contentview = LayoutInflater.from(getActivity()).inflate(R.layout.nothing, null);
		poiIcon = BitmapDescriptorFactory.fromView(contentview);
		myLocationIcon = BitmapDescriptorFactory.fromResource(R.drawable.point6);
	}

	/**
	 * Prepares location updates every 10000 ms, though they start only in startLocation. It
	 * registers this fragment for map events, sets the scale and logo positions and applies the
	 * traffic setting. It needs map and mapView to be set.
	 */
	@Override
	protected void clearSelection() {
		locationManager = TencentLocationManager.getInstance(getActivity());
		locationRequest = TencentLocationRequest.create();
		locationRequest.setInterval(10000L);
		map.setOnMapCameraChangeListener(this);
		map.setOnMarkerClickListener(this);
		map.setOnMapClickListener(this);
		map.setOnMapLoadedListener(this);
		map.setInfoWindowAdapter(this);
		mapView.getUiSettings().setScaleControlsEnabled(true);
		mapView.getUiSettings().setLogoPosition(0);
		mapView.getUiSettings().setScaleViewPosition(1);
		setSignalMode(signalMapEnabled);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
		View contentView = super.onCreateView(inflater, container, savedInstanceState);
		// 初始化地图
		mapView = new MapView(getActivity());
		mapLayout.addView(mapView);
		map = mapView.getMap();
		zoomControl.setMap(map);
		// clearSelection needs map to be set. clearOverlays must run before refreshDeviceList because
		// showDeviceState and showInfoWindow use the icons.
		clearSelection();
		clearOverlays();// 初始化汽车marker图标
		// initPoiSearch creates searchResults, which refreshMarkers and onStart clear without a null
		// check, so it must run before any camera callback.
		initPoiSearch();// 根据poi设置信息来设置marker列表
		refreshDeviceList();
		return contentView;
	}

	/**
	 * Redraws once the map reports it is loaded, then focuses the selected device.
	 */
	@Override
	public void onMapLoaded() {
		refreshDeviceList();
		focusSelectedDevice();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mapView != null) {
			mapView.onResume();
		}
		if (firstLoad) {
			firstLoad = false;
			focusSelectedDevice();
		}
	}

	/**
	 * When settings flag a refresh, it clears the flag, removes POI markers and rebuilds the
	 * searchers. New keywords take effect at the next refreshMarkers.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (AppSettings.getInstance(getActivity()).isNeedRefresh()) {
			AppSettings.getInstance(getActivity()).setNeedRefresh(false);
			if (poiMarkers == null) {
				poiMarkers = new ArrayList<Marker>();
			}
			for (Marker ma : poiMarkers) {
				ma.remove();
			}
			poiMarkers.clear();
			searchResults.clear();
			initPoiSearch();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mapView != null) {
			mapView.onPause();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (mapView != null) {
			mapView.onStop();
		}
	}

	/**
	 * Fills poiDetailView before calling showInfoWindow, because getInfoWindow returns that view
	 * for "overlay_poi". A blank phone number hides its row.
	 */
	private void showPoiInfo(LatLng point, MyPoiInfo poiInfo) {
		if (poiInfo != null) {
			overlayShown = true;
			followDevice = false;
			busy = false;
			poiDetailView = LayoutInflater.from(getActivity()).inflate(R.layout.poi_detail_view, null);
			poiAddressTv = (TextView) poiDetailView.findViewById(R.id.addressTv);
			poiNameTv = (TextView) poiDetailView.findViewById(R.id.nameTv);
			poiPhoneTv = (TextView) poiDetailView.findViewById(R.id.phoneTv);
			poiNameTv.setText(poiInfo.poiName == null ? "" : poiInfo.poiName.trim());
			poiAddressTv.setText(poiInfo.poiAddress == null ? "" : poiInfo.poiAddress.trim());
			if (poiInfo.poiTel != null && !StringUtils.isEmpty(poiInfo.poiTel.trim())) {
				poiPhoneTv.setText(poiInfo.poiTel.trim());
				poiPhoneTv.setVisibility(View.VISIBLE);
			} else {
				poiPhoneTv.setVisibility(View.GONE);
			}
			Bundle bundle = new Bundle();
			bundle.putString("type", "overlay_poi");
			showInfoWindow(point, bundle);
		}
	}

	/**
	 * 在指定经纬度弹出信息窗
	 * 
	 * @param point
	 * @param bundle
	 */
	private void showInfoWindow(LatLng point, Bundle bundle) {
		// Replaces any existing info marker with a new one at the point. It uses poiIcon, is
		// anchored at bottom-centre and is tagged so getInfoWindow can choose the view.
		if (point != null && bundle != null) {
			if (infoMarker != null) {
				if (infoMarker.isInfoWindowShown()) {
					infoMarker.hideInfoWindow();
				}
				infoMarker.remove();
				infoMarker = null;
			}
			MarkerOptions marker = new MarkerOptions().position(point).icon(poiIcon).draggable(false).anchor(0.5f, 1f)
					.tag(bundle);
			infoMarker = map.addMarker(marker);
			infoMarker.showInfoWindow();
		}
	}

	@Override
	public void onDestroy() {
		if (mapView != null) {
			map.clearAllOverlays();
			mapView.onDestroy();
		}
		if (clusterTask != null) {
			clusterTask.cancel(true);
		}
		stopLocation();
		super.onDestroy();

	}

	/**
	 * Starts updates only after clearSelection has created the manager and request.
	 */
	private void startLocation() {
		// 开启定位
		if (locationManager != null && locationRequest != null) {
			locationManager.requestLocationUpdates(locationRequest, this);
		}
	}

	private void stopLocation() {
		// 停止定位
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
	}

	/**
	 * Turns the traffic layer on or off; any exception from the map is printed and ignored.
	 */
	@Override
	protected void setSignalMode(boolean enable) {
		try {
			map.setTrafficEnabled(enable);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void setMapMode(int type) {
		// Type 1 means satellite; every other value means the normal map.
		if (type == 1) {
			map.setSatelliteEnabled(true);
		} else {
			map.setSatelliteEnabled(false);
		}
	}

	/**
	 * Removes cluster badges and car markers but leaves the detail markers and POI markers.
	 */
	@Override
	protected void resetSelection() {
		if (clusterMarkers == null) {
			clusterMarkers = new ArrayList<Marker>();
		}
		for (Marker ma : clusterMarkers) {
			ma.remove();
		}
		clusterMarkers.clear();
	}

	/**
	 * Does nothing without a usable fix. It creates markerPopupView on first use, adds a marker
	 * built from it at the fix and raises it above the others.
	 */
	private void showMyLocationPopup() {
		if (lastLocation == null || lastLocation.getLatitude() == 0 && lastLocation.getLongitude() == 0) {

		} else {
			if (markerPopupView == null) {
				createMarkerIcon();
			}
			LatLng point = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
			MarkerOptions marker = new MarkerOptions().position(point)
					.icon(BitmapDescriptorFactory.fromView(markerPopupView)).draggable(false);
			Marker mi = map.addMarker(marker);
			mi.set2Top();
		}

	}

	@Override
	public void onCameraChange(CameraPosition camera) {
	}

	/**
	 * Stores the zoom, and updates the zoom control only when the zoom level changed.
	 */
	@Override
	public void onCameraChangeFinish(CameraPosition camera) {
		mapZoom = camera.getZoom();
		if (lastCameraPosition == null || lastCameraPosition.getZoom() != camera.getZoom()) {
			zoomControl.updateZoomLevel(mapZoom);
		}
		// Re-clustering runs only for 200 or more states and only after a zoom change or a pan of
		// more than 200 pixels, since fewer states are drawn individually and do not depend on the
		// camera.
		if (lastCameraPosition == null
				|| lastCameraPosition.getZoom() != camera.getZoom()
				|| pixelDistance(mapView, lastCameraPosition.getTarget(), camera.getTarget()) > 200) {
			if (deviceStates != null && deviceStates.size() >= 200) {
				refreshDeviceList();
			}
		}
		// POI search runs only above zoom 15. A null mapCenter forces the first search even if the
		// camera has not moved, because refreshMarkers is what sets mapCenter.
		if (lastCameraPosition == null || lastCameraPosition.getZoom() != camera.getZoom() || mapCenter == null
				|| pixelDistance(mapView, lastCameraPosition.getTarget(), camera.getTarget()) > 200) {
			if (camera.getZoom() > 15f) {
				refreshMarkers();
			}
		}
		// 如果可视范围内marker移除
		if (poiMarkers != null && poiMarkers.size() != 0 && camera.getZoom() <= 15f) {
			for (Marker ma : poiMarkers) {
				ma.remove();
			}
			poiMarkers.clear();
			searchResults.clear();
			if (overlayShown) {
				hideDeviceInfo();
			}
		}
		// Saved last so the next call compares against this camera.
		lastCameraPosition = camera;
	}

	/**
	 * A non-null location is used even when error is set. If locateSelf left pendingUpdate set,
	 * the first fix stops updates, zooms to 18 and shows the popup.
	 */
	@Override
	public void onLocationChanged(TencentLocation location, int error, String reason) {
		if (location != null) {
			lastLocation = location;
			if (pendingUpdate) {
				pendingUpdate = false;
				stopLocation();
				mapZoom = 18f;
				LatLng point = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
				map.animateCamera(CameraUpdateFactory.newLatLngZoom(point, mapZoom));
				showMyLocationPopup();
			}
			updateMyLocationMarker();
			bringInfoToTop();
		}
	}

	/**
	 * Keeps a single my-location marker by removing the previous one before adding the new one.
	 * Its type is not handled in onMarkerClick, so clicking it only closes the popup.
	 */
	private void updateMyLocationMarker() {
		if (lastLocation == null) {
		} else {
			if (myLocationMarker != null) {
				myLocationMarker.remove();
				myLocationMarker = null;
			}
			LatLng loc = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
			Bundle bundle = new Bundle();
			bundle.putString("type", "overlay_mylocation");
			MarkerOptions marker = new MarkerOptions().position(loc).icon(myLocationIcon).draggable(false).anchor(0.5f, 0.5f)
					.tag(bundle);
			myLocationMarker = map.addMarker(marker);
		}
	}

	@Override
	public void onStatusUpdate(String arg0, int arg1, String arg2) {
	}

	/**
	 * The icon comes from poiIconRes for the hit's keyword. Name, address and phone are copied
	 * into a MyPoiInfo that is serialised into the tag for the click path.
	 */
	private void addPoiMarker(PoiResult result) {
		if (result == null || result.data == null) {
			return;
		}
		// 获取图片资源
		int id = poiIconRes(result.keyword);
		BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(id);
		LatLng point = new LatLng(result.data.location.lat, result.data.location.lng);
		MyPoiInfo info = new MyPoiInfo();
		info.poiId = result.data.id;
		info.poiName = result.data.title;
		info.poiAddress = result.data.address;
		info.poiTel = result.data.tel;
		Bundle bundle = new Bundle();
		bundle.putSerializable("poiInfo", info);
		bundle.putString("type", "overlay_poi");
		MarkerOptions marker = new MarkerOptions().position(point).icon(bitmap).draggable(false).anchor(0.5f, 1f)
				.tag(bundle);
		Marker mi = map.addMarker(marker);
		poiMarkers.add(mi);
	}

	/**
	 * Returns views prepared beforehand: popupView by updateCarInfo, poiDetailView by showPoiInfo.
	 * Those must be filled before showInfoWindow is called. Clusters and unknown types return
	 * null.
	 */
	@Override
	public View getInfoWindow(Marker marker) {
		// Detail markers carry no tag, so they get null like clusters and the my-location marker.
		Bundle bundle = (Bundle) marker.getTag();
		if (bundle != null) {
			String type = bundle.getString("type");
			if (type != null && type.equals("overlay_marker")) {
				// 汽车的marker
				return popupView;
			} else if (type != null && type.equals("overlay_cluster")) {
				// 聚合点的marker
				return null;
			} else if (type != null && type.equals("overlay_poi")) {
				// poi点的marker
				return poiDetailView;
			}
		}
		return null;
	}

}
