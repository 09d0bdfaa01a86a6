/*
 * Shows one alarm on a map and is finished by subclasses, which supply the map itself through
 * initMap, setMapMode and cancelToast. onCreate reads the Alarm from the intent, fills the bottom
 * info panel and registers with the shared ActivityService. loadAlarmData then resolves the
 * address, either from DeviceManager's cache or by an asynchronous request, and fetches fence or
 * area-fence data according to the alarm type. Responses arrive in callback and are matched
 * against the request ids held in the req_ fields. queryAddress reads isExpire, which only
 * initPopup sets, so the expiry view appears only if initPopup runs before loadAlarmData.
 */
package com.quavivio.app.all.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.DeviceManager;
import com.quavivio.app.all.R;
import com.quavivio.app.all.bean.Alarm;
import com.quavivio.app.all.bean.AreaFence;
import com.quavivio.app.all.bean.Device;
import com.quavivio.app.all.bean.DomainAdd;
import com.quavivio.app.all.bean.Fence;
import com.quavivio.app.all.service.ActivityService;
import com.quavivio.app.all.widget.ZoomControlView;
import com.quavivio.app.framework.app.Result;
import com.quavivio.app.framework.util.StringUtils;
import com.quavivio.app.framework.util.TimeFormatUtil;
import com.quavivio.app.newbusiness.ui.base.BaseActivityY;
import com.quavivio.app.util.AppSettings;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;
import java.util.HashMap;

/**
 * Responses from ActivityService reach callback and are told apart by comparing their request id
 * with req_address, req_domainAdd, req_fence and req_area_fence.
 */
public abstract class AlarmLocationParentActivity extends BaseActivityY implements View.OnClickListener,
        ActivityService.RequestCallback {
    private Context context;
    protected RelativeLayout mapLayout;
    private TextView titleView;
    private ImageButton navMapButton;
    private ImageButton backButton;
    private TextView rightTextView;
    
    private LinearLayout alarmInfoLayout;
    protected TextView deviceNameView;
    protected TextView alarmTimeTitleView;
    protected TextView alarmTimeView;
    protected TextView addressTitleView;
    protected TextView alarmAddressView;
    protected TextView speedTitleView;
    protected TextView alarmSpeedView;
    private LinearLayout speedLayout;
    
    private LinearLayout areaLayout;
    protected TextView alarmAreaView;
    // popup info
    protected View popupView;
    protected TextView carNameView;
    protected TextView separatorView;
    protected TextView gotoMonitorView;
    
    private ActivityService locationService;
    protected ZoomControlView zoomControlView;
    private View anchorView;
    
    protected Alarm alarm;
    protected Device device;
    
    /**
     * Toggled between 0 and 1 by the nav button and handed to the subclass through setMapMode.
     */
    private int mapMode = 0;
    
    /**
     * Holds the resolved address text, or the expiry message built by buildExpiredAddress when the
     * device has expired.
     */
    protected String address;
    /**
     * Id of the pending address request, -1 until one is sent; callback ignores address results
     * that carry any other id.
     */
    private int req_address = -1;
    
    /**
     * Maps an address request id to the Alarm whose coordinates were queried, so the reply can be
     * cached under those coordinates; the entry is removed only when a non-empty address arrives.
     */
    private SparseArray<Alarm> list_address = new SparseArray<Alarm>();
    private int req_domainAdd = -1;
    
    protected Fence fence;
    protected int req_fence = -1;
    
    protected AreaFence areaFence;
    protected int req_area_fence = -1;
    // popup location parames
    protected Point labelLeftTop;
    protected Point labelLeftBottom;
    protected Point labelRightTop;
    protected Point labelRightBottom;
    protected final int padding = 50;
    /**
     * Set only in initPopup, when the device state is 3.
     */
    protected boolean isExpire = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_alarm_location);
        
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("ev_function", AppSettings.getInstance(this).getMapName() + "报警信息展示");
        MobclickAgent.onEvent(this, "ev_function", map);
        
        alarm = (Alarm)getIntent().getSerializableExtra("ALARM");
        // device can be null when DeviceManager has no entry for this imei; initPopup checks for
        // that before reading its state.
        device = DeviceManager.getInstance().getDevice(alarm.imei);
        
        initViews();
        context = this;
        locationService = ActivityService.getInstance(this);
        // Registration is undone in onDestroy, so responses stop arriving once the activity is
        // gone.
        locationService.addCallback((ActivityService.RequestCallback)this);
    }
    
    protected void initViews() {
        mapLayout = (RelativeLayout)findViewById(R.id.layoutAlarmMapView);
        zoomControlView = (ZoomControlView)findViewById(R.id.zoomControl);
        // nav btn
        navMapButton = (ImageButton)findViewById(R.id.nav_map);
        navMapButton.setOnClickListener(this);
        // title
        titleView = (TextView)findViewById(R.id.title_text);
        if (alarm != null) {
            titleView.setText(alarm.alarm_type);
        } else {
            titleView.setText(R.string.alarm);
        }
        
        backButton = (ImageButton)findViewById(R.id.left_button);
        backButton.setVisibility(View.VISIBLE);
        backButton.setBackgroundResource(R.drawable.icon_back);
        backButton.setOnClickListener(this);
        
        rightTextView = (TextView)findViewById(R.id.right_tv);
        rightTextView.setOnClickListener(this);
        alarmInfoLayout = (LinearLayout)findViewById(R.id.layoutBottomAlarmInfo);
        deviceNameView = (TextView)findViewById(R.id.device_name);
        alarmTimeTitleView = (TextView)findViewById(R.id.alarmTimeTitle);
        alarmTimeView = (TextView)findViewById(R.id.alarm_time);
        addressTitleView = (TextView)findViewById(R.id.addressTitle);
        alarmAddressView = (TextView)findViewById(R.id.alarm_address);
        alarmSpeedView = (TextView)findViewById(R.id.alarm_speed);
        alarmAreaView = (TextView)findViewById(R.id.alarm_area);
        speedLayout = (LinearLayout)findViewById(R.id.alarm_speed_ll);
        areaLayout = (LinearLayout)findViewById(R.id.alarm_area_ll);
        
        if (alarm != null) {
            if (TextUtils.isEmpty(alarm.dev_name)) {
                deviceNameView.setText(R.string.car_name_empty);
            } else {
                deviceNameView.setText(alarm.dev_name);
            }
            // alarm_time is in seconds; multiplying by 1000L keeps the product a long, so
            // 1,000,000,000 s becomes 1,000,000,000,000 ms without int overflow.
            alarmTimeView.setText(TimeFormatUtil.formatDateTime(new Date(alarm.alarm_time * 1000L)));
            if (alarm.alarm_type != null) {
                // Alarm types are compared case-insensitively against localized strings, so only
                // an overspeed alarm shows the speed row, and a speed of 80 displays as "80km/h".
                if (alarm.alarm_type.compareToIgnoreCase(getString(R.string.alarm_overspeed)) == 0) {
                    speedLayout.setVisibility(View.VISIBLE);
                    alarmSpeedView.setText(alarm.speed + "km/h");
                } else {
                    speedLayout.setVisibility(View.GONE);
                }
                if (alarm.alarm_type.compareToIgnoreCase(getString(R.string.alarm_geoareafence)) == 0) {
                    areaLayout.setVisibility(View.VISIBLE);
                } else {
                    areaLayout.setVisibility(View.GONE);
                }
            }
        }
        // Shows an address only if one was already resolved when initViews runs; later results
        // reach the view through refreshAddress.
        if (!TextUtils.isEmpty(address) && alarmAddressView != null) {
            alarmAddressView.setText(address);
        }
        navMapButton.setBackgroundResource(AppSettings.getInstance(this).getNavMapIcon());
    }
    
    protected void initPopup() {
        popupView = LayoutInflater.from(this).inflate(R.layout.alarm_popup_layout, null);
        carNameView = (TextView)popupView.findViewById(R.id.car_name);
        separatorView = (TextView)popupView.findViewById(R.id.seperator);
        gotoMonitorView = (TextView)popupView.findViewById(R.id.gotoMonitor);
        if (alarm != null) {
            if (TextUtils.isEmpty(alarm.dev_name)) {
                carNameView.setText(R.string.car_name_empty);
            } else {
                carNameView.setText(alarm.dev_name);
            }
        }
        
        // If device or its state is null, none of the visibility changes below are made and
        // isExpire stays false.
        if (device != null && device.state != null) {
            // state 3: device service expired
            if (device.state.getState() == 3) {
                isExpire = true;
            } else {
                // The monitor link, its separator and the settings entry are shown only for a
                // device with a known state other than 3.
                separatorView.setVisibility(View.VISIBLE);
                gotoMonitorView.setVisibility(View.VISIBLE);
                rightTextView.setVisibility(View.VISIBLE);
            }
        }
        gotoMonitorView.setOnClickListener(this);
    }
    
    /**
     * Reuses the title views: the time title carries the expiry notice and the address title
     * carries the expiry message, while the value views are hidden.
     */
    private void showExpiredInfo() {
        alarmTimeView.setVisibility(View.GONE);
        alarmAddressView.setVisibility(View.GONE);
        alarmTimeTitleView.setText(R.string.device_is_expire);
        if (!TextUtils.isEmpty(address)) {
            addressTitleView.setText(address);
        } else {
            addressTitleView.setText(R.string.empty_addr);
        }
    }
    
    private void refreshAddress() {
        if (alarm != null && alarmAddressView != null) {
            if (!TextUtils.isEmpty(address)) {
                alarmAddressView.setText(address);
            } else {
                alarmAddressView.setText(R.string.empty_addr);
            }
        }
    }

    protected void loadAlarmData() {
        // initMap runs before the address and fence requests, so the subclass's map exists by the
        // time any response reaches callback.
        initMap();
        queryAddress();
        if (alarm != null && alarm.alarm_type != null) {
            // Both the plain geofence and the geofence-entry types use the shape fence request;
            // the geoarea type uses the province/city/district request instead.
            if (alarm.alarm_type.compareToIgnoreCase(getString(R.string.alarm_geofence)) == 0
                    || alarm.alarm_type.compareToIgnoreCase(getString(R.string.alarm_geofencein)) == 0) {
                requestFence();
            } else if (alarm.alarm_type.compareToIgnoreCase(getString(R.string.alarm_geoareafence)) == 0) {
                requestAreaFence();
            }
        }
    }
    
    protected void queryAddress() {
        // Three paths: an expired device gets a fixed message, a cached address is shown at once,
        // and otherwise a request is sent.
        if (isExpire) {
            address = buildExpiredAddress();
            showExpiredInfo();
        } else {
            String mAddress = DeviceManager.getInstance().getCachedAddress(alarm.lng, alarm.lat);
            if (StringUtils.isEmpty(mAddress)) {
                // An address request needs a known host; while sTime is 0 or sHost is empty, the
                // domain is fetched first, and callback calls queryAddress again once it has been
                // stored.
                if (AllOnlineApp.sTime != 0 && !StringUtils.isEmpty(AllOnlineApp.sHost)) {
                    req_address = locationService.getAddress(hashCode(), AllOnlineApp.sToken.access_token,
                            alarm.lng, alarm.lat, AllOnlineApp.sAccount, AppSettings.mapType);
                    list_address.put(req_address, alarm);
                } else {
                    req_domainAdd = locationService.getDomain(hashCode(), "lite.tracker.example");
                }
            } else {
                address = mAddress;
                refreshAddress();
            }
        }
    }
    
    private String buildExpiredAddress() {
        String otherContact = "";
        String otherPhone = "";
        if (!StringUtils.isEmpty(AllOnlineApp.sToken.sp_contact)) {
            otherContact = AllOnlineApp.sToken.sp_contact;
        }
        if (!StringUtils.isEmpty(AllOnlineApp.sToken.sp_phone)) {
            otherPhone = AllOnlineApp.sToken.sp_phone;
        }
        // When both the contact and the phone are empty, the result is the expiry text followed by
        // a bare ":".
        return getResources().getString(R.string.device_is_expire_detail) + otherContact + ":" + otherPhone;
    }
    
    protected abstract void initMap();
    
    /**
     * Opens the monitor screen through a custom-scheme view intent, passing the alarm's imei and a
     * flag that marks the launch as coming from an alarm.
     */
    private void gotoMonitor() {
        Uri uri = Uri.parse("fromgoocaralarm://");
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        it.putExtra("isFromAlarm", true);
        it.putExtra("imei", alarm.imei);
        startActivity(it);
    }
    
    protected void computePopupPoints() {
        // Returns without touching the existing points when the popup is missing or not on screen.
        if (popupView == null || !popupView.isShown()) {
            return;
        }
        int height = 0;
        // The status bar height is subtracted so that screen coordinates become window
        // coordinates; it is 0 when the dimension resource is not found.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            height = getResources().getDimensionPixelSize(resourceId);
        }
        int[] location = new int[2];
        popupView.getLocationOnScreen(location);
        // The points reach 600 px past each side and sit 100 px higher: a popup at screen (300,
        // 800), 200 wide and 120 high, under a 60 px status bar, gives left-top (-300, 640),
        // left-bottom (-300, 760), right-top (1100, 640) and right-bottom (1100, 760).
        labelLeftTop = new Point(location[0] - 600, location[1] - height - 100);//X:x  Y:top   L
        labelLeftBottom = new Point(location[0] - 600, location[1] + popupView.getHeight() - height - 100);// X:x   Y:bottom L
        labelRightTop = new Point(location[0] + popupView.getWidth() + 600, location[1] - height - 100);
        labelRightBottom = new Point(location[0] + popupView.getWidth() + 600, location[1] + popupView.getHeight() - height
                - 100);
    }
    
    @Override
    public void callback(int requestId, Result result) {
        // Status -10 only shows a network toast; any status other than 1 is otherwise ignored.
        if (result.statusCode == -10) {
            Toast.makeText(context, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
        } else {
            if (result.statusCode == 1) {
                if (result.apiCode == 1006 && req_address == requestId) {
                    // address is overwritten even when the reply is empty, but only a non-empty
                    // reply is cached and displayed.
                    address = result.mResult.toString();
                    if (!TextUtils.isEmpty(address)) {
                        Alarm a = list_address.get(req_address);
                        DeviceManager.getInstance().cacheAddress(a.lng, a.lat, address);
                        list_address.remove(req_address);
                        refreshAddress();
                    }
                } else if (result.apiCode == 2280 && req_domainAdd == requestId) {
                    DomainAdd domain = (DomainAdd)result.mResult;
                    // The domain is adopted only while the host is still unknown, so a repeated
                    // domain reply does not trigger another address query.
                    if (!StringUtils.isEmpty(domain.domainMain)
                            && (AllOnlineApp.sTime == 0 || StringUtils.isEmpty(AllOnlineApp.sHost))) {
                        AllOnlineApp.sHost = domain.domainMain;
                        AllOnlineApp.sTime = domain.timestamp;
                        AllOnlineApp.sHttps = domain.httpsFlag;
                        AllOnlineApp.sDomainAdd = domain;
                        queryAddress();
                    }
                } else if (result.apiCode == 1008 && req_fence == requestId) {
                    // The fence is only stored here; cancelToast hands control to the subclass,
                    // which reads it through fenceCorners or fenceSpan.
                    fence = (Fence)result.mResult;
                    cancelToast();
                } else if (result.apiCode == 1069 && req_area_fence == requestId) {
                    areaFence = (AreaFence)result.mResult;
                    showAreaFence();
                }
            }
        }
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nav_map:
                mapMode = mapMode == 0 ? 1 : 0;
                if (mapMode == 0) {
                    navMapButton.setBackgroundResource(AppSettings.getInstance(this).getNavMapIcon());
                } else {
                    navMapButton.setBackgroundResource(AppSettings.getInstance(this).getNavMapSelectedIcon());
                }
                setMapMode(mapMode);
                break;
            case R.id.left_button:
                finish();
                break;
            case R.id.right_tv:
                // Opens the device settings screen with the looked-up Device as its "device_data"
                // extra.
                Intent intent = new Intent(context, DeviceSettingActivity.class);
                intent.putExtra("device_data", device);
                startActivity(intent);
                break;
            case R.id.gotoMonitor:
                gotoMonitor();
                break;
            default:
                break;
        }
    }
    
    /** The corners {lat, lng} of a polygon fence, from its "lng,lat;lng,lat;..." shape. */
    protected double[][] fenceCorners() {
        // String.split drops trailing empty strings, so a shape ending in ";" gives no empty
        // corner; a pair without a comma or with a non-number throws.
        String[] corners = fence.shapeParam.split(";");
        double[][] out = new double[corners.length][];
        for (int i = 0; i < corners.length; i++) {
            String[] ll = corners[i].split(",");
            // The pair order is swapped: "113.9,22.5" becomes {22.5, 113.9}.
            out[i] = new double[] {Double.parseDouble(ll[1]), Double.parseDouble(ll[0])};
        }
        return out;
    }

    /** How far a circle fence reaches from its centre: {degrees of latitude, degrees of longitude}. */
    protected double[] fenceSpan() {
        // One degree of latitude is taken as 111,320 m, and longitude degrees shrink by
        // cos(latitude): a 1113.2 m radius at latitude 60 spans 0.01 degrees of latitude and 0.02
        // degrees of longitude.
        double lat = fence.radius / 111320.0;
        return new double[] {lat, lat / Math.cos(Math.toRadians(fence.lat))};
    }

    protected abstract void setMapMode(int mode);
    
    protected abstract void cancelToast();
    
    @Override
    protected void onDestroy() {
        if (locationService != null) {
            // The callback is removed before super.onDestroy, so a late response cannot update
            // this activity's views once it is destroyed.
            locationService.removeCallback(this);
        }
        super.onDestroy();
    }
    
    private void requestFence() {
        if (alarm != null && !StringUtils.isEmpty(alarm.imei)) {
            // hashCode tags the request with this activity, and the alarm id is sent as a
            // one-element array.
            req_fence = locationService.getFence(hashCode(),
                    AllOnlineApp.sToken.access_token, AllOnlineApp.sAccount,
                    AppSettings.mapType, alarm.imei, new String[] {
                        alarm.id
                    });
        }
    }
    
    private void requestAreaFence() {
        if (alarm != null && !StringUtils.isEmpty(alarm.imei)) {
            req_area_fence = locationService.requestAreaFence(hashCode(), alarm.imei, AllOnlineApp.sAccount, AllOnlineApp.sToken.access_token, alarm.id);
        }
    }
    
    private void showAreaFence() {
        // Parts are joined without separators, and empty ones are skipped: province "A", empty
        // city and district "C" give the prefix followed by "AC".
        String area = "";
        if (!TextUtils.isEmpty(areaFence.province)) {
            area += areaFence.province;
        }
        if (!TextUtils.isEmpty(areaFence.city)) {
            area += areaFence.city;
        }
        if (!TextUtils.isEmpty(areaFence.district)) {
            area += areaFence.district;
        }
        alarmAreaView.setText(getString(R.string.alarm_geoareafence_prefix) + area);
    }
}
