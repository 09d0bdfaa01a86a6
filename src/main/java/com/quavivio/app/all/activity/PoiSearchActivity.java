/*
 * Shows a Baidu map centred on the device, searches the visible area for each entry in keywords
 * (here only one) and draws the hits as markers; tapping a marker opens a popup from which
 * navigation can be launched. Location fixes arrive every 10 seconds through onReceiveLocation,
 * which rebuilds myLocationData and, on the first fix only, centres the map and turns on compass
 * mode. Accelerometer and magnetometer readings keep azimuth current, and each fix carries it as
 * the drawn direction. The search runs once, on the first finished map-status change, and its
 * results come back through a PoiResultListener that adds overlays. Navigation reads
 * myLocationData and selectedPoi, which showPoiInfo sets.
 */
package com.quavivio.app.all.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.model.NaviLatLng;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.Projection;
import com.baidu.mapapi.map.SupportMapFragment;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.navi.BaiduMapAppNotSupportNaviException;
import com.baidu.mapapi.navi.BaiduMapNavigation;
import com.baidu.mapapi.navi.IllegalNaviArgumentException;
import com.baidu.mapapi.navi.NaviParaOption;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiBoundSearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiIndoorResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.mapapi.utils.OpenClientUtil;
import com.quavivio.app.all.R;
import com.quavivio.app.all.AppState;
import com.quavivio.app.all.map.baidu.PoiOverlay2;
import com.quavivio.app.framework.util.StringUtils;
import com.quavivio.app.framework.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 兴趣点搜索
 */
public class PoiSearchActivity extends BaseCommunityActivity implements BDLocationListener,
				BaiduMap.OnMapClickListener, BaiduMap.OnMapLoadedCallback, BaiduMap.OnMapStatusChangeListener,
				BaiduMap.OnMarkerClickListener {
	
	private TextView nameView, addressView, phoneView;
	private View popupView;
	private LinearLayout naviLayout;
	private PoiSearch poiSearch = null;
	private BaiduMap baiduMap = null;
	private MyLocationData myLocationData = null;
	private LocationClientOption locationOption;
	public LocationClient locationClient = null;
	/**
	 * One PoiSearch per non-empty keyword, in keyword order; searchPoisInBound relies on that
	 * order to pair each search with its keyword.
	 */
	private ArrayList<PoiSearch> poiSearches;
	/**
	 * Every overlay added by a successful search result is kept here for the life of the activity.
	 */
	private ArrayList<PoiOverlay2> poiOverlays;
	/**
	 * Map status from the previous finished change, compared by zoom in onMapStatusChangeFinish.
	 */
	private MapStatus lastMapStatus;
	
	/** 传感器管理器 */
	private SensorManager sensorManager;
	/** 重力感应返回结果 */
	private float gravity[] = new float[3];
	/**
	 * Latest magnetometer reading; together with gravity it feeds the rotation matrix that gives
	 * azimuth.
	 */
	private float geomagnetic[] = new float[3];
	/** 加速度传感器 */
	private Sensor accelerometer;
	/** 地磁传感器 */
	private Sensor magnetometer;
	private SensorEventListener sensorListener;
	/** z轴夹角 */
	private float azimuth = 0;
	
	private List<String> keywords = Arrays.asList("加油站");
	/**
	 * Set only by moveToMyLocation, to the fix the map was centred on.
	 */
	private double targetLatitude = 0, targetLongitude = 0;	// 当前位置
	/**
	 * located makes the first-fix centring happen once; compassMode tracks which
	 * MyLocationConfiguration is applied.
	 */
	private boolean compassMode = false, located = false, infoWindowShown = false;
	/**
	 * The POI whose popup is showing; the navigation click handlers read its location, so they
	 * depend on showPoiInfo having run.
	 */
	private PoiInfo selectedPoi = null;
	
	/**
	 * Counts searches started from onMapStatusChangeFinish; once it reaches 1 no further searches
	 * are started there.
	 */
	private int searchCount = 0;
	
	@Override
	protected int cancelToast() {
		// Returns the layout resource id activity_poisearch to the base class.
		return R.layout.activity_poisearch;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SupportMapFragment supportMapFragment = (SupportMapFragment) this.getSupportFragmentManager()
				.findFragmentById(R.id.map);
		// The map fragment must already be in the inflated layout, so this lookup comes after
		// super.onCreate.
		baiduMap = supportMapFragment.getBaiduMap();
		// initLocation must run before startSensing, since it creates the sensor listener and
		// location client that startSensing registers and starts.
		initLocation();
		baiduMap.setOnMapStatusChangeListener(this);
		baiduMap.setOnMarkerClickListener(this);
		baiduMap.setOnMapClickListener(this);
		baiduMap.setOnMapLoadedCallback(this);
		baiduMap.setMyLocationEnabled(true);
		startSensing();
		onListEmpty();
		showTabAction();
	}
	
	@Override
	protected void onViewsBound() {
		super.onViewsBound();
		titleView.setText(R.string.gas_station_title);
		optionView.setVisibility(View.INVISIBLE);
	}

	private void onListEmpty() {
		// Inflated once and reused by every InfoWindow; showPoiInfo only rewrites its texts.
		popupView = LayoutInflater.from(this).inflate(R.layout.popview_poi_navi, null);
		addressView = (TextView) popupView.findViewById(R.id.addressTv);
		nameView = (TextView) popupView.findViewById(R.id.nameTv);
		phoneView = (TextView) popupView.findViewById(R.id.phoneTv);
		naviLayout = (LinearLayout) popupView.findViewById(R.id.poi_navi);
		naviLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 // Navigates from the last fix to the marker whose popup is showing;
				 // startBaiduNavi itself shows a toast instead while no fix has arrived.
				 startBaiduNavi(myLocationData.latitude, myLocationData.longitude, 
						 selectedPoi.location.latitude, selectedPoi.location.longitude);
			}
		});
	}
	
	private void showTabAction() {
		poiSearches = new ArrayList<PoiSearch>();
		poiOverlays = new ArrayList<PoiOverlay2>();
		// An empty keyword gets no PoiSearch, so poiSearches can be shorter than keywords.
		for (String key : keywords) {
			if (!StringUtils.isEmpty(key)) {
				PoiSearch _search = PoiSearch.newInstance();
				_search.setOnGetPoiSearchResultListener(new PoiResultListener(_search, key));
				poiSearches.add(_search);
			}
		}
	}
	
	private void searchPoisInBound() {
		for (int i = 0; i < poiSearches.size(); i++) {
			PoiSearch poiSearch = poiSearches.get(i);
			String keyword = keywords.get(i);
			// Uses the currently visible map rectangle, so results depend on where and how far the
			// map is zoomed when this runs.
			LatLngBounds bound = baiduMap.getMapStatus().bound;
			// Asks for the first page of up to 100 results; only that page is ever requested.
			poiSearch.searchInBound(new PoiBoundSearchOption()
					.bound(bound)
					.keyword(keyword)
					.pageCapacity(100)
					.pageNum(0));
		}
	}

	/**
	 * 初始化定位资源
	 */
	private void initLocation() {
		initSensors();
		locationClient = new LocationClient(getApplicationContext());
		// An empty builder leaves latitude and longitude at zero, which moveToMyLocation and
		// startBaiduNavi read as "no fix yet".
		myLocationData = new MyLocationData.Builder().build();
		locationOption = new LocationClientOption();
		locationOption.setProdName("quavivioLoc");
		// Coordinates come back as bd09ll, the form the Baidu map layer expects, so no conversion
		// is needed before drawing.
		locationOption.setCoorType("bd09ll");
		locationOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		locationOption.setIsNeedAddress(true);
		// Requests a new fix every 10*1000 ms, that is every 10 seconds.
		locationOption.setScanSpan(10*1000);
		locationClient.setLocOption(locationOption);
		locationClient.registerLocationListener(this);
	}

	private void moveToMyLocation() {
		// A position of exactly 0,0 is treated as no fix, so only a toast is shown and the map
		// stays put.
		if (myLocationData.latitude == 0 && myLocationData.longitude == 0)
			Toast.makeText(this, R.string.locating, Toast.LENGTH_SHORT).show();
		else {
			if (myLocationData != null) {
				LatLng latLng = new LatLng(myLocationData.latitude, myLocationData.longitude);
				// Centres on the fix at zoom level 15.
				MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(latLng, 15);
				baiduMap.setMapStatus(u);
				
				targetLatitude = latLng.latitude;
				targetLongitude = latLng.longitude;
			}
			// Compass mode turns the map with the device heading; onMapStatusChangeFinish switches
			// back to normal mode once the map finishes moving.
			setCompassMode(true);
		}
	}
	
	private void setCompassMode(boolean compass) {
		if (compass) {
			baiduMap.setMyLocationConfiguration(new MyLocationConfiguration(
					MyLocationConfiguration.LocationMode.COMPASS, true, null));
			compassMode = true;
		} else {
			baiduMap.setMyLocationConfiguration(new MyLocationConfiguration(
					MyLocationConfiguration.LocationMode.NORMAL, true, null));
			compassMode = false;
		}
	}
	
	/**
	 * 初始化传感器，用于计算方向角
	 */
	private void initSensors() {
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		sensorListener = new SensorEventListener() {

			@Override
			public void onSensorChanged(SensorEvent event) {
				if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
					// Keeps a reference to the event's value array rather than copying it.
					geomagnetic = event.values;
				}
				if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
					gravity = event.values;
				}
				if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
				}
				 
				float[] values = new float[3];
				float[] r = new float[9];
				// 计算旋转矩阵
				SensorManager.getRotationMatrix(r, null, gravity, geomagnetic);
				SensorManager.getOrientation(r, values);
				// values[0] is the azimuth in radians from -π to π, so degrees come out between
				// -180 and 180.
				float _azimuth = (float) Math.toDegrees(values[0]);
				// Shifts negative angles into 0..360; for example -90 becomes 270.
				if (_azimuth < 0)
					_azimuth += 360;
				
				// Ignores changes of 5 degrees or less to damp jitter: with azimuth at 100, a
				// reading of 103 leaves it at 100, while 106 replaces it.
				if (Math.abs(azimuth - _azimuth) > 5)
					azimuth = _azimuth;
			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {

			}

		};
	}

	private void startSensing() {
		try {
			// Both sensors share one listener, which tells them apart by sensor type.
			sensorManager.registerListener(sensorListener, accelerometer,
					SensorManager.SENSOR_DELAY_NORMAL);
			sensorManager.registerListener(sensorListener, magnetometer,
					SensorManager.SENSOR_DELAY_NORMAL);
		} catch (Exception e) {

		}
		// Starting the client begins the 10-second fix cycle that calls onReceiveLocation.
		if (locationClient != null)
			locationClient.start();
	}

	private void stopSensing() {
		try {
			sensorManager.unregisterListener(sensorListener);
			if (locationClient != null)
				locationClient.stop();
		} catch (Exception e) {

		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs after onCreate has already called startSensing, and again each time the screen
		// returns after onStop unregistered everything.
		startSensing();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stops sensor updates and location fixes whenever the screen is no longer visible.
		stopSensing();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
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
	public void onReceiveLocation(BDLocation location) {
		if (location != null) {
			// Publishes the raw fix app-wide through AppState before the map is updated.
			AppState.currentLocation = location;
			// A new MyLocationData is built for every fix, carrying the latest azimuth as the
			// direction the location marker points.
			myLocationData = new MyLocationData.Builder()
					.accuracy(location.getRadius())
					// 此处设置开发者获取到的方向信息，顺时针0-360
					.direction(azimuth)
					// 纬度
					.latitude(location.getLatitude())
					// 经度
					.longitude(location.getLongitude())
					.satellitesNum(location.getSatelliteNumber()).build();
			baiduMap.setMyLocationData(myLocationData);
			// Only the first fix recentres the map, so later fixes every 10 seconds don't pull the
			// view back while the user is panning.
			if (!located) {
				moveToMyLocation();
				located = true;
			}
		}
	}

	@Override
	public void onMapStatusChangeStart(MapStatus status, int reason) {	// 地图状态改变开始
		
	}

	@Override
	public void onMapStatusChangeStart(MapStatus status) {
		
	}

	@Override
	public void onMapStatusChange(MapStatus status) {	// 地图状态改变中
		
	}

	@Override
	public void onMapStatusChangeFinish(MapStatus status) {
		MapStatus _status = baiduMap.getMapStatus();
		// Searches only when the zoom differs from the last finished change and no search has been
		// started yet; the first finish has no lastMapStatus, so it triggers the single search,
		// and searchCount 1 blocks every later one.
		if ((lastMapStatus == null || lastMapStatus.zoom != _status.zoom) && searchCount == 0) {
			searchCount++;
			searchPoisInBound();
		}
		
		lastMapStatus = baiduMap.getMapStatus();
		
		// Any finished map movement leaves compass mode and returns to normal display.
		if (compassMode) {
			new LatLng(targetLatitude, targetLongitude);
			baiduMap.setMyLocationConfiguration(new MyLocationConfiguration(
				MyLocationConfiguration.LocationMode.NORMAL, true, null));
			compassMode = false;
		}
	}
	
	/**
	 * Converts the ground distance between two points to pixels at the equator using the current
	 * projection; returns 0 if the map, either point or the projection is null.
	 */
	private float distanceInPixels(BaiduMap baiduMap, LatLng pt1, LatLng pt2) {
		float distances = 0;
		if (baiduMap != null && pt1 != null && pt2 != null) {
			Projection projection = baiduMap.getProjection();
			if (projection != null)
				distances = projection.metersToEquatorPixels((float) DistanceUtil.getDistance(pt1, pt2));
		}
		return distances;	
	}

	@Override
	public void onMapClick(LatLng point) {
		// Any tap on empty map closes the POI popup.
		hideInfoWindow();
	}
	
	private void hideInfoWindow() {
		baiduMap.hideInfoWindow();
		infoWindowShown = false;
	}

	@Override
	public boolean onMapPoiClick(MapPoi poi) {
		return false;
	}

	@Override
	public void onMapLoaded() {
		
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		Bundle extraInfo = marker.getExtraInfo();
		if (extraInfo != null) {
			String type = extraInfo.getString("type");
			// Only markers tagged "overlay_poi" that carry a "poiInfo" parcelable open the popup;
			// others are ignored here.
			if (type != null && type.equals("overlay_poi")) {
				PoiInfo poiInfo = extraInfo.getParcelable("poiInfo");
				if (poiInfo != null)
					showPoiInfo(poiInfo);
			}
		}
		// Returning false leaves the map free to apply its own marker-click handling.
		return false;
	}

	private void showPoiInfo(PoiInfo poiInfo) {
		if (poiInfo != null) {
			nameView.setText(poiInfo.name);
			addressView.setText(poiInfo.address);
			// The phone row is hidden when the POI has no number, so the popup shrinks instead of
			// showing an empty line.
			if (!StringUtils.isEmpty(poiInfo.phoneNum)) {
				phoneView.setText(poiInfo.phoneNum);
				phoneView.setVisibility(View.VISIBLE);
			} else {
				phoneView.setVisibility(View.GONE);
			}
			// Anchors the popup at the POI with a y offset of -5 pixels.
			InfoWindow window = new InfoWindow(popupView, poiInfo.location, -5);
			baiduMap.showInfoWindow(window);
			infoWindowShown = true;
			// Recorded last so the navigation handlers read the POI whose popup is now showing.
			selectedPoi = poiInfo;
		}
	}
	
	/**
	 * Last item picked in the navigation choice dialog: 0 starts Baidu navigation, 1 starts AMap;
	 * any other value does nothing.
	 */
	int selectedNaviItem = 0;
	private void showNaviChoiceDialog(int TitleId, int layoutId, int selItem) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(TitleId);
		builder.setSingleChoiceItems(layoutId, selItem, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Picking an item only records it; nothing starts until the positive button is
				// pressed.
				selectedNaviItem = which;
			}
		});
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						int selectedItem = selectedNaviItem;
						switch (selectedItem) {
						case 0:
							startBaiduNavi(myLocationData.latitude, myLocationData.longitude, 
									selectedPoi.location.latitude, selectedPoi.location.longitude);
							break;
						case 1:
							startAmapNavi(myLocationData.latitude, myLocationData.longitude, 
									selectedPoi.location.latitude, selectedPoi.location.longitude);
							break;
						}
					}
				});
		builder.setNegativeButton(R.string.no,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
    public void startBaiduNavi(double myLat, double myLng, double desLat, double desLng) {
       
        // Guards on myLocationData, not on the passed coordinates, so navigation waits for a first
        // fix even if callers pass other values.
        if (myLocationData != null && (myLocationData.latitude != 0 || myLocationData.longitude != 0)) {
        	LatLng pt1 = new LatLng(myLat, myLng);
        	LatLng pt2 = new LatLng(desLat, desLng);
            // 构建 导航参数
            NaviParaOption para = new NaviParaOption()
            	.startPoint(pt1).endPoint(pt2)
                .startName("从这里开始").endName("到这里结束");

            try {
                // Hands the route to the Baidu Maps app; if that app can't navigate, the catch
                // offers to fetch its latest version.
                BaiduMapNavigation.openBaiduMapNavi(para, this);
            } catch (BaiduMapAppNotSupportNaviException e) {
                e.printStackTrace();
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.baidu_navi_message));

                builder.setTitle(getResources().getString(R.string.baidu_navi_title));

                builder.setPositiveButton(getResources().getString(R.string.baidu_navi_sure),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Sends the user to obtain the latest Baidu Maps app so navigation
                                // can be retried.
                                OpenClientUtil.getLatestBaiduMapApp(PoiSearchActivity.this);
                            }
                        });

                builder.setNegativeButton(getResources().getString(R.string.baidu_navi_fail),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                            }
                        });

                builder.create().show();
            } catch (IllegalNaviArgumentException e) {
                // An invalid start or end point is only logged; the user sees no message.
                e.printStackTrace();
            }

        } else {
            Toast.makeText(this, R.string.locating, Toast.LENGTH_SHORT).show();
        }
    }
    
    private void startAmapNavi(double myLat, double myLng, double desLat, double desLng) {
    	List<NaviLatLng> sList = new ArrayList<NaviLatLng>();
		List<NaviLatLng> eList = new ArrayList<NaviLatLng>();
		NaviLatLng sNavi = new NaviLatLng(myLat, myLng);
		NaviLatLng eNavi = new NaviLatLng(desLat, desLng);
		sList.add(sNavi);
		eList.add(eNavi);
		// Requests a driving route with one start and one end point and no waypoints, using the
		// default driving strategy.
		AMapNavi.getInstance(this).calculateDriveRoute(sList, eList, null,
				AMapNavi.DrivingDefault);
		// Shows a cancellable loading dialog with a 30000 ms (30-second) timeout while AMap
		// prepares; the cancel and timeout callbacks do nothing.
		LoadingDialog.show(this, "", getString(R.string.warm_amap), 
				true, 30000, 
				new LoadingDialog.LoadingDialogListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
			}
			
			@Override
			public void onTimeout(DialogInterface dialog) {
			}
		});
    }

	/**
	 * One listener per PoiSearch, holding the keyword so each overlay is tagged with the term that
	 * produced it.
	 */
	private class PoiResultListener implements OnGetPoiSearchResultListener {
		PoiSearch search;
		String keyword;

		public PoiResultListener(PoiSearch search, String keyword) {
			this.search = search;
			this.keyword = keyword;
		}

		@Override
		public void onGetPoiResult(PoiResult result) {
			// A null result or "not found" adds nothing; error codes other than NO_ERROR are
			// dropped too, because only NO_ERROR builds an overlay.
			if (result == null
					|| result.error == SearchResult.ERRORNO.RESULT_NOT_FOUND) {
				return;
			} else if (result.error == SearchResult.ERRORNO.NO_ERROR) {
				PoiOverlay2 overlay = new PoiOverlay2(baiduMap, keyword);
				overlay.setData(result);
				// The overlay's markers are what onMarkerClick later inspects for the
				// "overlay_poi" tag.
				overlay.addToMap();
				PoiSearchActivity.this.poiOverlays.add(overlay);
			}
		}

		@Override
		public void onGetPoiDetailResult(PoiDetailResult result) {
			if (result.error != SearchResult.ERRORNO.NO_ERROR) {
			}
		}

		@Override
		public void onGetPoiIndoorResult(PoiIndoorResult poiIndoorResult) {
			
		}
	}
	
	@Override
	public void onBackPressed() {
		// Closes the screen directly instead of going through the base class's back handling.
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Only the header back button is handled; other clicked views are ignored.
		case R.id.header_back:
			finish();
			break;
		}

	}
	
}
