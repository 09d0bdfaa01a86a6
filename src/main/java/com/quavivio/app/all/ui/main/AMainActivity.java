/*
 * Shows tracked devices on an AMap map, either as one marker per device or as count-labelled
 * cluster markers, along with a fence circle, the user's location dot and an info marker for the
 * selected device. The parent class supplies shared state such as deviceList, selectedDevice,
 * zoomLevel, handler and the views, and calls the hooks overridden here; this class keeps three
 * marker maps in step with that state. Device icons come through a DeviceIconManager callback,
 * which either re-icons an existing marker or adds one, then refreshes the info marker. List
 * refreshes and camera stops lead either to direct drawing or to a background ClusterTask, whose
 * result showClusters turns into markers on the main thread. Touches and map clicks post handler
 * messages that switch whether the camera follows the selected device.
 */
package com.quavivio.app.all.ui.main;

import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.Projection;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.quavivio.app.all.R;
import com.quavivio.app.all.manager.DeviceIconManager;
import com.quavivio.app.util.AppSettings;
import com.quavivio.app.all.markColection.baidu.ClusterDevice;
import com.quavivio.app.all.markColection.baidu.ClusterBuilder;
import com.quavivio.app.all.model.bean.DeviceInfo;
import com.quavivio.app.all.model.bean.Fence;
import com.quavivio.app.all.ui.charge.DevRechargeActivity;
import com.quavivio.app.all.util.DeviceUtil;
import com.quavivio.app.all.util.ToastUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AMainActivity extends MainActivityParent implements AMap.OnMapLoadedListener, AMap.OnMarkerClickListener,
        AMapLocationListener, AMap.OnMapClickListener, AMap.OnCameraChangeListener, LocationSource,
        AMap.InfoWindowAdapter, AMap.OnMapTouchListener {
	/**
	 * Created in onCreate and inserted at index 0 of mapContainer, so the container's other
	 * children are drawn over it; each lifecycle call of this activity is forwarded to it.
	 */
	private MapView mapView;
	private AMap map;

	/**
	 * Listener the map hands over through activate; it is null after deactivate, and location
	 * fixes are then only stored, not drawn.
	 */
	private LocationSource.OnLocationChangedListener locationListener;

	private AMapLocationClient locationClient;
	private AMapLocationClientOption locationOption;
	private Circle fenceCircle;
	/**
	 * Latest fix, kept so moveToCurrentLocation can frame it; until the first fix arrives it is
	 * null and only a toast is shown.
	 */
	private AMapLocation lastLocation;

	/**
	 * Created up front so onDestroy can cancel it even if clustering never ran; restartClustering
	 * replaces it because an AsyncTask instance can execute only once.
	 */
	private ClusterTask clusterTask = new ClusterTask();

	/**
	 * Plain device markers keyed by getImei(); the removal paths in this class take the key out
	 * together with the marker.
	 */
	private HashMap<String, Marker> deviceMarkers = new HashMap<String, Marker>();

	/**
	 * Info markers rendered from infoMarkerView, keyed by getImei(); with the show-all-detail
	 * setting on there can be one per device, otherwise refreshMarkersFor trims them to the
	 * selected device.
	 */
	private HashMap<String, Marker> selectedMarkers = new HashMap<String, Marker>();

	/**
	 * Cluster markers keyed by a ClusterKey built from a cluster's device list, so a key equal to
	 * one from the previous pass reuses that marker.
	 */
	private HashMap<MainActivityParent.ClusterKey, Marker> clusterMarkers = new HashMap<MainActivityParent.ClusterKey, Marker>();

	@Override
	public void onCameraChange(CameraPosition arg0) {
	}

	/**
	 * Throttles re-clustering: zoomLevel is always updated, but a camera stop less than 1000 ms
	 * after the last accepted one posts nothing. An accepted stop drops any pending message 8 and
	 * posts a new one after 50 ms; e.g. stops at 0 ms and 600 ms post once, and a third stop at
	 * 1200 ms posts again.
	 */
	@Override
	public void onCameraChangeFinish(CameraPosition arg0) {
		if (arg0 != null) {
			zoomLevel = arg0.zoom;
		}

		if (System.currentTimeMillis() - lastClusterTime > 1000) {
			handler.removeMessages(8);
			handler.sendEmptyMessageDelayed(8, 50);
			lastClusterTime = System.currentTimeMillis();
		}
	}

	/**
	 * Map calls come after mapView.onCreate(savedInstanceState), which the MapView needs before
	 * getMap and the listener setup in setupMap are used.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mapView = new MapView(this);
		mapContainer.addView(mapView, 0);
		mapView.onCreate(savedInstanceState);
		map = mapView.getMap();
		map.getUiSettings().setRotateGesturesEnabled(false);
		map.getUiSettings().setCompassEnabled(false);// 指南针
		setupMap();
	}

	/**
	 * The cluster task is cancelled first, so under AsyncTask rules its onPostExecute does not run
	 * and cannot add markers after they are cleared. Markers and the circle are removed before
	 * map.clear and mapView.onDestroy, and the location client is released last, before the
	 * parent's teardown.
	 */
	@Override
	public void onDestroy() {
		if (clusterTask != null) {
			clusterTask.cancel(true);
		}
		clearMarkers();
		if (fenceCircle != null) {
			fenceCircle.remove();
			fenceCircle = null;
		}
		if (map != null) {
			map.clear();
		}
		if (mapView != null) {
			mapView.onDestroy();
		}
		destroyLocationClient();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mapView != null) {
			mapView.onPause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mapView != null) {
			mapView.onResume();
		}
		// Locating restarts on every resume; it does nothing when setupMap could not create the
		// client.
		startLocating();
	}

	/**
	 * Stores the fix and forwards it to the map's listener so the location dot moves; the fix is
	 * stored even while the map has no listener.
	 */
	@Override
	public void onLocationChanged(AMapLocation arg0) {
		lastLocation = arg0;
		if (locationListener != null) {
			locationListener.onLocationChanged(arg0);
		}
		if (arg0 != null) {
			arg0.getErrorCode();
		}
	}

	/**
	 * A tap on empty map clears the selection: pending messages 3, 4 and 11 are dropped, and the
	 * device is redrawn after selectedDevice is nulled, so the off-screen and top-ordering checks
	 * now treat it as unselected. markClickState is set to 1001 and the selected icon view is
	 * blanked. The detail panel is hidden whether or not a device was selected.
	 */
	@Override
	public void onMapClick(LatLng arg0) {
		if (selectedDevice != null && handler != null) {
			handler.removeMessages(3);
			handler.removeMessages(4);
			if (shouldRefreshDevice(selectedDevice)) {
				refreshDevice(selectedDevice);
			}
			// 地图的选中模式
			DeviceInfo tempInfo = selectedDevice;
			selectedDevice = null;
			lastSelectedDevice = null;
			unselectedRefreshed = false;
			showDeviceMarker(tempInfo);

			handler.removeMessages(11);
			markClickState = 1001;
			selectedIconView.setVisibility(View.INVISIBLE);
			selectedIconView.setImageBitmap(null);
		}

		hideDetailPanel();
	}

	/**
	 * Dispatches on the "type" string in each marker's Bundle: "device" selects it, "infoWindow"
	 * opens DevRechargeActivity, and "cluster" zooms one level toward the cluster.
	 * lastSelectedDevice is captured first, so refreshMarkersFor and updateInfoMarker can tidy the
	 * previous selection's info marker. Returning true marks every click as handled here.
	 */
	@Override
	public boolean onMarkerClick(Marker arg0) {
		if (arg0 == null) {
			return true;
		}
		Bundle bundle = (Bundle) arg0.getObject();
		if (bundle != null) {
			Serializable obj = bundle.getSerializable("data");
			String type = bundle.getString("type");
			lastSelectedRefreshed = false;
			lastSelectedDevice = selectedDevice;
			if ("device".equals(type)) {
				selectDeviceFromMarker(obj);
			} else if ("infoWindow".equals(type)) {
				DevRechargeActivity.start(this, (DeviceInfo) obj, false);
			} else if ("cluster".equals(type)) {
				ClusterDevice item = (ClusterDevice) obj;
				zoomIntoCluster(arg0.getPosition(), item);
			}
		}

		return true;
	}

	@Override
	public void onMapLoaded() {
	}

	/**
	 * Styles the location dot and registers this class as each map listener and as the
	 * LocationSource, then builds a location client with high-accuracy fixes every 5000 ms. If the
	 * client cannot be built, a toast is shown and locationClient stays null, which startLocating
	 * and stopLocating both check for.
	 */
	@Override
	protected void setupMap() {

		MyLocationStyle myLocationStyle;
		myLocationStyle = new MyLocationStyle();

		myLocationStyle.myLocationIcon((BitmapDescriptorFactory
				.fromResource(R.drawable.mylocation)));// 设置小蓝点的图标
		myLocationStyle.strokeColor(Color.TRANSPARENT);// 设置圆形的边框颜色
		myLocationStyle.radiusFillColor(Color.argb(0, 0, 0, 100));// 设置圆形的填充颜色
		myLocationStyle.strokeWidth(2.0f);// 设置圆形的边框粗细
		myLocationStyle.myLocationType(6);
		myLocationStyle.showMyLocation(true);
		map.setMyLocationStyle(myLocationStyle);
		map.setMyLocationRotateAngle(180); // 设置箭头所在小蓝点的图标旋转角度

		map.setOnCameraChangeListener(this);
		map.setOnMarkerClickListener(this);
		map.setOnMapClickListener(this);
		map.setOnMapLoadedListener(this);
		map.setOnMapTouchListener(this);
		UiSettings settings = map.getUiSettings();
		settings.setMyLocationButtonEnabled(false);
		settings.setZoomControlsEnabled(false);
		settings.setScaleControlsEnabled(true);
		map.setLocationSource(this);
		map.setMyLocationEnabled(true);// 显示定位层并且可以触发定位
		map.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);

		// init map location
		try {
			locationClient = new AMapLocationClient(
					getApplicationContext());
			locationClient.setLocationListener(this);
			locationOption = new AMapLocationClientOption();
			locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
			locationOption.setInterval(5000);
			locationClient.setLocationOption(locationOption);
		} catch (Exception e) {
			e.printStackTrace();
			ToastUtil.show(this, e.getMessage());
		}
		map.setInfoWindowAdapter(this);
	}

	@Override
	protected void setTrafficLayer(boolean show) {
		try {
			if (map != null) {
				map.setTrafficEnabled(show);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Chooses how to draw by count. Below 200 devices, each device gets its own marker after stale
	 * markers are pruned (199 devices means 199 markers). At 200 or more, a background clustering
	 * pass runs instead. A null or empty list changes nothing.
	 */
	@Override
	protected void refreshDeviceMarkers() {

		if (deviceList != null && deviceList.size() > 0) {
			if (deviceList.size() < 200) {
				removeStaleMarkers();
				showAllDeviceMarkers();
			} else {
				restartClustering();
			}
		}
	}

	/**
	 * 判断选中的marker是否在屏幕外
	 */
	@Override
	protected boolean isSelectedOffScreen() {
		// Compares the device position with the visible region's corners, longitude first and then
		// latitude; a point exactly on an edge counts as on screen, and so does having no
		// selection.
		if (selectedDevice == null) {
			return false;
		}
		LatLng selectPos = new LatLng(selectedDevice.getLat(), selectedDevice.getLng());
		LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
		if (selectPos.longitude < bounds.southwest.longitude
				|| selectPos.longitude > bounds.northeast.longitude) {
			return true;
		}
		if (selectPos.latitude > bounds.northeast.latitude
				|| selectPos.latitude < bounds.southwest.latitude) {
			return true;
		}
		return false;
	}

	/**
	 * A visible circle is moved and resized in place; otherwise a new circle is added and stored.
	 * On the first draw the camera is framed by showRadiusOnMap, using fenceSettings' radius
	 * rather than the fence's own.
	 */
	@Override
	protected void drawFence(Fence info, boolean isFirst) {
		if (info == null || map == null) {
			return;
		}
		LatLng des = new LatLng(info.getLat(), info.getLng());
		// add circle fence
		if (fenceCircle != null && fenceCircle.isVisible()) {
			// update circle
			fenceCircle.setCenter(des);
			fenceCircle.setRadius(info.getRadius());
		} else {
			// draw circle fence
			fenceCircle = map.addCircle(new CircleOptions().center(des)
					.radius(info.getRadius()).strokeWidth(2f)
					.strokeColor(0xff34884f).fillColor(0x10000000));
		}

		if (isFirst) {
			showRadiusOnMap(des, fenceSettings.getRadius());
		}
	}

	@Override
	protected void clearFence() {
		if (fenceCircle != null) {
			fenceCircle.remove();
			fenceCircle = null;
		}
	}

	/**
	 * Draws or refreshes one device marker. Devices that hideDeviceMarkers removes for being off
	 * screen stop here. The position is moved before the icon is requested, and the icon callback
	 * reads selectedDevice when it runs rather than capturing it.
	 */
	@Override
	protected void showDeviceMarker(final DeviceInfo info) {
		if (info == null) {
			return;
		}

		if (hideDeviceMarkers(info)) {
			return;
		}

		// 设置marker坐标到最新的设备位置
		updateMarkerPosition(info);

		// 刷新marker的图标
		DeviceIconManager.getInstance().loadIcon(info,
				new DeviceIconManager.IconCallback() {
					@Override
					public void onResult(Object arg) {
						if (arg instanceof BitmapDescriptor) {
							BitmapDescriptor decriptor = (BitmapDescriptor) arg;
							// A recycled bitmap cannot be drawn, so the callback stops here and
							// leaves any existing icon as it is.
							if (decriptor.getBitmap().isRecycled()) {
								return;
							}

							// 如果无法更新图标，则添加并绘制
							if (!updateMarkerIcon(info, decriptor)) {
								LatLng latlng = new LatLng(info.getLat(), info.getLng());
								// New markers sit at zIndex 9 and are centred on the point by the
								// (0.5, 0.5) anchor; the Bundle set below is what onMarkerClick
								// reads.
								MarkerOptions markerOptions = new MarkerOptions().position(latlng).icon(decriptor).draggable(false).zIndex(9f).anchor(0.5f, 0.5f);
								Marker marker = map.addMarker(markerOptions);
								// 选中的marker永远置顶
								if (selectedDevice != null && info.getImei().equals(selectedDevice.getImei())) {
									marker.setToTop();
								}

								if (DeviceUtil.isDirectional(info)) {
									// 旋转角度
									marker.setRotateAngle(-1 * info.getCourse());
								}

								Bundle bundle = new Bundle();
								bundle.putSerializable("data", info);
								bundle.putString("type", "device");
								marker.setObject(bundle);

								if (deviceMarkers != null) {
									deviceMarkers.put(info.getImei(), marker);
								}
							}

							// Copied to a local so the null check and the getImei() comparison see
							// the same value.
							DeviceInfo deviceInfo = selectedDevice;
							if (deviceInfo != null && TextUtils.equals(deviceInfo.getImei(), info.getImei())) {
								selectedIconView.setImageBitmap(decriptor.getBitmap());
							}
							refreshMarkersFor(info);
						}
					}
				});
	}

	/**
	 * Applies only when off-screen hiding is enabled. It removes the device's plain and info
	 * markers and returns true when the device lies outside the visible region. The selected
	 * device and null input are never hidden, and false lets showDeviceMarker draw as usual.
	 */
	private boolean hideDeviceMarkers(DeviceInfo info) {
		if (!isHideOffScreenEnabled()) {
			return false;
		}
		if (info == null) {
			return false;
		}
		if (selectedDevice != null && selectedDevice.equals(info)) { // 不隐藏选中的设备
			return false;
		}
		if (!map.getProjection().getVisibleRegion().latLngBounds.contains(new LatLng(info.getLat(), info.getLng()))) {
			Marker removeMarker = deviceMarkers.get(info.getImei());
			if (removeMarker != null) {
				removeMarker.remove();
				deviceMarkers.remove(info.getImei());
			}
			Marker clickedMarker = selectedMarkers.get(info.getImei());
			if (clickedMarker != null) {
				clickedMarker.remove();
				selectedMarkers.remove(info.getImei());
			}
			return true;
		}
		return false;
	}

	/**
	 * Removes markers whose device has left deviceList, from both the plain and the info maps.
	 * Entries are removed through the iterator, so the maps can shrink during the walk without a
	 * ConcurrentModificationException.
	 */
	private void removeStaleMarkers() {
		List<String> list = new ArrayList<String>();
		for (DeviceInfo info : deviceList) {
			list.add(info.getImei());
		}

		Iterator<Map.Entry<String, Marker>> iterator = deviceMarkers.entrySet()
				.iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Marker> entry = iterator.next();
			if (!list.contains(entry.getKey())) {
				Marker removeMarker = entry.getValue();
				removeMarker.remove();
				iterator.remove();
			}
		}

		Iterator<Map.Entry<String, Marker>> it2 = selectedMarkers.entrySet()
				.iterator();
		while (it2.hasNext()) {
			Map.Entry<String, Marker> entry = it2.next();
			if (!list.contains(entry.getKey())) {
				Marker removeMarker = entry.getValue();
				removeMarker.remove();
				it2.remove();
			}
		}
	}

	/**
	 * Takes every marker of all three kinds off the map and empties the maps, skipping null
	 * entries.
	 */
	private void clearAllMarkers() {
		for (Marker marker : deviceMarkers.values()) {
			if (marker != null) {
				marker.remove();
			}
		}
		deviceMarkers.clear();

		for (Marker marker : selectedMarkers.values()) {
			if (marker != null) {
				marker.remove();
			}
		}
		selectedMarkers.clear();

		for (Marker marker : clusterMarkers.values()) {
			if (marker != null) {
				marker.remove();
			}
		}
		clusterMarkers.clear();
	}

	/**
	 * Prefers deviceManager's current copy over the one stored in the marker's Bundle, which was
	 * captured when the marker was drawn; selectedPosition comes from that copy before showDevice
	 * runs.
	 */
	private void selectDeviceFromMarker(Object obj) {
		DeviceInfo info = (DeviceInfo) obj;
		if (info != null) {
			// 优先使用最新的设备数据
			DeviceInfo latest = deviceManager.getDevice(info.getImei());
			if (latest != null) {
				info = latest;
			}
			selectedPosition = deviceManager.getPosition(info);
			showDevice(info, true);
		}
	}

	/**
	 * With show-all-detail on, every device's info marker is refreshed. Otherwise, when more than
	 * one info marker exists, all but the selected device's are removed (none are removed when
	 * nothing is selected); else only the previous selection's marker is removed. After that, only
	 * the selected device's info marker is refreshed. Example: with A selected and info markers
	 * {A, B}, B is removed and A is updated.
	 */
	private void refreshMarkersFor(DeviceInfo info) {
		if (info == null) {
			return;
		}
		if (AppSettings.getInstance(this).isShowDeviceDetail()) {
			updateInfoMarker(info);
		} else {
			if (selectedMarkers.size() > 1) {
				// 只保留选中设备的信息marker
				Iterator<Map.Entry<String, Marker>> iterator = selectedMarkers.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, Marker> entry = iterator.next();
					Marker value = entry.getValue();
					if (selectedDevice != null && !TextUtils.equals(entry.getKey(), selectedDevice.getImei())) {
						value.remove();
						iterator.remove();
					}
				}
			} else {
				DeviceInfo lastInfo = lastSelectedDevice;
				if (lastInfo != null) {
					Marker marker = selectedMarkers.get(lastInfo.getImei());
					if (marker != null) {
						marker.remove();
						selectedMarkers.remove(lastInfo.getImei());
					}
				}
			}
			if (selectedDevice != null && TextUtils.equals(info.getImei(), selectedDevice.getImei())) {
				updateInfoMarker(info);
			}
		}
	}

	/**
	 * 保存下选中的marker
	 */
	@Override
	protected void updateInfoMarker(DeviceInfo info) {
		// Renders infoMarkerView to an icon and places it on this device's info marker. Null input
		// or a missing map clears the info markers instead, and without show-all-detail only the
		// selected device gets one.
		if (info == null || map == null) {
			clearSelectedMarkers();
			return;
		}
		if (!AppSettings.getInstance(this).isShowDeviceDetail()) {
			// 仅显示选中的marker的信息
			if (selectedDevice == null || !selectedDevice.equals(info)) {
				return;
			}
		}
		// 接着刷新title(用于title的点击事件)
		refreshTitle(info);

		LatLng latlng = new LatLng(info.getLat(), info.getLng());
		Bundle bundle = new Bundle();
		bundle.putSerializable("data", info);
		bundle.putString("type", "device");

		// 判断是否为详情
		if (infoMarkerView.findViewById(R.id.car_btn).getVisibility() == View.VISIBLE) {
			bundle.putString("type", "infoWindow");
		}

		Marker marker = selectedMarkers.get(info.getImei());
		BitmapDescriptor decriptor = BitmapDescriptorFactory
				.fromView(infoMarkerView);
		if (marker != null) {
			DeviceInfo markerInfo = (DeviceInfo) ((Bundle) marker.getObject()).getSerializable("data");
			// An existing marker is redrawn only in one of these cases, checked in order: state 0;
			// the first refresh of the previous selection (latched by lastSelectedRefreshed); the
			// selected device; the stored copy differs from the new info for the same getImei();
			// or the first refresh after deselection (latched by unselectedRefreshed). Any other
			// case returns with the marker unchanged, Bundle included.
			boolean canUpdate = false;

			// 判断是否需要更新marker
			if (info.getState() == 0) {
				canUpdate = true;
			} else if (lastSelectedDevice != null && lastSelectedDevice.equals(info) && !lastSelectedRefreshed) {
				canUpdate = true;
				lastSelectedRefreshed = true;
			} else if (selectedDevice != null && selectedDevice.equals(info)) {
				// 判断是否选中设备
				canUpdate = true;
			} else if (info.getImei().equals(markerInfo.getImei()) && !info.equals(markerInfo)) {
				canUpdate = true;
			} else if (selectedDevice == null && !unselectedRefreshed) {
				canUpdate = true;
				unselectedRefreshed = true;
			}

			if (!canUpdate) {
				return;
			}

			try {
				if (decriptor != null) {
					marker.setIcon(decriptor);
				}
				marker.setPosition(latlng);
				if (selectedDevice != null && info.getImei().equals(selectedDevice.getImei())) {
					marker.setToTop();// 选中的marker永远置顶
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// A new info marker is always raised to the top and registered under getImei().
			MarkerOptions markerOptions = new MarkerOptions().position(latlng).icon(decriptor);
			try {
				marker = map.addMarker(markerOptions);
				marker.setToTop();
				selectedMarkers.put(info.getImei(), marker);
			} catch (Exception e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
		}

		// The Bundle is replaced after either branch, so taps see the latest info and type.
		marker.setObject(bundle);
		marker.setVisible(true);

	}

	@Override
	protected void clearSelectedMarkers() {
		if (AppSettings.getInstance(this).isShowDeviceDetail()) { // 显示所有的marker信息
			return;
		}
		if (selectedMarkers != null) {
			Iterator<Marker> iterater = selectedMarkers.values().iterator();
			while (iterater.hasNext()) {
				Marker marker = iterater.next();
				if (marker != null) {
					marker.remove();
				}
			}
			selectedMarkers.clear();
		}
	}

	/**
	 * A zoom of 0 or less pans while keeping the current zoom; a positive zoom pans and zooms in
	 * one animation.
	 */
	@Override
	protected void moveCamera(double lat, double lng, float zoom) {
		if (map == null) {
			return;
		}
		LatLng latLng = new LatLng(lat, lng);
		if (zoom <= 0) {
			map.animateCamera(CameraUpdateFactory
					.changeLatLng(latLng));
		} else {
			map.animateCamera(CameraUpdateFactory
					.newLatLngZoom(latLng, zoom));
		}
	}

	/**
	 * Animates to the smallest bounds that hold every non-null device, with 10 px padding; a list
	 * that holds only nulls leaves the camera where it is.
	 */
	@Override
	protected void fitDevices(ArrayList<DeviceInfo> devices) {
		if (devices != null && devices.size() > 0) {
			boolean moveCamera = false;
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			for (DeviceInfo info : devices) {
				if (info != null) {
					moveCamera = true;
					builder.include(new LatLng(info.getLat(), info.getLng()));
				}
			}
			if (!moveCamera)
				return;
			LatLngBounds bounds = builder.build();
			map.animateCamera(CameraUpdateFactory
					.newLatLngBounds(bounds, 10));// 移动地图，所有marker自适应显示
		}
	}

	/**
	 * Any style value other than 0 selects satellite.
	 */
	@Override
	protected void setMapStyle(int style) {
		if (style == 0) { // 普通地图
			map.setMapType(AMap.MAP_TYPE_NORMAL);
		} else { // 卫星地图
			map.setMapType(AMap.MAP_TYPE_SATELLITE);
		}
	}

	/**
	 * The map calls activate when its location layer turns on and deactivate when it turns off;
	 * the stored listener is how onLocationChanged moves the dot.
	 */
	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		locationListener = listener;
	}

	@Override
	protected void clearMarkers() {
		clearAllMarkers();
	}

	@Override
	public void deactivate() {
		locationListener = null;
	}

	/**
	 * Releases the client, its options and the map's location listener; a second call finds a null
	 * client and only repeats deactivate.
	 */
	private void destroyLocationClient() {
		if (locationClient != null) {
			locationClient.unRegisterLocationListener(this);
			locationClient.onDestroy();
			locationClient = null;
		}
		if (locationClient == null) {
			locationOption = null;
		}
		deactivate();
	}

	/**
	 * With a fix, frames a 500 m span on each side of it through showRadiusOnMap; without a fix or
	 * a map, a locating toast is shown instead.
	 */
	@Override
	protected void moveToCurrentLocation() {
		if (lastLocation == null || map == null) {
			showToast(getString(R.string.locating));
		} else {
			LatLng latlng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
			showRadiusOnMap(latlng, 500);
		}
	}

	/**
	 * Zooms one level past the camera's current zoom, capped at the map maximum, centred on the
	 * tapped cluster; e.g. 12.3 becomes 13.3, while 18.5 with a maximum of 19 becomes 19. The
	 * camera zoom is read fresh because zoomLevel only changes in onCameraChangeFinish.
	 */
	private void zoomIntoCluster(LatLng centerAmap, ClusterDevice mClusterDevice) {
		if (map != null && map.getCameraPosition() != null) {
			zoomLevel = map.getCameraPosition().zoom;
		}
		zoomLevel += 1;
		if (zoomLevel >= map.getMaxZoomLevel()) {
			zoomLevel = map.getMaxZoomLevel();
		}
		map.animateCamera(CameraUpdateFactory
				.newLatLngZoom(centerAmap, zoomLevel));
	}

	@Override
	protected void startLocating() {
		if (locationClient != null) {
			locationClient.startLocation();
		}
	}

	/**
	 * Computes clusters from deviceList, clusterConfig and the current map on a background thread,
	 * then hands them to showClusters on the main thread; a cancelled task does not reach
	 * onPostExecute. A null deviceList yields null, which showClusters ignores.
	 */
	private class ClusterTask extends
			AsyncTask<Void, Void, ArrayList<ClusterDevice>> {

		@Override
		protected ArrayList<ClusterDevice> doInBackground(Void... arg0) {
			if (deviceList == null) {
				return null;
			}
			return new ClusterBuilder(AMainActivity.this, map,
					clusterConfig, mapView).calculate(deviceList);
		}

		@Override
		protected void onPostExecute(ArrayList<ClusterDevice> result) {
			showClusters(result);
		}
	}

	/**
	 * Every marker shares infoWindowView as its info window.
	 */
	@Override
	public View getInfoWindow(Marker marker) {
		return infoWindowView;
	}

	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}

	/**
	 * Null is dropped before the parent runs, so refreshSelectedViews and updateDeviceInfo only
	 * ever see a real device.
	 */
	@Override
	protected void showDevice(DeviceInfo info, boolean isLBS) {
		if (info == null) {
			return;
		}
		super.showDevice(info, isLBS);

		refreshSelectedViews();
		updateDeviceInfo(info, true, true, true);
	}

	@Override
	protected void stopLocating() {
		if (locationClient != null) {
			locationClient.stopLocation();
		}

	}

	/**
	 * Projects both points to screen pixels with the current projection and returns the
	 * straight-line distance, truncated to whole pixels; e.g. points at (0,0) and (3,4) give 5.
	 * Any null argument gives 0.
	 */
	private float pixelDistance(MapView mapView, LatLng latLng1, LatLng latLng2) {
		if (mapView == null || latLng1 == null || latLng2 == null) {
			return 0;
		}
		Projection proj = mapView.getMap().getProjection();
		Point p1 = proj.toScreenLocation(latLng1);
		Point p2 = proj.toScreenLocation(latLng2);
		int distance = (int) Math.sqrt((Math.pow(p1.x - p2.x, 2) + Math
				.pow(p1.y - p2.y, 2)));
		return distance;
	}

	/**
	 * Returns true only when an existing marker that has not been removed took the new icon;
	 * false, which also results when setIcon throws, tells showDeviceMarker to add a fresh marker.
	 */
	private boolean updateMarkerIcon(DeviceInfo info, BitmapDescriptor decriptor) {
		boolean update = false;
		Marker marker = deviceMarkers.get(info.getImei());
		if (marker != null) {
			try {
				if (!marker.isRemoved()) {
					// 选中的marker永远置顶
					if (selectedDevice != null && selectedDevice.getImei().equals(info.getImei()))
						marker.setToTop();

					marker.setIcon(decriptor);
					update = true;
				}
			} catch (Exception e) {
			}
		}

		return update;
	}

	/**
	 * Moves an existing marker that has not been removed and, for directional devices, sets the
	 * angle to the negated course (course 90 gives -90); returns whether such a marker existed.
	 */
	private boolean updateMarkerPosition(DeviceInfo info) {
		LatLng latlng = new LatLng(info.getLat(), info.getLng());
		boolean update = false;

		Marker marker = deviceMarkers.get(info.getImei());
		if (marker != null && !marker.isRemoved()) {
			update = true;
			marker.setPosition(latlng);
			if (DeviceUtil.isDirectional(info)) {
				// 旋转角度
				marker.setRotateAngle(-1 * info.getCourse());
			}
		}

		return update;
	}

	/**
	 * Frames a horizontal span of radius metres on each side of the point. radius / 6371009 gives
	 * the angle in radians on a sphere of that many metres, and dividing its degrees by
	 * cos(latitude) widens the span, because a degree of longitude is shorter away from the
	 * equator. Example: 500 m gives about 0.0045° at the equator and about 0.009° at latitude 60°,
	 * fitted with 50 px padding.
	 */
	private void showRadiusOnMap(LatLng borders, int radius) {
		// 根据半径调整地图显示范围
		double halfEarth = radius / 6371009D;
		double maxLng = Math.toDegrees(halfEarth)
				/ Math.cos(Math.toRadians(borders.latitude));// 变化的经度

		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		builder.include(new LatLng(borders.latitude, borders.longitude + maxLng));
		builder.include(new LatLng(borders.latitude, borders.longitude - maxLng));

		LatLngBounds bounds = builder.build();

		CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 50);
		map.animateCamera(cu);
	}

	/**
	 * Under the parent's write lock, cancels any running pass and starts a new one, so a
	 * superseded pass is stopped before the new one begins; a new task object is needed because an
	 * AsyncTask runs only once.
	 */
	private void restartClustering() {
		if (deviceList == null) {
			return;
		}
		clusterLock.writeLock().lock();
		try {
			if (clusterTask != null) {
				clusterTask.cancel(true);
				clusterTask = null;
			}
			clusterTask = new ClusterTask();
			clusterTask.execute();
		} finally {
			clusterLock.writeLock().unlock();
		}
	}

	/**
	 * Turns a clustering result into markers. Below zoom 15, a cluster of two or more devices
	 * becomes one count marker, and its devices' plain and info markers are removed, except for
	 * the selected device, which is still drawn on its own. Single-device clusters, and every
	 * cluster from zoom 15 up, get plain markers. Example: at zoom 12 a cluster of 5 gives one
	 * marker labelled 5, and at zoom 16 it gives five markers. The method is synchronized, so two
	 * calls cannot run at once on the marker maps.
	 */
	@Override
	protected synchronized void showClusters(ArrayList<ClusterDevice> ArrayList) {
		if (ArrayList == null) {
			return;
		}
		clusterPending = false;

		String selectImei = "";
		// This is a snapshot of the cluster markers from before this pass. At the end, every key
		// still in the snapshot has its marker taken off the map.
		HashMap<MainActivityParent.ClusterKey, Marker> lastMarkers = new HashMap<MainActivityParent.ClusterKey, Marker>(
				clusterMarkers);
		for (ClusterDevice item : ArrayList) {
			// A fresh view is inflated for each cluster because its text and background differ,
			// and fromView renders that view into the icon.
			View markview = LayoutInflater.from(this).inflate(
					R.layout.drawable_mark, null);
			TextView markTextView = (TextView) markview
					.findViewById(R.id.drawble_mark);
			markTextView.setPadding(3, 3, 3, 3);

			ArrayList<DeviceInfo> markers = item.getmMarkers();
			if (markers == null) { // 有空指针的时候，判断下
				continue;
			}
			int showNumber = markers.size();
			if (zoomLevel < 15 && showNumber >= 2) {
				if (selectedDevice == null) {
					selectImei = "";
				} else {
					selectImei = selectedDevice.getImei();
				}
				Marker marker;
				for (DeviceInfo dinfo : markers) {
					if (TextUtils.equals(dinfo.getImei(), selectImei)) {
						showDeviceMarker(dinfo);
						continue;
					}

					if (TextUtils.isEmpty(dinfo.getImei())) {
						continue;
					}

					if (deviceMarkers.containsKey(dinfo.getImei())) {
						marker = deviceMarkers.get(dinfo.getImei());
						marker.remove();
						deviceMarkers.remove(dinfo.getImei());
					}
					if (selectedMarkers.containsKey(dinfo.getImei())) {
						marker = selectedMarkers.get(dinfo.getImei());
						marker.remove();
						selectedMarkers.remove(dinfo.getImei());
					}
				}

				markTextView.setText(String.valueOf(showNumber));
				markTextView.setBackgroundResource(getClusterBackground(showNumber));
				LatLng center = item.getmCenterAmap(1, 1);
				BitmapDescriptor newdecriptor = BitmapDescriptorFactory.fromView(markview);

				// A key equal to one from the previous pass updates that marker's position, icon
				// and Bundle instead of adding a new marker.
				MainActivityParent.ClusterKey clusterKey = new MainActivityParent.ClusterKey(markers);
				Bundle bundle = new Bundle();
				bundle.putSerializable("data", item);
				bundle.putString("type", "cluster");

				// The key is taken out of the snapshot here, so the cleanup loop below skips it
				// and leaves the marker on the map.
				if (clusterMarkers.containsKey(clusterKey)) {
					Marker clusterMarker = clusterMarkers.get(clusterKey);
					lastMarkers.remove(clusterKey);
					clusterMarker.setPosition(center);
					clusterMarker.setIcon(newdecriptor);
					clusterMarker.setObject(bundle);
				} else {
					MarkerOptions marker3 = new MarkerOptions().position(center)
							.icon(newdecriptor).draggable(false).anchor(0.5f, 0.5f).zIndex(9f);
					marker = map.addMarker(marker3);
					marker.setObject(bundle);
					clusterMarkers.put(clusterKey, marker);
				}
			} else {
				for (DeviceInfo info : markers) {
					showDeviceMarker(info);
				}
			}
		}

		// 移除本次未复用的旧聚合marker
		Set<MainActivityParent.ClusterKey> keys = lastMarkers.keySet();
		Iterator<MainActivityParent.ClusterKey> lastMarkersKeys = keys
				.iterator();
		while (lastMarkersKeys.hasNext()) {
			MainActivityParent.ClusterKey key = lastMarkersKeys.next();
			Marker mark = clusterMarkers.get(key);
			if (mark != null) {
				mark.remove();
			}
			clusterMarkers.remove(key);
		}
	}

	/**
	 * Builds the bounding box of the non-null devices from their minimum and maximum latitude and
	 * longitude, with the element at index 0 seeding the extremes; null or empty input gives null.
	 */
	private LatLngBounds computeBounds(ArrayList<DeviceInfo> info) {
		if (info == null || info.size() == 0) {
			return null;
		}

		double minLat = 39.54D, minLng = 116.23D;
		double maxLat = 39.54D, maxLng = 116.23D;
		for (int i = 0; i < info.size(); i++) {
			DeviceInfo inf = info.get(i);
			if (inf == null) {
				continue;
			}
			if (i == 0) {
				minLat = inf.getLat();
				minLng = inf.getLng();
				maxLat = inf.getLat();
				maxLng = inf.getLng();
			} else {
				if (inf.getLat() < minLat) {
					minLat = inf.getLat();
				}
				if (inf.getLng() < minLng) {
					minLng = inf.getLng();
				}
				if (inf.getLat() > maxLat) {
					maxLat = inf.getLat();
				}
				if (inf.getLng() > maxLng) {
					maxLng = inf.getLng();
				}
			}
		}

		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		builder.include(new LatLng(minLat, minLng));
		builder.include(new LatLng(maxLat, maxLng));
		return builder.build();
	}

	/**
	 * Point where the finger went down, compared on ACTION_MOVE against the 20 px drag threshold.
	 */
	float touchDownX;
	float touchDownY;

	/**
	 * Controls follow mode through message 11, whose arg1 values 1002 and 1001 the comments below
	 * describe as not following and following. Lifting the finger picks between them by whether
	 * the selected device is still on screen, and the follow message is delayed 2000 ms. A drag of
	 * more than 20 px on either axis since touch-down turns following off, and only once per touch
	 * because touchDown then clears. Each send first drops any pending message 11, so only the
	 * latest decision applies.
	 */
	@Override
	public void onTouch(MotionEvent motionEvent) {
		switch (motionEvent.getAction()) {
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				handler.removeMessages(11);
				Message msgFollowDevice = new Message();
				msgFollowDevice.what = 11;
				if (isSelectedOffScreen()) { // 如果选中设备在屏幕外，则重设置为不跟随
					msgFollowDevice.arg1 = 1002;
					handler.sendMessage(msgFollowDevice);
					Log.w("wct", "手指离开 ，屏幕外 ，  设置为非跟随");
				} else { // 如果选中设备在屏幕内，则延迟后设置为跟随
					msgFollowDevice.arg1 = 1001;
					handler.sendMessageDelayed(msgFollowDevice, 2000);
					Log.w("wct", "手指离开 ，屏幕内 ，  5秒后跟随");
				}
				break;
			case MotionEvent.ACTION_MOVE:
				float xDistance = Math.abs(motionEvent.getX() - touchDownX);
				float yDistance = Math.abs(motionEvent.getY() - touchDownY);
				if (touchDown && (xDistance > 20 || yDistance > 20)) {
					Log.w("wct", "手指按下 ， 设置为非跟随");
					handler.removeMessages(11);
					Message msgFolloe = new Message();
					msgFolloe.what = 11;
					msgFolloe.arg1 = 1002;
					handler.sendMessage(msgFolloe);
					touchDown = false;
				}
				break;
			case MotionEvent.ACTION_DOWN:
				touchDown = true;
				touchDownX = motionEvent.getX();
				touchDownY = motionEvent.getY();
				break;
		}

	}
}
