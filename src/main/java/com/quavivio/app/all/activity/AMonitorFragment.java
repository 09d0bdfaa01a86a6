/*
 * Draws the tracked devices on an AMap map inside a fragment whose parent holds the device states,
 * the selection and the shared flags. The map view is created in onCreateView, which then builds
 * icons, wires listeners and the location client, prepares keyword POI queries and draws devices.
 * Fewer than 200 states are drawn one marker each; 200 or more are grouped on a background
 * ClusterTask and drawn in showClusters. Each clickable marker carries a Bundle whose "type" picks
 * the click and popup handling, and one anchor marker holds the popup. Camera stops drive
 * reclustering, POI searches and POI cleanup, and location fixes feed both the my-location layer
 * and locateSelf.
 */
package com.quavivio.app.all.activity;

import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.Projection;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Poi;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class AMonitorFragment extends MonitorParentFragment implements AMap.OnMarkerClickListener,
        AMap.InfoWindowAdapter, AMap.OnPOIClickListener, AMap.OnMapClickListener, AMap.OnCameraChangeListener,
        AMap.OnMapLoadedListener, LocationSource, AMapLocationListener, PoiSearch.OnPoiSearchListener {

    /**
     * Holds the latest clustering run; layoutZoomExpanded cancels it and starts a fresh instance,
     * because an AsyncTask can be executed only once.
     */
    private ClusterTask clusterTask = new ClusterTask();
    /**
     * Car icons and cluster bubbles; refreshDeviceList and resetSelection remove every marker in
     * it from the map before clearing it.
     */
    private ArrayList<Marker> deviceMarkers = new ArrayList<Marker>();
    /**
     * Name label markers, each titled with its device IMEI so onMarkerClick can find and hide the
     * label of the tapped device.
     */
    private ArrayList<Marker> carMarkers = new ArrayList<Marker>();

    /**
     * Built once in clearOverlays; showDeviceState picks among them by state code and speed.
     */
    private BitmapDescriptor carIconGreen;
    private BitmapDescriptor carIconGray;
    private BitmapDescriptor carIconBlue;
    private BitmapDescriptor carIconRed;
    private BitmapDescriptor carIconYellow;
    /**
     * Rendered from the nothing layout and used only as the icon of the popup anchor marker in
     * showInfoMarker.
     */
    private BitmapDescriptor infoWindowIcon;

    /**
     * Camera at the previous settled stop, compared in onCameraChangeFinish; null until the first
     * stop, so the first stop always counts as a change.
     */
    private CameraPosition lastCameraPosition;

    private MapView mapView;
    private AMap aMap;
    /**
     * Camera target at the last POI search; while null, onCameraChangeFinish treats every stop as
     * needing a search.
     */
    private LatLng centerLatLng;
    /**
     * One query per configured keyword, rebuilt by loadPoiQueries; refreshMarkers runs all of them
     * around the camera centre.
     */
    private ArrayList<PoiSearch.Query> poiQueries;
    private ArrayList<Marker> poiMarkers;

    /**
     * Newest fix whose error code was 0; stays null until the first successful fix.
     */
    private AMapLocation lastLocation = null;
    /**
     * Set by the map through activate and cleared by deactivate; each accepted fix is passed on so
     * the my-location layer moves.
     */
    private LocationSource.OnLocationChangedListener locationListener;
    private AMapLocationClient locationClient;
    private AMapLocationClientOption locationOption;

    /**
     * At most one exists at a time, because showInfoMarker and hideDeviceInfo remove the old one
     * before anything else.
     */
    private Marker infoWindowMarker;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The parent inflates the layout and provides mapLayout and zoomControl; the MapView is
        // built in code and added to that container.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        mapView = new MapView(getActivity());
        mapLayout.addView(mapView);
        // Saved state is forwarded to the MapView; onResume, onPause and onDestroy below forward
        // the rest of its lifecycle.
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();
        aMap.getUiSettings().setRotateGesturesEnabled(false);
        aMap.getUiSettings().setCompassEnabled(false);
        zoomControl.setMap(aMap);
        // Order matters: icons must exist before refreshDeviceList draws markers, and poiQueries
        // must be built before a camera stop calls refreshMarkers, which iterates it.
        clearOverlays();
        clearSelection();
        loadPoiQueries();
        refreshDeviceList();
        return v;
    }

    @Override
    protected void refreshCarState() {
        super.refreshCarState();
        // Only the fixed account name shown here asks for nearby devices, centred on the last fix
        // or, before any fix, on built-in coordinates.
        if (AllOnlineApp.sAccount.equals("体验用户")) {
            double lat = 22.544132;
            double lon = 113.964028;
            if (lastLocation != null) {
                lat = lastLocation.getLatitude();
                lon = lastLocation.getLongitude();
            }
            // Bounds go in as max longitude, max latitude, min longitude, min latitude, then the
            // centre as longitude before latitude, with radius 500.0; the returned id is kept in
            // nearbyRequestId.
            nearbyRequestId = deviceService.getNearbyDevices(hashCode(), AppState.maxLongitude, AppState.maxLatitude,
                    AppState.minLongitude, AppState.minLatitude, lon, lat, 500.0, AllOnlineApp.sToken.access_token);
        }
    }

    @Override
    protected void clearOverlays() {
        // fromView renders a view into a bitmap, so each colour gets its own freshly inflated car
        // layout with a different drawable.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.car, null);
        ImageView carIv = (ImageView) view.findViewById(R.id.car_iv);
        carIv.setImageResource(R.drawable.car_green);
        carIconGreen = BitmapDescriptorFactory.fromView(view);
        view = LayoutInflater.from(getActivity()).inflate(R.layout.car, null);
        carIv = (ImageView) view.findViewById(R.id.car_iv);
        carIv.setImageResource(R.drawable.car_blue);
        carIconBlue = BitmapDescriptorFactory.fromView(view);
        view = LayoutInflater.from(getActivity()).inflate(R.layout.car, null);
        carIv = (ImageView) view.findViewById(R.id.car_iv);
        carIv.setImageResource(R.drawable.car_gray);
        carIconGray = BitmapDescriptorFactory.fromView(view);
        view = LayoutInflater.from(getActivity()).inflate(R.layout.car, null);
        carIv = (ImageView) view.findViewById(R.id.car_iv);
        carIv.setImageResource(R.drawable.car_yellow);
        carIconYellow = BitmapDescriptorFactory.fromView(view);
        view = LayoutInflater.from(getActivity()).inflate(R.layout.car, null);
        carIv = (ImageView) view.findViewById(R.id.car_iv);
        carIv.setImageResource(R.drawable.car_red);
        carIconRed = BitmapDescriptorFactory.fromView(view);
        // The nothing layout becomes the anchor icon, so the popup floats over the device with no
        // pin of its own.
        view = LayoutInflater.from(getActivity()).inflate(R.layout.nothing, null);
        infoWindowIcon = BitmapDescriptorFactory.fromView(view);
    }

    protected void loadPoiQueries() {
        // Both lists are replaced, so earlier queries are dropped even when POI search is now
        // disabled or no keywords are set.
        poiQueries = new ArrayList<PoiSearch.Query>();
        poiMarkers = new ArrayList<Marker>();
        // The keyword set is copied into the inherited imeiList; blank keywords are skipped.
        if (AppSettings.getInstance(getActivity()).isPoiSearchEnabled()) {
            Set<String> types = AppSettings.getInstance(getActivity()).getPoiKeywords();
            if (types != null && !types.isEmpty()) {
                imeiList = new ArrayList<String>(types);
                for (String imei : imeiList) {
                    if (!StringUtils.isEmpty(imei)) {
                        // Each keyword becomes a query with a fixed category string and an empty
                        // third argument.
                        PoiSearch.Query query = new PoiSearch.Query(imei, "汽车", "");
                        // Five results per page, first page only, so each keyword adds at most
                        // five POI markers per search.
                        query.setPageSize(5);// 设置每页最多返回多少条poiitem
                        query.setPageNum(0);// 设置查第一页
                        poiQueries.add(query);
                    }
                }
            }
        }
    }

    @Override
    protected void refreshMarkers() {
        // The map popup is closed when overlayShown is true, since only showPoiInfo sets that flag
        // and the POI it points at is being removed.
        if (poiMarkers == null) {
            poiMarkers = new ArrayList<Marker>();
        }
        for (Marker marker : poiMarkers) {
            marker.remove();
        }
        poiMarkers.clear();
        if (overlayShown) {
            hideDeviceInfo();
        }
        // Centre is recorded as centerLatLng, then every query is searched asynchronously within
        // 2000 m of it; results arrive in onPoiSearched.
        centerLatLng = aMap.getCameraPosition().target;
        LatLonPoint latLonPoint = new LatLonPoint(centerLatLng.latitude, centerLatLng.longitude);
        for (PoiSearch.Query query : poiQueries) {
            PoiSearch poiSearch = new PoiSearch(getActivity(), query);
            poiSearch.setOnPoiSearchListener(this);
            poiSearch.setBound(new PoiSearch.SearchBound(latLonPoint, 2000, true));
            poiSearch.searchPOIAsyn();
        }
    }

    /**
     * Null items are ignored; the icon is chosen by the keyword of the query that found the item.
     */
    private void addPoiMarker(PoiItem poiItem, String keyword) {
        if (poiItem != null) {
            BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(poiIconRes(keyword));
            LatLng latLng = new LatLng(poiItem.getLatLonPoint().getLatitude(), poiItem
                    .getLatLonPoint().getLongitude());
            MyPoiInfo poiInfo = new MyPoiInfo();
            poiInfo.poiId = poiItem.getPoiId();
            poiInfo.poiName = poiItem.getTitle();
            poiInfo.poiAddress = poiItem.getSnippet();
            poiInfo.poiTel = poiItem.getTel();
            Bundle poiBundle = new Bundle();
            poiBundle.putSerializable("poiInfo", poiInfo);
            poiBundle.putString("type", "overlay_poi");
            // Anchor at bottom centre puts the pin tip on the spot; zIndex 8 keeps POIs under cars
            // at 9 and over the popup anchor at 7.
            MarkerOptions markerOpt = new MarkerOptions().position(latLng).icon(icon).draggable(false)
                    .anchor(0.5f, 1.0f).zIndex(8.0f);
            Marker marker = aMap.addMarker(markerOpt);
            marker.setObject(poiBundle);
            poiMarkers.add(marker);
        }
    }

    @Override
    protected void refreshDeviceList() {
        // Icons and labels are both wiped first, so every redraw starts from an empty device
        // layer.
        if (deviceMarkers == null) {
            deviceMarkers = new ArrayList<Marker>();
        }
        for (Marker marker : deviceMarkers) {
            marker.remove();
        }
        deviceMarkers.clear();
        if (carMarkers == null) {
            carMarkers = new ArrayList<Marker>();
        }
        for (Marker marker : carMarkers) {
            marker.remove();
        }
        carMarkers.clear();
        // Beyond the limit only the chosen device is drawn, and only when beyondLimitSelected is
        // set; otherwise 150 states are drawn directly while 200 or more go to clustering, and an
        // empty list draws nothing.
        if (AllOnlineApp.isBeyondLimit) {
            if (beyondLimitSelected && selectedDevice != null) {
                showDeviceState(selectedDevice.state);
            }
        } else {
            if (deviceStates != null && deviceStates.size() > 0) {
                if (deviceStates.size() < 200) {
                    layoutZoomCompact();
                } else {
                    layoutZoomExpanded();
                }
            }
        }
    }

    private void showSelectedDevice() {
        // Runs only while following; busy suppresses the camera move so locateSelf can keep the
        // map on the user, while the car info still updates.
        if (followDevice) {
            String imei = deviceManager.getImei(selectedIndex);
            if (imei != null) {
                Device d = DeviceManager.getInstance().getDevice(imei);
                // Camera moves over 500 ms to the device at the current mapZoom.
                if (!busy && d != null && d.state != null) {
                    aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(d.state.lat, d.state.lng), mapZoom), 500L, null);
                }
                updateCarInfo(d);
                Bundle bundle = new Bundle();
                bundle.putString("type", "overlay_marker");
                bundle.putString("content", "");
                // The popup anchor needs a position, so it is skipped when the device or its state
                // is missing.
                if (d != null && d.state != null) {
                    showInfoMarker(new LatLng(d.state.lat, d.state.lng), bundle);
                }
            }
        }
    }

    /**
     * Draws every state as its own marker, then restores the followed device popup over the new
     * markers.
     */
    private void layoutZoomCompact() {
        if (deviceStates != null) {
            for (int i = 0; i < deviceStates.size(); ++i) {
                showDeviceState(deviceStates.get(i));
            }
            showSelectedDevice();
        }
    }

    @Override
    protected void showDeviceState(DeviceState deviceState) {
        // States 3 and 4 draw nothing, not even a label.
        if (deviceState != null && deviceState.getState() != 3 && deviceState.getState() != 4) {
            BitmapDescriptor icon = null;
            if (deviceState.getState() == 0) {
                // Moving cars are coloured by speed: 60 is green, 100 is yellow and 130 is red;
                // state 1 is blue and state 2 is gray.
                if (deviceState.speed <= 80) {
                    icon = carIconGreen;
                } else if (deviceState.speed > 80 && deviceState.speed <= 120) {
                    icon = carIconYellow;
                } else if (deviceState.speed > 120) {
                    icon = carIconRed;
                }
            } else if (deviceState.getState() == 1) {
                icon = carIconBlue;
            } else if (deviceState.getState() == 2) {
                icon = carIconGray;
            } else if (deviceState.getState() == 4 && (deviceState.lat != 0.0 || deviceState.lng != 0.0)) {
                icon = carIconGray;
            }
            // Centred anchor so rotation by the negated course spins the car around its own
            // position.
            if (icon != null) {
                LatLng latLng = new LatLng(deviceState.lat, deviceState.lng);
                Bundle bundle = new Bundle();
                bundle.putString("imei", deviceState.imei);
                bundle.putString("type", "overlay_marker");
                MarkerOptions markerOpt = new MarkerOptions().position(latLng).icon(icon).draggable(false)
                        .zIndex(9.0f).anchor(0.5f, 0.5f);
                Marker m = aMap.addMarker(markerOpt);
                // The course is negated before being passed to setRotateAngle.
                m.setRotateAngle(-1 * deviceState.course);
                m.setObject(bundle);
                deviceMarkers.add(m);
            }
            // Labels appear only when the setting is on; the selected device label starts hidden
            // while it is followed, because its popup is shown instead.
            boolean showLabels = AppSettings.getInstance(getActivity()).isShowDeviceDetail();
            String selectedDeviceImei = deviceManager.getImei(selectedIndex);
            if (showLabels) {
                addDeviceLabel(deviceState, selectedDeviceImei == null || !selectedDeviceImei.equals(deviceState.imei) || !followDevice);
            }
        }
    }

    /**
     * The label is the parent's buildMarkerView rendered to a bitmap at the device position with
     * the default anchor; the result is always null.
     */
    public View addDeviceLabel(DeviceState deviceState, boolean visible) {
        View view = super.buildMarkerView(deviceState);
        LatLng latLng = new LatLng(deviceState.lat, deviceState.lng);
        MarkerOptions deviceNameOpt = new MarkerOptions().position(latLng)
                .icon(BitmapDescriptorFactory.fromView(view)).zIndex(9.0f).draggable(false);
        Marker m = aMap.addMarker(deviceNameOpt);
        // The IMEI title is the only link between a label and its device, used in onMarkerClick.
        m.setTitle(deviceState.imei);
        carMarkers.add(m);
        m.setVisible(visible);
        return null;
    }

    /**
     * Nothing happens when deviceStates is null.
     */
    private void layoutZoomExpanded() {
        if (deviceStates != null) {
            // The write lock is held while the old task is cancelled and the new one started; a
            // cancelled AsyncTask does not reach onPostExecute, so stale clusters are not drawn.
            dataLock.writeLock().lock();
            try {
                clusterTask.cancel(true);
                clusterTask = new ClusterTask();
                clusterTask.execute();
            } finally {
                dataLock.writeLock().unlock();
            }
        }
    }

    @Override
    protected synchronized void showClusters(ArrayList<ClusterDevice> clusters) {
        if (clusters != null) {
            for (ClusterDevice cd : clusters) {
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.drawable_mark, null);
                TextView tv = (TextView) view.findViewById(R.id.drawble_mark);
                tv.setPadding(3, 3, 3, 3);
                ArrayList<DeviceState> list = cd.getmMarkers();
                if (list != null) {
                    int size = list.size();
                    if (mapZoom < 15 && size >= 2) {
                        tv.setText(String.valueOf(size));
                        tv.setBackgroundResource(clusterIconRes(size));
                        // The bubble carries its ClusterDevice so a tap can zoom to its members.
                        LatLng latLng = cd.getmCenterAmap(1, 1);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("cluster", cd);
                        bundle.putString("type", "overlay_cluster");
                        BitmapDescriptor icon = BitmapDescriptorFactory.fromView(view);
                        MarkerOptions markerOpt = new MarkerOptions().position(latLng).icon(icon).draggable(false)
                                .anchor(0.5f, 0.5f).zIndex(9.0f);
                        Marker m = aMap.addMarker(markerOpt);
                        m.setObject(bundle);
                        deviceMarkers.add(m);
                    } else {
                        for (DeviceState state : list) {
                            showDeviceState(state);
                        }
                    }
                }
            }
            // After all clusters are placed, the followed device popup is redrawn on top.
            showSelectedDevice();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The flag is cleared before work so the rebuild happens once per request; old POI markers
        // go and queries are rebuilt, and the next qualifying camera stop searches with them.
        if (AppSettings.getInstance(getActivity()).isNeedRefresh()) {
            AppSettings.getInstance(getActivity()).setNeedRefresh(false);
            if (poiMarkers == null) {
                poiMarkers = new ArrayList<Marker>();
            }
            for (Marker marker : poiMarkers) {
                marker.remove();
            }
            poiMarkers.clear();
            loadPoiQueries();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            // The MapView is forwarded the resume, then location updates are started through
            // layoutControlsHidden.
            mapView.onResume();
        }
        layoutControlsHidden();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            // Location updates stop while paused, after the MapView is paused.
            mapView.onPause();
        }
        layoutControlsShown();
    }

    @Override
    public void onDestroy() {
        // Clustering is cancelled first so no background result draws onto a cleared, destroyed
        // map.
        if (clusterTask != null) {
            clusterTask.cancel(true);
        }
        if (aMap != null) {
            aMap.clear();
        }
        if (mapView != null) {
            mapView.onDestroy();
        }
        // Releases the location client and detaches the my-location listener before the parent is
        // destroyed.
        createPopupView();
        super.onDestroy();
    }

    @Override
    public void onMapLoaded() {
        // Once the map is ready, devices are redrawn and the selected one is focused.
        refreshDeviceList();
        focusSelectedDevice();
    }

    private void layoutControlsHidden() {
        if (locationClient != null) {
            locationClient.startLocation();
        }
    }

    private void layoutControlsShown() {
        if (locationClient != null) {
            locationClient.stopLocation();
        }
    }

    @Override
    protected void clearSelection() {
        // Sets up the own-location style, registers this fragment for camera, marker, map click,
        // load and popup events, and configures the location client.
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.point6));
        myLocationStyle.strokeColor(Color.BLACK);
        myLocationStyle.radiusFillColor(Color.argb(100, 0, 0, 100));
        myLocationStyle.strokeWidth(0.1f);
        aMap.setMyLocationStyle(myLocationStyle);
        // Built-in zoom and locate buttons are off because zoomControl drives zoom; the scale bar
        // stays on.
        aMap.setMyLocationRotateAngle(180);
        aMap.setOnCameraChangeListener(this);
        aMap.setOnMarkerClickListener(this);
        aMap.setOnMapClickListener(this);
        aMap.setOnMapLoadedListener(this);
        aMap.setInfoWindowAdapter(this);
        UiSettings settings = aMap.getUiSettings();
        settings.setMyLocationButtonEnabled(false);
        settings.setZoomControlsEnabled(false);
        settings.setScaleControlsEnabled(true);
        aMap.setLocationSource(this);// 设置定位监听
        aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
        // The my-location layer takes its fixes from this class through activate and
        // onLocationChanged.
        aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
        locationClient = new AMapLocationClient(getActivity().getApplicationContext());
        locationClient.setLocationListener(this);
        locationOption = new AMapLocationClientOption();
        // High accuracy with a 10000 ms interval, one fix every 10 seconds; the client is only
        // configured here and is started by layoutControlsHidden.
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        locationOption.setInterval(10000);
        locationClient.setLocationOption(locationOption);
        setSignalMode(signalMapEnabled);
    }

    /**
     * Stops and destroys the location client; after this block the client is always null, so its
     * option is dropped too.
     */
    private void createPopupView() {
        if (locationClient != null) {
            locationClient.unRegisterLocationListener(this);
            locationClient.onDestroy();
            locationClient = null;
        }
        if (locationClient == null) {
            locationOption = null;
        }
        // Clears the forwarding listener so no later fix reaches the map layer.
        deactivate();
    }

    /**
     * Any open popup closes first. Markers without a Bundle, such as labels or the own-location
     * marker, only close it; otherwise the Bundle type picks device, cluster or POI handling, and
     * setBusy(false) lets the camera follow again.
     */
    @Override
    public boolean onMarkerClick(final Marker marker) {
        hideDeviceInfo();
        Bundle bundle = (Bundle) marker.getObject();
        if (bundle != null) {
            setBusy(false);
            String type = bundle.getString("type");
            if (type != null && type.equals("overlay_marker")) {
                String imei = bundle.getString("imei");
                // Every label is made visible, then the tapped device label is hidden, leaving
                // exactly that device label replaced by its popup.
                for (int i = 0; i < carMarkers.size(); ++i) {
                    Marker m = carMarkers.get(i);
                    if (!m.isVisible()) {
                        m.setVisible(true);
                    }
                    if (m.getTitle() != null && m.getTitle().equals(imei)) {
                        m.setVisible(false);
                    }
                }
                if (AllOnlineApp.isBeyondLimit) {
                    if (beyondLimitSelected && selectedDevice != null) {
                        showDevice(selectedDevice, true);
                    }
                } else {
                    // An IMEI not in the device list gives -1 and the tap is ignored.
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
                // The cluster stored in showClusters is read back and the camera zooms around the
                // tapped point.
                ClusterDevice cd = (ClusterDevice) bundle.getSerializable("cluster");
                zoomToCluster(marker.getPosition(), cd);
            } else if (type != null && type.equals("overlay_poi")) {
                MyPoiInfo poiInfo = (MyPoiInfo) bundle.getSerializable("poiInfo");
                if (poiInfo != null) {
                    showPoiInfo(marker.getPosition(), poiInfo);
                }
            }
        }
        // Returning true consumes the tap, so the map runs no default marker-click handling.
        return true;
    }

    //    在地图上展示自己的位置
    private void shareLocation() {
        // Skipped without a fix or at 0,0; the marker uses markerPopupView, built on demand, and
        // is kept in no list, so only aMap.clear in onDestroy removes it.
        if (lastLocation != null && (lastLocation.getLatitude() != 0 || lastLocation.getLongitude() != 0)) {
            if (markerPopupView == null) {
                createMarkerIcon();
            }
            LatLng latLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            MarkerOptions deviceNameOpt = new MarkerOptions().position(latLng)
                    .icon(BitmapDescriptorFactory.fromView(markerPopupView)).draggable(false).zIndex(9.0f)
                    .anchor(0.5f, 0.5f);
            aMap.addMarker(deviceNameOpt);
        }
    }

    /**
     * Shows the POI popup with trimmed name, address and phone.
     */
    private void showPoiInfo(LatLng latLng, MyPoiInfo poiInfo) {
        if (poiInfo != null) {
            initPoiView();
            poiNameTv.setText(poiInfo.poiName.trim());
            poiAddressTv.setText(poiInfo.poiAddress.trim());
            // A blank phone hides its row instead of showing an empty line.
            if (!StringUtils.isEmpty(poiInfo.poiTel.trim())) {
                poiPhoneTv.setText(poiInfo.poiTel.trim());
                poiPhoneTv.setVisibility(View.VISIBLE);
            } else {
                poiPhoneTv.setVisibility(View.GONE);
            }
            Bundle bundle = new Bundle();
            bundle.putString("type", "overlay_poi");
            // overlayShown marks a POI popup so later POI refreshes close it; followDevice is
            // cleared so device refreshes do not move the popup.
            overlayShown = true;
            followDevice = false;
            showInfoMarker(latLng, bundle);
        }
    }

    /**
     * Animates to the device at the current mapZoom, marks it followed and puts the device popup
     * at its position; null devices or states do nothing.
     */
    @Override
    protected void showDevice(Device device, boolean follow) {
        if (device != null && device.state != null) {
            aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(device.state.lat, device.state.lng), mapZoom));
            setBusy(false);
            followDevice = true;
            overlayShown = false;
            updateCarInfo(device);
            Bundle bundle = new Bundle();
            bundle.putString("type", "overlay_marker");
            showInfoMarker(new LatLng(device.state.lat, device.state.lng), bundle);
        }
    }

    /**
     * With no cluster data, zooms one level in from the current zoom while mapZoom is below 19,
     * for example 14.2 to 15.2.
     */
    private void zoomToCluster(LatLng centerLatLong, ClusterDevice clusterDeviceList) {
        if (clusterDeviceList == null) {
            if (mapZoom < 19) {
                mapZoom = aMap.getCameraPosition().zoom + 1;
                aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(centerLatLong, mapZoom));
            }
        } else {
            ArrayList<DeviceState> list = clusterDeviceList.getmMarkers();
            if (list != null) {
                LatLngBounds bounds = boundsOf(list);
                if (bounds != null) {
                    // Corner-to-corner distance in metres; members under 50 m apart, say two cars
                    // 30 m apart, get fixed zoom 18 at the tapped point, and wider groups are fit
                    // with 50 px padding.
                    float distance = AMapUtils.calculateLineDistance(bounds.northeast, bounds.southwest);
                    if (distance < 50) {
                        mapZoom = 18;
                        aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(centerLatLong, mapZoom));
                    } else {
                        aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
                    }
                }
            }
        }
    }

    /**
     * Toggles the traffic layer; exceptions are printed and ignored.
     */
    @Override
    protected void setSignalMode(boolean enabled) {
        try {
            aMap.setTrafficEnabled(enabled);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces any previous anchor, then adds an invisible-icon marker whose Bundle type makes
     * getInfoWindow choose the popup view.
     */
    private void showInfoMarker(LatLng latLng, Bundle bundle) {
        if (latLng != null && bundle != null) {
            if (infoWindowMarker != null) {
                if (infoWindowMarker.isInfoWindowShown()) {
                    infoWindowMarker.hideInfoWindow();
                }
                infoWindowMarker.remove();
                infoWindowMarker = null;
            }
            // Bottom-centre anchor and zIndex 7 keep the popup above the point while the anchor
            // sits under all other markers.
            MarkerOptions markerOptions = new MarkerOptions().position(latLng).icon(infoWindowIcon).draggable(false)
                    .anchor(0.5f, 1f).zIndex(7f).title("infoWindow");
            infoWindowMarker = aMap.addMarker(markerOptions);
            infoWindowMarker.setObject(bundle);
            infoWindowMarker.showInfoWindow();
        }
    }

    /**
     * Clears both follow and POI flags, removes the popup anchor and hides the car info panel.
     */
    @Override
    protected void hideDeviceInfo() {
        followDevice = false;
        overlayShown = false;
        if (infoWindowMarker != null) {
            if (infoWindowMarker.isInfoWindowShown()) {
                infoWindowMarker.hideInfoWindow();
            }
            infoWindowMarker.remove();
            infoWindowMarker = null;
        }
        hideCarInfo();
    }

    /**
     * Returns the smallest box around the states, or null for a null or empty list. The fixed
     * start values are replaced by the first state when it is non-null; later states widen min and
     * max, so (22.5,113.9) and (22.6,113.8) give southwest (22.5,113.8) and northeast
     * (22.6,113.9).
     */
    private LatLngBounds boundsOf(ArrayList<DeviceState> deviceState) {
        LatLngBounds bounds = null;
        if (deviceState != null && deviceState.size() != 0) {
            double startLat = 39.54;
            double startLon = 116.23;
            double endLat = 39.54;
            double endLon = 116.23;
            for (int i = 0; i < deviceState.size(); ++i) {
                DeviceState d = deviceState.get(i);
                if (d != null) {
                    if (i == 0) {
                        startLat = d.lat;
                        startLon = d.lng;
                        endLat = d.lat;
                        endLon = d.lng;
                    } else {
                        if (d.lat < startLat) {
                            startLat = d.lat;
                        }
                        if (d.lng < startLon) {
                            startLon = d.lng;
                        }
                        if (d.lat > endLat) {
                            endLat = d.lat;
                        }
                        if (d.lng > endLon) {
                            endLon = d.lng;
                        }
                    }
                }
            }
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(new LatLng(startLat, startLon));
            builder.include(new LatLng(endLat, endLon));
            bounds = builder.build();
        }
        return bounds;
    }

    @Override
    public void onMapClick(LatLng latLng) {
        hideDeviceInfo();
    }

    @Override
    public void onPOIClick(Poi poi) {
    }

    /**
     * Pixel distance between two map points on the current projection, cut to an int; 0 when any
     * argument is null. Points at (0,0) and (150,200) give 250.
     */
    private float screenDistance(MapView mapView, LatLng t, LatLng c) {
        float distance = 0;
        if (mapView != null && t != null && c != null) {
            Projection projection = mapView.getMap().getProjection();
            Point p1 = projection.toScreenLocation(t);
            Point p2 = projection.toScreenLocation(c);
            distance = (int) Math.sqrt(Math.pow((p1.x - p2.x), 2) + Math.pow((p1.y - p2.y), 2));
        }
        return distance;
    }

    /**
     * Tracks zoom during gestures so mapZoom is current for later camera moves and clustering.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        mapZoom = cameraPosition.zoom;
    }

    /**
     * A stop counts as a change on a new zoom or a pan over 200 px: a 150 px pan at one zoom
     * redraws nothing, while 250 px at zoom 16 searches POIs and, with 200 or more devices,
     * reclusters.
     */
    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        boolean needRefresh;
        if (lastCameraPosition == null || lastCameraPosition.zoom != cameraPosition.zoom ||
                (screenDistance(mapView, lastCameraPosition.target, cameraPosition.target) > 200F)) {
            needRefresh = true;
        } else {
            needRefresh = false;
        }
        // Only clustered layouts depend on the camera, so smaller device lists are not redrawn.
        if (needRefresh && deviceStates != null && deviceStates.size() >= 200) {
            refreshDeviceList();
        }
        // Same test plus a missing centerLatLng, so the first qualifying stop always searches.
        if (lastCameraPosition == null || lastCameraPosition.zoom != cameraPosition.zoom ||
                (centerLatLng == null) || (screenDistance(mapView, lastCameraPosition.target, cameraPosition.target) > 200F)) {
            needRefresh = true;
        } else {
            needRefresh = false;
        }
        // POI search runs only above zoom 15.
        if (needRefresh && cameraPosition.zoom > 15) {
            refreshMarkers();
        }
        // At zoom 15 or below existing POI markers are removed, and an open POI popup is closed
        // with them.
        if (poiMarkers != null && poiMarkers.size() != 0) {
            if (cameraPosition.zoom <= 15) {
                for (Marker marker : poiMarkers) {
                    marker.remove();
                }
                poiMarkers.clear();
                if (overlayShown) {
                    hideDeviceInfo();
                }
            }
        }
        // Saved last so each comparison uses the previous stop.
        lastCameraPosition = cameraPosition;

    }

    /**
     * Device anchors get the parent's popupView and POI anchors get poiDetailView; clusters and
     * markers without a Bundle return null.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        Bundle bundle = (Bundle) marker.getObject();
        if (bundle != null) {
            String type = bundle.getString("type", "");
            if (type.equals("overlay_marker")) {
                return popupView;
            } else if (type.equals("overlay_poi")) {
                return poiDetailView;
            } else if (type != null && type.equals("overlay_cluster")) {
                return null;
            }
        }
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    /**
     * Fixes with a nonzero error code are dropped and lastLocation keeps the older fix.
     */
    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        if (aMapLocation != null) {
            if (aMapLocation.getErrorCode() == 0) {
                lastLocation = aMapLocation;
                // pendingUpdate is set by locateSelf when it had no fix; the first good fix then
                // centres at zoom 18, draws the own marker and stops updates.
                if (pendingUpdate && lastLocation != null) {
                    pendingUpdate = false;
                    mapZoom = 18f;
                    aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastLocation.getLatitude(),
                            lastLocation.getLongitude()), mapZoom));
                    shareLocation();
                    layoutControlsShown();
                }
                // Every accepted fix also goes to the map's my-location layer when activate has
                // supplied a listener.
                if (locationListener != null) {
                    locationListener.onLocationChanged(aMapLocation);
                }
            }
        }
    }

    /**
     * Called by the map after setLocationSource; the listener is kept for onLocationChanged.
     */
    @Override
    public void activate(LocationSource.OnLocationChangedListener listener) {
        locationListener = listener;
    }

    @Override
    public void deactivate() {
        locationListener = null;
    }

    /**
     * Clusters on a worker thread and draws on the UI thread.
     */
    private class ClusterTask extends AsyncTask<Void, Void, ArrayList<ClusterDevice>> {

        @Override
        protected ArrayList<ClusterDevice> doInBackground(Void... params) {
            ArrayList<ClusterDevice> clusters = null;
            if (deviceStates != null) {
                // Grid size and the current map and view decide grouping; a null deviceStates
                // yields null, which showClusters ignores.
                ClusterBuilder cb = new ClusterBuilder(getActivity(), aMap, clusterGridSize, mapView);
                clusters = cb.buildClusters(deviceStates);
            }
            return clusters;
        }

        @Override
        protected void onPostExecute(ArrayList<ClusterDevice> clusters) {
            showClusters(clusters);
        }
    }

    /**
     * Result code 0 is success; other codes and empty results add nothing.
     */
    @Override
    public void onPoiSearched(PoiResult poiResult, int i) {
        if (i == 0) {
            if (poiResult != null && poiResult.getQuery() != null) {
                // The query keyword is passed on so each POI gets its keyword icon.
                String keyword = poiResult.getQuery().getQueryString();
                List<PoiItem> poiItems = poiResult.getPois();
                if (poiItems != null && poiItems.size() > 0) {
                    for (PoiItem poiItem : poiItems) {
                        addPoiMarker(poiItem, keyword);
                    }
                }
            }
        }
    }

    @Override
    public void onPoiItemSearched(PoiItem poiItem, int i) {

    }

    /**
     * Removes car icons and cluster bubbles only; label markers stay.
     */
    @Override
    protected void resetSelection() {
        if (deviceMarkers == null) {
            deviceMarkers = new ArrayList<Marker>();
        }
        for (Marker m : deviceMarkers) {
            m.remove();
        }
        deviceMarkers.clear();
    }

    @Override
    protected void moveMapTo(double latitude, double longitude, float mapZoom) {
        // If either coordinate is 0 only the zoom changes, so (0, 113.9) zooms in place.
        if (latitude != 0 && longitude != 0) {
            aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), mapZoom));
        } else {
            aMap.animateCamera(CameraUpdateFactory.zoomTo(mapZoom));
        }
    }

    /**
     * Fits the camera to the highlighted devices with 50 px padding; devices without state are
     * skipped, and when none has one the camera stays.
     */
    @Override
    protected void highlightImeis(ArrayList<String> highlights) {
        if (highlights != null && highlights.size() > 0) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            boolean updateMap = false;
            for (String imei : highlights) {
                Device d = DeviceManager.getInstance().getDevice(imei);
                if (d != null && d.state != null) {
                    updateMap = true;
                    builder.include(new LatLng(d.state.lat, d.state.lng));
                }
            }
            if (updateMap) {
                aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
            }
        }
    }

    /**
     * 0 selects the normal map; any other value selects satellite.
     */
    @Override
    protected void setMapMode(int pos) {
        if (pos == 0) {
            aMap.setMapType(AMap.MAP_TYPE_NORMAL);
        } else {
            aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
        }
    }

    /**
     * busy stays true so showSelectedDevice does not pull the camera back to the car.
     */
    @Override
    protected void locateSelf() {
        super.locateSelf();
        busy = true;
        // A usable fix centres at zoom 18 and draws the own marker; without one, location starts
        // and onLocationChanged finishes the move.
        if (lastLocation != null && (lastLocation.getLatitude() != 0 || lastLocation.getLongitude() != 0)) {
            mapZoom = 18f;
            aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastLocation.getLatitude(),
                    lastLocation.getLongitude()), mapZoom));
            shareLocation();
        } else {
            // Without GPS the user only sees a message and no request is queued.
            if (StringUtils.isGpsOpen(getActivity())) {
                Toast.makeText(getActivity(), R.string.locating, Toast.LENGTH_SHORT).show();
                pendingUpdate = true;
                layoutControlsHidden();
            } else {
                Toast.makeText(getActivity(), R.string.gps_not_open, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * busy is cleared so following the car can move the camera again.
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
                // An out-of-range selection resets to the first device, so index 5 with 3 devices
                // shows device 0.
                if (selectedIndex < 0 || selectedIndex >= deviceManager.getDeviceCount()) {
                    selectedIndex = 0;
                }
                String imei = deviceManager.getImei(selectedIndex);
                showDevice(DeviceManager.getInstance().getDevice(imei), true);
            }
        }
    }
}
