/*
 * Shows an alarm's position on an AMap map embedded in the parent's layout, with a centred marker
 * whose custom popup shows the resolved address. It also draws the fence kept by the parent, as a
 * circle or a polygon, when the parent calls cancelToast. onCreate creates the MapView, configures
 * gestures and listeners, installs the info window adapter and then places the marker. Once the
 * map reports it has loaded, the parent's loadAlarmData runs. Camera fitting combines the fence
 * shape, the alarm point and, once measured, the popup's screen corners converted to map
 * coordinates.
 */
package com.quavivio.app.all.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.quavivio.app.all.R;
import com.quavivio.app.all.map.amap.CircleRadiusHelper;

import java.util.ArrayList;

public class AMapAlarmLocationActivity extends AlarmLocationParentActivity
		implements AMap.OnInfoWindowClickListener, AMap.OnMapClickListener,
		AMap.OnMapLoadedListener, AMap.OnMarkerClickListener {
	/**
	 * Both colours share one ARGB value with alpha 0x20, so the fence outline and its fill are
	 * drawn equally faint.
	 */
	private int strokeColor = 0x20264741; // 边框颜色
	private int fillColor = 0x20264741; // 填充颜色

	private MapView mapView;
	private AMap map;
	/**
	 * Kept so both camera-fitting methods can include the alarm point in their bounds.
	 */
	private LatLng alarmLocation;
	/**
	 * The info window adapter compares against this marker, so only it gets the custom popup.
	 */
	private Marker alarmMarker;

	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The view is built in code and inserted at index 0 of mapLayout, so it sits beneath views
		// already there. mapView.onCreate must receive the saved state before getMap is called.
		mapView = new MapView(AMapAlarmLocationActivity.this);
		mapView.onCreate(savedInstanceState);
		mapLayout.addView(mapView, 0);
		map = mapView.getMap();

		alarmLocation = new LatLng(alarm.lat, alarm.lng);
		showExpiredInfo();
	}

	private void showExpiredInfo() {
		UiSettings uiSettings = map.getUiSettings();
		uiSettings.setMyLocationButtonEnabled(false);
		map.setOnMapLoadedListener(this);
		map.setOnMarkerClickListener(this);
		map.setOnInfoWindowClickListener(this);
		uiSettings.setRotateGesturesEnabled(false);
		uiSettings.setTiltGesturesEnabled(true);
		uiSettings.setCompassEnabled(true);

		uiSettings.setZoomControlsEnabled(false);
		uiSettings.setScaleControlsEnabled(true);
		uiSettings.setCompassEnabled(false);
		map.setOnMapClickListener(this);
		zoomControlView.setMap(map);

		// For the alarm marker popupView replaces the whole window frame, with the address text
		// falling back to R.string.empty_addr when address is null or empty. For any other marker
		// both callbacks return null.
		map.setInfoWindowAdapter(new AMap.InfoWindowAdapter() {

			@Override
			public View getInfoWindow(Marker marker) {
				View v = null;
				if (marker.equals(alarmMarker)) {
					initPopup();
					if (alarmAddressView != null) {
						if (!TextUtils.isEmpty(address)) {
							alarmAddressView.setText(address);
						} else {
							alarmAddressView.setText(R.string.empty_addr);
						}

					}
					v = popupView;
				}
				return v;

			}

			@Override
			public View getInfoContents(Marker marker) {
				return null;
			}
		});
		// Runs after the adapter is set, because showInfoWindow on the new marker asks the adapter
		// for its view.
		refreshAddress();

	}

	private void refreshAddress() {

		// Anchor (0.5, 0.5) centres the icon on the point, and the camera animates there at zoom
		// 17.
		LatLng p = new LatLng(alarm.lat, alarm.lng);
		map.animateCamera(CameraUpdateFactory.newLatLngZoom(p, 17));
		alarmMarker = map.addMarker(new MarkerOptions().anchor(0.5f, 0.5f)
				.position(p).snippet("")
				.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.alarm_marker)));
		alarmMarker.showInfoWindow();
	}

	/**
	 * Data loading waits for this callback instead of starting in onCreate.
	 */
	@Override
	public void onMapLoaded() {

		loadAlarmData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mapView != null) {
			mapView.onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mapView != null) {
			mapView.onPause();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mapView != null) {
			mapView.onSaveInstanceState(outState);
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		return false;
	}

	@Override
	protected void onDestroy() {
		// Overlays are cleared before the MapView is destroyed, and super.onDestroy runs last.
		if (map != null) {
			map.clear();
		}

		if (mapView != null) {
			mapView.onDestroy();

		}
		super.onDestroy();
	}

	/**
	 * Clicking the shown popup hides it; initMap can show it again.
	 */
	@Override
	public void onInfoWindowClick(Marker marker) {
		if (marker.isInfoWindowShown()) {
			marker.hideInfoWindow();
		}
	}

	@Override
	public void onMapClick(LatLng latLng) {
	}

	/**
	 * Draws the parent's fence. shapeType 1 is a circle of fence.radius metres around (lat, lng)
	 * with a centre icon, and shapeType 2 is a polygon; any other type draws nothing.
	 */
	@Override
	protected void cancelToast() {
		if (fence != null) {
			if (fence.shapeType == 1) {
				LatLng latlng = new LatLng(fence.lat, fence.lng);
				map.addMarker(new MarkerOptions()
						.position(latlng)
						.draggable(false)
						.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.fence_icon))
						.anchor(0.5f, 0.5f));
				map.addCircle(new CircleOptions()
						.center(latlng)
						.radius(fence.radius)
						.strokeWidth(2)
						.strokeColor(strokeColor).fillColor(fillColor));
				fitCameraToCircle(latlng, fence.radius);
			} else if (fence.shapeType == 2) {
				ArrayList<LatLng> latlngs = new ArrayList<LatLng>();
				// shapeParam holds "lng,lat" pairs split by ';', so
				// "120.1,30.2;120.3,30.2;120.2,30.4" gives three corners, each taking its latitude
				// from the second number.
				String[] mPoints = fence.shapeParam.split(";");
				for (int i = 0; i < mPoints.length; i++) {
					String[] ps = mPoints[i].split(",");
					LatLng mLatlng = new LatLng(Double.valueOf(ps[1]).doubleValue(),Double.valueOf(ps[0]).doubleValue());
					latlngs.add(mLatlng);
				}
	
					fitCameraToPolygon(latlngs);
					polygonOptions = new PolygonOptions().addAll(latlngs).fillColor(fillColor).
							strokeColor(strokeColor).strokeWidth(3);
					polygonOverlay = map.addPolygon(polygonOptions);
		
			}
		}

	}

	/**
	 * The degree offset from metersToDegrees is added to both longitude and latitude to give four
	 * points around the centre. The alarm point and, once measured, the popup corners projected
	 * from screen pixels are added too, and the camera animates to fit all of them with 50 px
	 * padding.
	 */
	private void fitCameraToCircle(LatLng center, int radius) {
		double lng = CircleRadiusHelper.metersToDegrees(center, radius);
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		computePopupPoints();
		// The corners are known once the popup has been on screen; until then only the shapes count.
		if (labelLeftTop != null) {
			LatLng topLeft = map.getProjection().fromScreenLocation(labelLeftTop);
			LatLng bottomLeft = map.getProjection().fromScreenLocation(
					labelLeftBottom);
			LatLng topRight = map.getProjection().fromScreenLocation(labelRightTop);
			LatLng bottomRight = map.getProjection().fromScreenLocation(
					labelRightBottom);
			builder.include(topLeft);
			builder.include(bottomLeft);
			builder.include(topRight);
			builder.include(bottomRight);
		}

		builder.include(new LatLng(center.latitude, center.longitude + lng));
		builder.include(new LatLng(center.latitude, center.longitude - lng));
		builder.include(new LatLng(center.latitude + lng, center.longitude));
		builder.include(new LatLng(center.latitude - lng, center.longitude));
		builder.include(alarmLocation);

		LatLngBounds bounds = builder.build();
		map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
	}

	private PolygonOptions polygonOptions;
	private Polygon polygonOverlay;
	private Polygon fencePolygon;

	/**
	 * Fits the view the same way as fitCameraToCircle, with every polygon corner taking the place
	 * of the circle offsets.
	 */
	private void fitCameraToPolygon(ArrayList<LatLng> listLatLng) {
		LatLngBounds.Builder builder = LatLngBounds.builder();
		for (LatLng latLng : listLatLng) {
			builder.include(latLng);
		}

		computePopupPoints();
		// The corners are known once the popup has been on screen; until then only the shapes count.
		if (labelLeftTop != null) {
			LatLng topLeft = map.getProjection().fromScreenLocation(labelLeftTop);
			LatLng bottomLeft = map.getProjection().fromScreenLocation(
					labelLeftBottom);
			LatLng topRight = map.getProjection().fromScreenLocation(labelRightTop);
			LatLng bottomRight = map.getProjection().fromScreenLocation(
					labelRightBottom);
			builder.include(topLeft);
			builder.include(bottomLeft);
			builder.include(topRight);
			builder.include(bottomRight);
		}
		builder.include(alarmLocation);

		LatLngBounds bounds = builder.build();
		map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
	}

	/**
	 * Only re-shows the alarm popup, and only if the marker has already been added.
	 */
	@Override
	protected void initMap() {
		if (alarmMarker != null) {
			
			alarmMarker.showInfoWindow();
		}
		
	}

	/**
	 * Mode 1 selects satellite imagery; every other value falls back to the normal map.
	 */
	@Override
	protected void setMapMode(int mode) {
		if(mode == 1){
			map.setMapType(AMap.MAP_TYPE_SATELLITE);
		}else{
			map.setMapType(AMap.MAP_TYPE_NORMAL);
		}
		
	}

}
