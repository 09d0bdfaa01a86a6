/*
 * Shows a red packet's location on an AMap map: a marker with a name window, a circle for its
 * allocation range with a distance label, and a marker for the user's position. onCreate rejects a
 * missing packet, initializes the map and the custom info window adapter, and then calls
 * initRedPacketOverlays. That method parses the coordinates, adds the overlays and waits until the
 * map has loaded before fitting the camera. The name comes from the packet or, when the packet has
 * none, from an address lookup that answers later and updates the marker title. infoTitle is the
 * shared state that the info window adapter reads.
 */
package com.quavivio.app.redpacket.activity;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.PoiItem;
import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.R;
import com.quavivio.app.all.activity.ExMapActivity;
import com.quavivio.app.redpacket.util.DistanceFormatter;
import com.quavivio.app.redpacket.util.RedPacketExtendInfo;
import com.quavivio.app.redpacket.util.RedPacketInfo;
import com.quavivio.app.util.StringUtils;

/**
 * 地图查看红包位置
 */
public class RedPacketMapActivity extends ExMapActivity implements View.OnClickListener {

    /**
     * Read from the redpacket_data intent extra. Later methods use it without a null check because
     * onCreate finishes early when it is missing.
     */
    private RedPacketInfo redPacketInfo;
    private Marker redPacketMarker;
    private Marker myLocationMarker;
    private Marker rangeMarker;
    /**
     * The packet's coordinates, parsed from its extend item; the markers and the circle are placed
     * here, and addRedPacketMarker does nothing while this is null.
     */
    private LatLng location;
    private View infoWindowView;
    /**
     * Text shown in the info window; while it is empty, the window view is made invisible.
     */
    private String infoTitle = "";
    private Circle rangeCircle;//范围区域

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redpacket_map);

        findViewById(R.id.actionbar_left).setOnClickListener(this);
        ((TextView) findViewById(R.id.actionbar_title)).setText(R.string.redpacket_map_location);
        if (getIntent() != null && getIntent().hasExtra("redpacket_data")) {
            redPacketInfo = (RedPacketInfo) getIntent().getSerializableExtra("redpacket_data");
        }
        // Returning here skips map initialization and all overlays for a screen that is already
        // finishing.
        if (redPacketInfo == null) {
            finish();
            return;
        }

        try {
            // Any failure to initialize the maps library is ignored, and setup continues.
            MapsInitializer.initialize(this);
        } catch (Exception e) {
        }
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();
        // The adapter is set before any marker is added, so the first showInfoWindow already uses
        // the custom view.
        aMap.setInfoWindowAdapter(infoWindowAdapter);
        initRedPacketOverlays();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (myLocationMarker != null) {
            myLocationMarker.destroy();
            myLocationMarker = null;
        }
        if (rangeMarker != null) {
            rangeMarker.destroy();
            rangeMarker = null;
        }
    }

    private void initRedPacketOverlays() {
        RedPacketExtendInfo loc = redPacketInfo.getExtend_item();
        // A packet without an extend item has no location, so the screen closes.
        if (loc == null) {
            finish();
        } else {
            // A lat or lng that is not a number closes the screen, as a missing location does.
            try {
                location = new LatLng(Double.parseDouble(loc.getLat()), Double.parseDouble(loc.getLng()));
            } catch (NumberFormatException e) {
                finish();
                return;
            }
            // The camera fit waits until the map has finished loading; any exception it throws is
            // only printed.
            aMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
                @Override
                public void onMapLoaded() {
                    try {
                        moveCameraToRange(location);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
            // The user's marker uses the application's stored location, not a fresh fix.
            addMyLocationMarker();
            if (redPacketInfo.getExtend_item() != null
                    && !TextUtils.isEmpty(redPacketInfo.getExtend_item().getLoc_name())) {
                showLocationName(redPacketInfo.getExtend_item().getLoc_name());
            } else {
                // Looks up an address for the coordinates. The reply arrives after the marker
                // below has been created, and a null item leaves the title empty.
                StringUtils.queryAddress(RedPacketMapActivity.this, location, new StringUtils.AddressCallback() {
                    @Override
                    public void onAddressBack(PoiItem item) {
                        // 逆地址回调
                        if (item != null) {
                            showLocationName(item.getTitle());
                        }
                    }
                });
            }

            // In the stored-name path, showLocationName has already created the marker.
            if (redPacketMarker == null) {
                addRedPacketMarker();
            }
            addRangeOverlay();
        }
    }

    private void showLocationName(String name) {
        // Creates the marker on the first call, which is what happens in the stored-name path.
        if (redPacketMarker == null) {
            addRedPacketMarker();
        }
        // infoTitle is set before getInfoWindow is called, so the cached window view gets the new
        // text before it is shown.
        infoTitle = name;
        redPacketMarker.setPosition(location);
        redPacketMarker.setTitle(name);
        infoWindowAdapter.getInfoWindow(redPacketMarker);
        redPacketMarker.showInfoWindow();
    }

    private void moveCameraToRange(LatLng location) {
        if (location == null || mapView == null || aMap == null) {
            return;
        }
        // The fitted bounds use 1.1 times the range, so the label point from offsetLatLng, at 1.0
        // times the range, falls inside them. For example, alloc_range 1000 gives rangeMeter 1100
        // and delt = 1100 / 500 * r = 2.2 * r.
        float rangeMeter = redPacketInfo.getAlloc_range() * 1.1f;
        double r = 0.004436229456270282;
        double delt = rangeMeter / 500 * r;

        // Four points are offset from the centre by the same delt, two in longitude and two in
        // latitude; their bounds are fitted with a padding of 30.
        LatLng lngEastWest = new LatLng(location.latitude, location.longitude - delt);
        LatLng lngWestEast = new LatLng(location.latitude, location.longitude + delt);
        LatLng lngSouthNorth = new LatLng(location.latitude - delt, location.longitude);
        LatLng lngNorthSouth = new LatLng(location.latitude + delt, location.longitude);

        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

        boundsBuilder.include(lngEastWest);
        boundsBuilder.include(lngWestEast);
        boundsBuilder.include(lngSouthNorth);
        boundsBuilder.include(lngNorthSouth);
        aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 30));
    }


    /***
     * 定位系统
     */
    private AMapLocationClientOption locationOption;
    private LocationUpdateListener locationListener;
    public AMapLocationClient locationClient = null;

    /**
     * Creates a client, attaches a LocationUpdateListener and the options below, then starts
     * locating; the listener stops the client after the first result.
     */
    private void startLocation() {
        locationClient = new AMapLocationClient(this.getApplicationContext());
        if (locationClient != null) {
            locationListener = new LocationUpdateListener();
            if (locationListener != null) {
                locationClient.setLocationListener(locationListener);
            }
            locationClient.setLocationOption(createLocationOption());
            locationClient.startLocation();
        }
    }

    /***
     *
     * 生成定位参数
     */
    private AMapLocationClientOption createLocationOption() {
        // The options are also kept in locationOption. They ask for GPS first, high-accuracy mode
        // and an address with each result.
        locationOption = new AMapLocationClientOption();
        locationOption.setGpsFirst(true);
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        locationOption.setNeedAddress(true);
        return locationOption;
    }

    private class LocationUpdateListener implements AMapLocationListener {
        @Override
        @SuppressLint("SimpleDateFormat")
        public void onLocationChanged(AMapLocation loc) {
            if (null != loc) {
                // Locating stops on the first non-null result, so the marker moves at most once
                // for each startLocation call.
                locationClient.stopLocation();
                LatLng location = new LatLng(loc.getLatitude(), loc.getLongitude());
                // Uses the same create-or-move logic as addMyLocationMarker and shares
                // myLocationMarker with it.
                if (myLocationMarker == null) {
                    View myLocationView = new View(RedPacketMapActivity.this);
                    myLocationView.setBackgroundResource(R.drawable.mylocation);
                    BitmapDescriptor locationIcon = BitmapDescriptorFactory.fromView(myLocationView);
                    myLocationMarker = aMap.addMarker(new MarkerOptions().position(location).icon(locationIcon)
                            .anchor(0.5f, 0.5f));
                } else {
                    myLocationMarker.setPosition(location);
                }
            }
        }
    }

    private TextView titleView;
    private AMap.InfoWindowAdapter infoWindowAdapter = new AMap.InfoWindowAdapter() {

        @Override
        public View getInfoWindow(Marker marker) {
            // The window view and its title view are inflated once and reused on every call.
            if (infoWindowView == null) {
                infoWindowView = LayoutInflater.from(RedPacketMapActivity.this)
                        .inflate(R.layout.rp_custom_info_window, null);

                titleView = (TextView) infoWindowView.findViewById(R.id.textViewTitle);


            }
            infoWindowView.setBackgroundResource(R.color.transparent);
            // INVISIBLE hides the window but keeps its layout size, for example while the address
            // lookup has not yet answered.
            if (TextUtils.isEmpty(infoTitle)) {
                infoWindowView.setVisibility(View.INVISIBLE);
            } else {
                infoWindowView.setVisibility(View.VISIBLE);
                titleView.setText(infoTitle);
            }

            return infoWindowView;
        }

        @Override
        public View getInfoContents(Marker marker) {
            // Returns null; the title is carried by the view from getInfoWindow.
            return null;
        }
    };

    private void addMyLocationMarker() {
        // getCurrentLocation is read twice, once for each coordinate.
        double latitude = AllOnlineApp.getCurrentLocation().getLatitude();
        double longitude = AllOnlineApp.getCurrentLocation().getLongitude();
        LatLng location = new LatLng(latitude, longitude);
        if (myLocationMarker == null) {
            View myLocationView = new View(RedPacketMapActivity.this);
            myLocationView.setBackgroundResource(R.drawable.mylocation);
            BitmapDescriptor locationIcon = BitmapDescriptorFactory.fromView(myLocationView);
            myLocationMarker = aMap.addMarker(new MarkerOptions().position(location).icon(locationIcon)
                    .anchor(0.5f, 0.5f));
        } else {
            myLocationMarker.setPosition(location);
        }
    }

    private void addRedPacketMarker() {
        // Each call adds a new marker without removing an old one, so callers first check
        // redPacketMarker for null. The info window is shown at once and stays invisible until
        // infoTitle is set.
        if (location != null) {
            View redPacketView = new View(RedPacketMapActivity.this);
            redPacketView.setBackgroundResource(R.drawable.map_redpacket_icon);
            BitmapDescriptor locationIcon = BitmapDescriptorFactory.fromView(redPacketView);
            redPacketMarker = aMap.addMarker(new MarkerOptions().position(location).icon(locationIcon)
                    .anchor(0.5f, 0.5f));
            redPacketMarker.showInfoWindow();
        }
    }

    private void addRangeOverlay() {
        // Nothing is drawn when there is no location or the range is 0 or less.
        if (location != null && redPacketInfo.getAlloc_range() > 0) {

            //绘制一个圆形
            if (rangeCircle == null) {
                // Fill and stroke use alpha 50 and 90 out of 255, so the map shows through the
                // circle; the radius is alloc_range.
                rangeCircle = aMap.addCircle(new CircleOptions()
                        .center(location)
                        .radius(redPacketInfo.getAlloc_range())
                        .fillColor(Color.argb(50, 0, 122, 200))
                        .strokeWidth(4)
                        .strokeColor(Color.argb(90, 16, 171, 254)));

            } else {
                rangeCircle.setCenter(location);
                rangeCircle.setRadius(redPacketInfo.getAlloc_range());
            }

            // The label is placed south of the centre by offsetLatLng's delt for alloc_range. Its
            // text view is rendered to a new bitmap on every call, so an existing label marker
            // also gets the new icon.
            LatLng rangeLocation = offsetLatLng(redPacketInfo.getAlloc_range(), location);
            TextView distanceView = new TextView(this);
            int paddingLR = getResources().getDimensionPixelOffset(R.dimen.space_5x);
            // Left padding is space_5x and right padding is space, so the two sides of the label
            // are unequal.
            distanceView.setPadding(paddingLR, 0, getResources().getDimensionPixelOffset(R.dimen.space), 0);
            distanceView.setText(DistanceFormatter.format(this, redPacketInfo.getAlloc_range()));
            distanceView.setGravity(Gravity.CENTER);
            distanceView.setTextColor(getResources().getColor(R.color.redpacket_map_blue));
            distanceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text));
            distanceView.setBackgroundResource(R.drawable.rp_distance_bg);
            BitmapDescriptor rangeIcon = BitmapDescriptorFactory.fromView(distanceView);
            if (rangeMarker == null) {
                rangeMarker = aMap.addMarker(new MarkerOptions().position(rangeLocation)
                        .anchor(0.5f, 0.5f).icon(rangeIcon));

            } else {
                rangeMarker.setPosition(rangeLocation);
                rangeMarker.setIcon(rangeIcon);
            }
        }
    }

    /**
     * Moves the point south by delt = rangeMeter / 500 * r degrees of latitude and leaves
     * longitude unchanged. For example, rangeMeter 500 gives delt equal to r, and 250 gives half
     * of r.
     */
    public LatLng offsetLatLng(float rangeMeter, LatLng location) {
        double r = 0.004436229456270282;
        double delt = rangeMeter / 500 * r;
        LatLng offsetLatLng = new LatLng(location.latitude - delt, location.longitude);
        return offsetLatLng;
    }

    @Override
    public void onClick(View v) {
        // Only actionbar_left is handled, and it closes the screen.
        switch (v.getId()) {
            case R.id.actionbar_left:
                finish();
                break;
            default:
                break;
        }
    }
}
