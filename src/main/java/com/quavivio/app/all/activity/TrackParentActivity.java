/*
 * Base screen that tracks one device on a map: it takes the device from the launching intent,
 * shows its name, number, status, speed, engine state, update time and address, and keeps that
 * state fresh by polling. While polling, a RefreshHandler ticks once a second and asks
 * ActivityService for new device states. Responses arrive through callback, which matches each one
 * to the latest request id of its kind and then updates the device, the address cache or the
 * fence. Lifecycle methods and a screen on/off receiver start and stop the ticks, and a wake lock
 * is held only while polling. Subclasses draw the map through the abstract methods; this class
 * handles the toolbar buttons and hands routing off to an installed map app through URI intents.
 */
package com.quavivio.app.all.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.DeviceManager;
import com.quavivio.app.all.R;
import com.quavivio.app.all.bean.Device;
import com.quavivio.app.all.bean.DeviceState;
import com.quavivio.app.all.bean.Fence;
import com.quavivio.app.all.bean.TextSet;
import com.quavivio.app.all.map.amap.AmapManager;
import com.quavivio.app.all.service.ActivityService;
import com.quavivio.app.all.widget.ZoomControlView;
import com.quavivio.app.framework.app.ActivityStateManager;
import com.quavivio.app.framework.app.Result;
import com.quavivio.app.framework.util.AppCleaner;
import com.quavivio.app.framework.util.PopupListUtil;
import com.quavivio.app.framework.util.PrefsUtil;
import com.quavivio.app.framework.util.StringUtils;
import com.quavivio.app.framework.util.TimeFormatUtil;
import com.quavivio.app.framework.widget.LoadingDialog;
import com.quavivio.app.newbusiness.ui.base.BaseActivityY;
import com.quavivio.app.util.AppSettings;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Collections;

@SuppressLint("NewApi")
public abstract class TrackParentActivity extends BaseActivityY implements OnClickListener, ActivityService.RequestCallback {
	/**
	 * Distance pattern with one decimal and then a unit, e.g. 3.14159 with "km" gives "3.1km".
	 */
	protected final String distanceFormat = "%1$.1f%2$s";
	protected final float scaleFactor = 0.5f;
	/**
	 * Monitor-interval choices loaded in initState; findIntervalIndex is the only reader.
	 */
	private String[] intervalValues;
	protected Device currentDevice;
	/**
	 * Flipped once in initState when an interval is configured; it gates the wake lock in onStart,
	 * the restart on screen-on and the retry after a failed state request.
	 */
	private boolean polling = false; // 是否正在循环请求
	/**
	 * Set in onResume and cleared in onPause; ScreenOnOffReceiver reads it.
	 */
	private boolean resumed = false;
    protected static final int MSG_REFRESH = 2; // 定时刷新车辆状态
	protected AppSettings settings;
	/**
	 * Device shown on this screen, read from the "device_data" extra; onCreate finishes the
	 * activity when it or its state is null.
	 */
	protected Device device;
	protected int mode = 0;
	protected RelativeLayout mapLayout;
	protected TextView devNameView;
	protected TextView devNumView;
	protected TextView stayTimeView;
	protected TextView distanceView;
	protected TextView upTimeView;
	protected TextView statusTitleView;
	protected TextView fdjStatusView;
	protected TextView addressView;
	private ImageButton navLeftButton;
	private ImageButton navRightButton;
	private ImageButton backButton;
	/**
	 * Car marker drawable picked in showDevice from the state code and speed, for subclasses to
	 * draw.
	 */
	protected int markerIconRes;
	/**
	 * Id of the latest request of each kind, -1 until one is sent; callback ignores responses
	 * whose id does not match.
	 */
	private int trackRequestId = -1;
	private int fenceRequestId = -1;
	protected boolean navFlag;
	/**
	 * Fence from the latest fence response; onActivityResult can overwrite its validateFlag.
	 */
	protected Fence fence;
	protected LoadingDialog loadingDialog;
	protected boolean mapReady;
	// 地图模式
	private int mapMode = 0;
	/**
	 * Lets the moving notification fire once per moving spell; every non-moving state in
	 * showDevice clears it.
	 */
	private boolean movingNotified = false;
	private ScreenOnOffReceiver screenReceiver;
	/**
	 * Dim-screen wake lock, acquired in onStart only while polling and released in onPause.
	 */
	private WakeLock wakeLock = null;
	private ImageButton navMapButton;
	private ImageButton navSignalButton;
	/**
	 * Signal-layer toggle, persisted under "nav_signal_map" so it survives restarts.
	 */
	protected boolean signalEnabled;
	private int addressRequestId = -1;
	protected ActivityService locationService;
	/**
	 * The route intents use myLat/myLng as the origin and deviceLat/deviceLng as the destination,
	 * as last assigned.
	 */
	protected double myLat;
	protected double myLng;
	protected double deviceLat;
	protected double deviceLng;
	protected ImageButton panoramaButton;
	protected Handler handler;
	/**
	 * Seconds left before the next state request; RefreshHandler counts it down.
	 */
	private int refreshCountdown = 0;
	protected boolean needsRefresh = false;

	protected ZoomControlView zoomControl;

	protected View poiPopupView;
	protected TextView poiAddressView;
	protected TextView poiNameView;
	protected TextView poiPhoneView;

	private View mapContainer = null;
	/**
	 * Devices waiting on an address lookup, keyed by request id, so the reply can be cached under
	 * that device's coordinates.
	 */
	private SparseArray<Device> pendingDevices = new SparseArray<Device>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept in mapContainer because showMapChooser anchors its popup list to it.
		mapContainer = LayoutInflater.from(this).inflate(R.layout.activity_track_map, null);
		setContentView(mapContainer);
		settings = AppSettings.getInstance(this);
		initViews();
		initPopupView();
		// Runs before device and locationService are set, so any startRefresh here starts the
		// handler ticks but its immediate state request is skipped.
		initState();
		// Restores the signal toggle that onClick saves under the same key.
		signalEnabled = PrefsUtil.getBoolean("nav_signal_map", false);
		updateSignalIcon(signalEnabled);
		MobclickAgent.onEvent(this, "ev_track");
		MobclickAgent.onEvent(this, "ev_function", Collections.singletonMap("ev_function", settings.getMapName() + "地图追踪"));
		ActivityStateManager.register(this);

		if (getIntent() != null && getIntent().hasExtra("device_data"))
			device = (Device) getIntent().getSerializableExtra("device_data");

		// Without a device and a state there is nothing to show, so the screen closes before it
		// registers services or receivers.
		if (device == null || device.state == null) {
			finish();
			return;
		}
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
		locationService = ActivityService.getInstance(this);
		// Adds this activity as a response listener; onDestroy removes it.
		locationService.addCallback(this);

		screenReceiver = new ScreenOnOffReceiver();
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		// Pauses and resumes polling as the screen switches off and on; onDestroy unregisters it.
		registerReceiver(screenReceiver, filter);
		AmapManager.getInstance(this).start();
		// Also resolves the current address before it asks for the device's fence.
		requestFence();
	}

	private void initViews() {
		mapLayout = (RelativeLayout) findViewById(R.id.layoutMapView);
		zoomControl = (ZoomControlView) findViewById(R.id.zoomControl);

		navLeftButton = (ImageButton) findViewById(R.id.nav_left);
		navLeftButton.setOnClickListener(this);
		navRightButton = (ImageButton) findViewById(R.id.nav_right);
		navRightButton.setOnClickListener(this);
		navMapButton = (ImageButton) findViewById(R.id.nav_map);
		navMapButton.setOnClickListener(this);
		navSignalButton = (ImageButton) findViewById(R.id.nav_signal);
		navSignalButton.setOnClickListener(this);
		ImageButton navigationBtn = (ImageButton) findViewById(R.id.navigationBtn);
		navigationBtn.setOnClickListener(this);
		panoramaButton = (ImageButton) findViewById(R.id.panorama_ib);
		panoramaButton.setVisibility(View.VISIBLE);
		panoramaButton.setOnClickListener(this);

		backButton = (ImageButton) findViewById(R.id.left_button);
		backButton.setVisibility(View.VISIBLE);
		backButton.setBackgroundResource(R.drawable.icon_back);
		backButton.setOnClickListener(this);
		TextView titleTxt = (TextView) this.findViewById(R.id.title_text);
		titleTxt.setText(R.string.track);

		devNameView = (TextView) findViewById(R.id.textViewDevName);
		devNumView = (TextView) findViewById(R.id.textViewDevNum);

		stayTimeView = (TextView) this.findViewById(R.id.textViewStayTime);
		distanceView = (TextView) findViewById(R.id.textViewDistance);
		upTimeView = (TextView) this.findViewById(R.id.textViewUpTime);
		statusTitleView = (TextView) this.findViewById(R.id.textViewStatusTitle);
		fdjStatusView = (TextView) this.findViewById(R.id.textViewFDJStatus);
		addressView = (TextView) this.findViewById(R.id.textViewAddress);
		navMapButton.setBackgroundResource(settings.getNavMapIcon());
		navigationBtn.setBackgroundResource(settings.getNavigationIcon());
		panoramaButton.setBackgroundResource(settings.getPanoramaIcon());
		navLeftButton.setBackgroundResource(settings.getNavLeftIcon());
		navRightButton.setBackgroundResource(settings.getNavRightIcon());
	}

	protected void initPopupView() {
		poiPopupView = LayoutInflater.from(this).inflate(R.layout.popview_poi, null);
		poiAddressView = (TextView) poiPopupView.findViewById(R.id.addressTv);
		poiNameView = (TextView) poiPopupView.findViewById(R.id.nameTv);
		poiPhoneView = (TextView) poiPopupView.findViewById(R.id.phoneTv);
	}

	/**
	 * 地图上兴趣点的icon
	 */
	protected int getPoiIconRes(String name) {
		// Matches the exact category name; a null, empty or unknown name gets the empty-point
		// icon.
		if (!TextUtils.isEmpty(name)) {
			if (name.equals("停车场")) {
				return R.drawable.interestpoint_park;
			} else if (name.equals("加油站")) {
				return R.drawable.ic_gas;
			} else if (name.equals("维修厂")) {
				return R.drawable.ic_car_fix;
			} else if (name.equals("银行")) {
				return R.drawable.interestpoint_bank;
			} else if (name.equals("厕所")) {
				return R.drawable.interestpoint_toilet;
			} else if (name.equals("景点")) {
				return R.drawable.interestpoint_spot;
			} else if (name.equals("餐饮")) {
				return R.drawable.interestpoint_catering;
			} else if (name.equals("酒店")) {
				return R.drawable.interestpoint_hotel;
			} else if (name.equals("服务区")) {
				return R.drawable.interestpoint_service_area;
			}
		}
		return R.drawable.interestpoint_empty;
	}

	protected void initState() {
		Resources res = getResources();
		intervalValues = res.getStringArray(R.array.entryvalues_list_preference_monitor_interval);
        handler = new RefreshHandler(this);
		// With an interval of 0 or less, polling stays false, so the wake lock is never taken and
		// screen-on never restarts the ticks.
		if (settings.getMonitorInterval() > 0) {
			polling = !polling;
			if (polling)
				startRefresh();
			else
				stopRefresh();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		resumed = false;
		// Stops the ticks so no requests are sent while the screen is hidden; onResume restarts
		// them.
		stopRefresh();
		if (wakeLock != null && wakeLock.isHeld())
			wakeLock.release();
	}

	@Override
	public void onResume() {
		super.onResume();
		resumed = true;
		startRefresh();
	}

	private void startRefresh() {
		// Trace with interval 10: a request goes out now and the first tick drops the count to 9;
		// after ten more ticks the count reaches 0, and the tick after that requests and resets to
		// 10, giving requests at seconds 0, 10, 21, 32 and so on.
		refreshCountdown = settings.getMonitorInterval();
        if (refreshCountdown > 0 && handler != null) {
            // Dropping queued ticks first keeps repeated calls (onResume, screen-on, a failed
            // request) from running two tick chains at once.
            handler.removeMessages(MSG_REFRESH);
            handler.sendEmptyMessage(MSG_REFRESH);
            requestDeviceState();
        }
	}

	private void stopRefresh() {
		if (handler != null)
			handler.removeMessages(MSG_REFRESH);
	}

	@Override
	public void onStop() {
		super.onStop();
		stopRefresh();
	}

	@Override
	public void onDestroy() {
		if (screenReceiver != null)
			unregisterReceiver(screenReceiver);
		if (locationService != null)
			locationService.removeCallback(this);
		stopRefresh();
		AppCleaner.release();
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The lock is only taken when polling; onPause releases it.
		if (wakeLock != null && !wakeLock.isHeld() && polling)
			wakeLock.acquire();
		// 更新设备别名等信息
		if (AllOnlineApp.allDevice != null) {
			Device newDev = AllOnlineApp.allDevice;
			// Copies name, number and phone from the shared device only when the IMEI matches and
			// at least one of the three differs, then redraws.
			if (newDev != null && device.imei.equals(newDev.imei)) {
				if (!(device.name.equals(newDev.name) && device.number.equals(newDev.number) && device.phone
						.equals(newDev.phone))) {
					device.name = newDev.name;
					device.number = newDev.number;
					device.phone = newDev.phone;
					showDevice(device);
				}
			}
		}
	}

	@SuppressLint("SimpleDateFormat")
	protected void showDevice(Device device) {
		if (device == null || device.state == null)
			return;
		if (TextUtils.isEmpty(device.name))
			devNameView.setText(getString(R.string.car_name_empty));
		else
			devNameView.setText(device.name);
		if (TextUtils.isEmpty(device.number))
			devNumView.setText("");
		else
			devNumView.setText(device.number);
		// Rendering clears any pending refresh request.
		needsRefresh = false;
		if (device.state != null) {
			updateStatusViews();
			// The location type is compared case-insensitively; an unknown non-empty type is shown
			// as-is.
			String locaHint = device.state.locationType;
			if (TextUtils.isEmpty(locaHint))
				locaHint = "";
			else if (locaHint.compareToIgnoreCase("gps") == 0)
				locaHint = getString(R.string.location_type) + getString(R.string.location_gps_hint);
			else if (locaHint.compareToIgnoreCase("wifi") == 0)
				locaHint = getString(R.string.location_type) + getString(R.string.location_wifi_hint);
			else if (locaHint.compareToIgnoreCase("lbs") == 0)
				locaHint = getString(R.string.location_type) + getString(R.string.location_lbs_hint);
			// A negative acc hides the engine row; an acc other than 0 or 1 shows the row with
			// only the location hint.
			if (device.state.acc >= 0) {
				boolean showTime = AppSettings.getInstance(this).isShowAccTime();
				String accHint = "";
				if (device.state.acc == 1) {
					accHint = getString(R.string.acc_open);
					if (showTime)
						accHint += String.format("(%1$s)", TimeFormatUtil.formatDuration(this, device.state.acc_seconds, 2));
				} else if (device.state.acc == 0) {
					accHint = getString(R.string.acc_close);
					if (showTime)
						accHint += String.format("(%1$s)", TimeFormatUtil.formatDuration(this, device.state.acc_seconds, 2));
				}
				// 显示发动机状态
				statusTitleView.setVisibility(View.VISIBLE);
				fdjStatusView.setVisibility(View.VISIBLE);
				fdjStatusView.setText(accHint + "  " + locaHint);
			} else {
				statusTitleView.setVisibility(View.GONE);
				fdjStatusView.setVisibility(View.GONE);
			}
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// heart_time holds epoch seconds, so it is scaled to milliseconds for Date.
			String time = sdf.format(new Date(device.state.heart_time * 1000L));
			upTimeView.setText(time);

			String hint = "";
			// Each state code sets the status text, its color and the marker; only code 0 includes
			// speed, and only codes 1, 2 and 4 add a formatted duration.
			switch (device.state.getState()) {
				case 0: {
					hint = getString(R.string.car_state_runing2) + " " + device.state.speed + "km/h";
					stayTimeView.setTextColor(getResources().getColor(R.color.text_color_green));
					stayTimeView.setText(hint);
					// Notifies once while the app-wide moving flag is on; movingNotified blocks
					// repeats until a non-moving state resets it.
					if (AllOnlineApp.isMovinging) {
						if (!movingNotified) {
							if (device.state.getState() == 0) {
								AppCleaner.notifyMoving(this);
								movingNotified = true;
							}
						}

					}

					// Speed bands: up to 80 gives green, above 80 up to 120 gives yellow, above
					// 120 gives red; e.g. 100 gives yellow.
					if (device.state.speed <= 80) {
						markerIconRes = R.drawable.car_green;
					} else if (device.state.speed > 80 && device.state.speed <= 120) {
						markerIconRes = R.drawable.car_yellow;
					} else if (device.state.speed > 120) {
						markerIconRes = R.drawable.car_red;
					}
				}
					break;
				case 1: {
					hint = getString(R.string.car_state_stop2) + " "
							+ TimeFormatUtil.formatDuration(this, device.state.seconds, 2);
					stayTimeView.setTextColor(getResources().getColor(R.color.headbg));
					stayTimeView.setText(hint);
					movingNotified = false;
					markerIconRes = R.drawable.car_blue;
				}
					break;
				case 2: {
					hint = getString(R.string.car_state_offline2) + " "
							+ TimeFormatUtil.formatDuration(this, device.state.seconds, 2);
					stayTimeView.setTextColor(getResources().getColor(R.color.text_color_gray));
					stayTimeView.setText(hint);
					movingNotified = false;
					markerIconRes = R.drawable.car_gray;
				}
					break;
				case 3: {
					stayTimeView.setTextColor(getResources().getColor(R.color.text_color_gray));
					stayTimeView.setText(R.string.car_state_disable2);
					movingNotified = false;
					markerIconRes = R.drawable.car_gray;
				}
					break;
				case 4: {
					hint = getString(R.string.car_state_expire2) + " "
							+ TimeFormatUtil.formatDuration(this, device.state.seconds, 1);
					stayTimeView.setTextColor(getResources().getColor(R.color.text_color_gray));
					stayTimeView.setText(hint);
					movingNotified = false;
					markerIconRes = R.drawable.car_gray;
				}
					break;
			}

			// With no address yet, a placeholder is shown while resolveAddress looks one up from
			// the cache or the server.
			if (TextUtils.isEmpty(device.state.address)) {
				addressView.setText(getString(R.string.reverse));
				resolveAddress();
			} else
				addressView.setText(device.state.address);
		}
		cancelToast();
	}

	protected abstract void cancelToast();

	protected abstract void updateStatusViews();

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.left_button:
				TrackParentActivity.this.finish();
				break;
			case R.id.nav_left:
				MobclickAgent.onEvent(this, "ev_function", Collections.singletonMap("ev_function", "查看车辆位置"));
				MobclickAgent.onEvent(TrackParentActivity.this, "ev_locate");
				if (device != null && device.state != null) {
					// Centers the map on the device at zoom level 15.
					animateTo(device.state.lat, device.state.lng, 15);
				}
				break;
			case R.id.nav_right:
				MobclickAgent.onEvent(this, "ev_function", Collections.singletonMap("ev_function", "查看本机位置"));
				MobclickAgent.onEvent(TrackParentActivity.this, "ev_locate");
				// Only sets zoom 15; the subclass's setZoom decides what is shown.
				setZoom(15);
				break;
			case R.id.nav_map:
				// Toggles between mode 0 and 1 and swaps the button icon to match.
				if (mapMode == 0) {
					mapMode = 1;
					navMapButton.setBackgroundResource(settings.getNavMapSelectedIcon());
				} else {
					mapMode = 0;
					navMapButton.setBackgroundResource(settings.getNavMapIcon());
				}
				setMapMode(mapMode);
				break;
			case R.id.nav_signal:
				// Flips the layer, updates the icon, shows a toast, applies the layer and saves
				// the choice, in that order.
				signalEnabled = !signalEnabled;
				updateSignalIcon(signalEnabled);
				showSignalToast(signalEnabled);
				setSignalLayer(signalEnabled);
				PrefsUtil.put("nav_signal_map", signalEnabled);
				break;
			case R.id.navigationBtn:
				MobclickAgent.onEvent(this, "ev_function", Collections.singletonMap("ev_function", "语音导航"));
				showMapChooser();
				break;
			case R.id.panorama_ib:
				Intent intent = null;
				// Map type 2 opens one panorama screen and every other type opens the other, each
				// given the device.
				switch (settings.getMapType()) {
					case 2:
						intent = new Intent(TrackParentActivity.this, TPanoramaActivity.class);
						break;
					default:
						intent = new Intent(TrackParentActivity.this, BPanoramaActivity.class);
						break;
				}
				intent.putExtra("device", device);
				startActivity(intent);
				break;
		}
	}

	protected abstract void setZoom(float zoom);

	protected abstract void setMapMode(int mode);

	private void updateSignalIcon(boolean enabled) {
		if (enabled)
			navSignalButton.setImageResource(settings.getSignalOnIcon());
		else
			navSignalButton.setImageResource(settings.getSignalOffIcon());
	}

	private void showSignalToast(boolean enabled) {
		if (enabled) {
			Toast.makeText(this, getString(R.string.nav_signal_true), Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, getString(R.string.nav_signal_false), Toast.LENGTH_SHORT).show();
		}
	}

	protected abstract void setSignalLayer(boolean enabled);

	/**
	 * Pauses polling while the screen is off and resumes it when the screen comes on, but only if
	 * polling was active and the screen is in the foreground.
	 */
	public class ScreenOnOffReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
				stopRefresh();
			} else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
				if (polling && resumed)
					startRefresh();
			}
		}
	}

	/**
	 * Returns the index of the configured interval in intervalValues, or 0 when no entry matches.
	 */
	private int findIntervalIndex() {
		for (int i = 0; i < intervalValues.length; i++) {
			if (Integer.valueOf(intervalValues[i]) == AppSettings.getInstance(this).getMonitorInterval())
				return i;
		}
		return 0;
	}

	private void requestFence() {
		// Address lookup goes first, so the address can load while the fence request is in flight.
		if (device != null && device.state != null) {
			resolveAddress();
		}
		if (device != null)
			fenceRequestId = locationService.getFence(hashCode(), AllOnlineApp.sToken.access_token, AllOnlineApp.sAccount,
					AppSettings.mapType, device.imei, new String[] {});
	}

	/**
	 * 解析车辆当前位置的地址，优先使用本地缓存
	 */
	protected void resolveAddress() {
		// Zero latitude or longitude is treated as having no fix, so no lookup is made.
		if (device != null && device.state != null && device.state.lng != 0 && device.state.lat != 0) {
			// A cache hit fills the address at once without a network call.
			String add = DeviceManager.getInstance().getCachedAddress(device.state.lng, device.state.lat);
			if (TextUtils.isEmpty(add)) {
				addressRequestId = locationService.getAddress(hashCode(), AllOnlineApp.sToken.access_token, device.state.lng,
						device.state.lat, AllOnlineApp.sAccount, AppSettings.mapType);
				// Records which device the request is for, so the reply is cached under that
				// device's coordinates.
				pendingDevices.put(addressRequestId, device);
			} else {
				device.state.address = add;
				addressView.setText(device.state.address);
			}
		}
	}

	@Override
	public void callback(int requestId, Result result) {
		// Status -10 is handled as a network failure: the dialog is dismissed and a toast is
		// shown.
		if (result.statusCode == -10) {
			if (loadingDialog != null)
				loadingDialog.dismiss();
			Toast.makeText(TrackParentActivity.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
		} else {
			if (loadingDialog != null)
				loadingDialog.dismiss();
			// Each success branch also requires the request id to match the latest one of that
			// kind, so replies to earlier requests are dropped.
			if (result.statusCode == 1) {
				if (result.apiCode == 1006 && addressRequestId == requestId) {
					String addr = result.mResult.toString();
					if (device.state != null)
						device.state.address = addr;
					addressView.setText(addr);
					if (!TextUtils.isEmpty(addr)) {
						// Only non-empty addresses are cached, and the pending entry is removed
						// once it has been cached.
						Device tmpDev = pendingDevices.get(addressRequestId);
						if (tmpDev != null) {
							DeviceManager.getInstance().cacheAddress(tmpDev.state.lng, tmpDev.state.lat, addr);
							pendingDevices.remove(requestId);
						}
					}
				} else if (result.apiCode == 1003 && trackRequestId == requestId) {
					ArrayList<DeviceState> ds = (ArrayList<DeviceState>) result.mResult;
					// Only the first returned state is used, and its values are copied into the
					// existing state object that the subclasses display.
					if (ds != null && ds.size() > 0) {
						device.state.copy(ds.get(0));
						updateMapDevice(device);
						resolveAddress();
					}
				} else if (result.apiCode == 1008 && fenceRequestId == requestId) {
					fence = (Fence) result.mResult;
				}
			} else if (result.apiCode == 1003) {
				Toast.makeText(this, getString(R.string.request_fail), Toast.LENGTH_SHORT).show();
				if (!polling)
					startRefresh();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 100 with RESULT_OK copies the "switch" extra into the local fence, if one
		// exists, then asks for the fence again.
		if (100 == requestCode && resultCode == Activity.RESULT_OK) {
			// 更新围栏开关flag并重新获取围栏
			if (data != null && data.hasExtra("switch"))
				if (fence != null)
					fence.validateFlag = data.getIntExtra("switch", 0);
			fenceRequestId = locationService.getFence(hashCode(), AllOnlineApp.sToken.access_token, AllOnlineApp.sAccount,
					AppSettings.mapType, device.imei, new String[] {});
		}
	}

	protected abstract void updateMapDevice(Device device);

	/**
	 * Renders a drawable at its intrinsic size; opaque drawables use RGB_565 and the rest use
	 * ARGB_8888. Bitmap.createBitmap rejects a width or height of 0 or less.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
				: Bitmap.Config.RGB_565;
		Bitmap bitmap = Bitmap.createBitmap(width, height, config);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}

	private void requestDeviceState() {
		// Skipped until both device and service are set; it asks for this one IMEI and stores the
		// id that callback matches.
		if (device != null && locationService != null)
			trackRequestId = locationService.getDeviceStates(hashCode(), new String[] { device.imei },
				AllOnlineApp.sAccount, AllOnlineApp.sToken.access_token, AppSettings.mapType);
	}

	protected abstract void moveTo(double lat, double lng);

	protected abstract void animateTo(double lat, double lng, float zoom);

    /**
     * Compares coordinates truncated to five decimals; e.g. 22.123456 and 22.123459 both become
     * 2212345 and count as the same.
     */
    protected boolean isSameLocation(double lat1, double lng1, double lat2, double lng2) {
        String lat = String.valueOf(lat1);
        return (long) (lat1 * 100000) == (long) (lat2 * 100000)
                && (long) (lng1 * 100000) == (long) (lng2 * 100000);
    }

	/**
	 * Holds the activity weakly so queued ticks don't keep a finished screen alive.
	 */
	private class RefreshHandler extends Handler {
		WeakReference<TrackParentActivity> activityRef;

		public RefreshHandler(TrackParentActivity activity) {
			activityRef = new WeakReference<TrackParentActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// Ticks stop once the activity has been collected, because no further message is
			// posted.
			TrackParentActivity activity = activityRef.get();
			if (activity != null && msg.what == MSG_REFRESH) {
				// A request goes out when the count reaches zero; otherwise the count drops by one
				// each second.
				if (activity.refreshCountdown <= 0) {
					requestDeviceState();
					activity.refreshCountdown = settings.getMonitorInterval();
				} else {
					activity.refreshCountdown--;
				}
				// Each tick posts the next one a second later, so only stopRefresh ends the chain.
				sendEmptyMessageDelayed(MSG_REFRESH, 1000);
			}
		}
	}

	private void showMapChooser() {
		ArrayList<TextSet> textSets = new ArrayList<TextSet>();
		// Offers only the map apps installed on the device, in a fixed order.
		if (StringUtils.isAppInstalled(this, amapPackage))
			textSets.add(new TextSet(R.string.entries_list_preference_map_2, false, new OnClickListener() {
				@Override
				public void onClick(View view) {
					openAmap();
				}
			}));
		if (StringUtils.isAppInstalled(this, baiduPackage))
			textSets.add(new TextSet(R.string.entries_list_preference_map_1, false, new OnClickListener() {
				@Override
				public void onClick(View view) {
					openBaiduMap();
				}
			}));
		if (StringUtils.isAppInstalled(this, tencentPackage))
			textSets.add(new TextSet(R.string.entries_list_preference_map_3, false, new OnClickListener() {
				@Override
				public void onClick(View view) {
					openTencentMap();
				}
			}));

		// With no supported map app installed, a toast replaces the chooser.
		if (textSets.size() > 0) {
			PopupListUtil.show(this, mapContainer, R.string.pls_select_map, textSets, true);
		} else {
			Toast.makeText(getApplicationContext(), "手机没有安装地图App", Toast.LENGTH_SHORT).show();
		}
	}

	protected void openBaiduMap() {
		Intent i1 = new Intent();
		i1.setPackage(baiduPackage);
		i1.setAction(Intent.ACTION_VIEW);
		i1.addCategory(Intent.CATEGORY_DEFAULT);
		i1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		StringBuffer stringBuffer = new StringBuffer("baidumap://map/direction?");
		// Origin is the phone's coordinates; the destination adds the URL-encoded device address
		// and the device coordinates.
		stringBuffer.append("&origin=name:" + "我的位置" + "|latlng:" + myLat + "," + myLng);
		// If encoding throws, the destination parameter is left out and the URI is still sent.
		try {
			String address = device != null && device.state != null ? device.state.address : "";
			stringBuffer.append("&destination=name:" + URLEncoder.encode(address, "utf-8") + "|latlng:" + deviceLat
					+ ","
					+ deviceLng);
		} catch (Exception e) {
		}
		stringBuffer.append("&mode=driving").append("&sy=5").append("&src=examplevendor|AllOnline");

		i1.setData(Uri.parse(stringBuffer.toString()));
		// Launches only if an activity resolves the intent; otherwise a toast is shown.
		if (i1.resolveActivity(getPackageManager()) != null) {
			startActivity(i1);
		} else {
			Toast.makeText(getApplicationContext(), "没有安装百度地图App", Toast.LENGTH_SHORT).show();
		}
	}

	protected void openAmap() {
		// Route URI carrying the encoded app name, the encoded device address and the device
		// coordinates.
		StringBuilder sb = new StringBuilder();
		sb.append("amapuri://route/plan/?");
		try {
			sb.append("sourceApplication=" + URLEncoder.encode(getString(R.string.app_name), "utf-8"));
			String address = device != null && device.state != null ? device.state.address : "";
			sb.append("&dname=" + URLEncoder.encode(address, "utf-8"));
			sb.append("&dlat=" + deviceLat);
			sb.append("&dlon=" + deviceLng);
			sb.append("&dev=0&t=0");
		} catch (Exception e) {
			e.printStackTrace();
		}

		Intent i2 = new Intent(); // 高德地图
		i2.setPackage(amapPackage);
		i2.setAction(Intent.ACTION_VIEW);
		i2.addCategory(Intent.CATEGORY_DEFAULT);
		i2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i2.setData(Uri.parse(sb.toString()));
		// A toast is shown when no activity handles the URI.
		if (i2.resolveActivity(getPackageManager()) != null) {
			startActivity(i2);
		} else {
			Toast.makeText(getApplicationContext(), "没有安装高德地图App", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Package names used both for the install check and to target each route intent.
	 */
	protected final String amapPackage = "com.autonavi.minimap"; // 高德包名

	protected final String baiduPackage = "com.baidu.BaiduMap"; // 百度包名
	protected final String tencentPackage = "com.tencent.map"; // 腾讯包名

	protected void openTencentMap() {
		// Drive route from the phone's coordinates to the device's coordinates.
		StringBuffer stringBuffer = new StringBuffer("qqmap://map/routeplan?type=drive").append("&from=");
		stringBuffer.append("我的位置").append("&fromcoord=").append(myLat + "," + myLng);
		stringBuffer.append("&to=");
		String address = device != null && device.state != null ? device.state.address : "";
		// The address is appended without URL encoding, unlike the other two route builders.
		stringBuffer.append(address);
		stringBuffer.append("&tocoord=").append(deviceLat + "," + deviceLng).append("&policy=0")
				.append("&referer=AllOnline");

		Intent i3 = new Intent(); // 腾讯地图
		i3.setPackage(tencentPackage); // com.tencent.map
		i3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i3.setData(Uri.parse(stringBuffer.toString()));
		if (i3.resolveActivity(getPackageManager()) != null) {
			startActivity(i3);
		} else {
			Toast.makeText(getApplicationContext(), "没有安装腾讯地图App", Toast.LENGTH_SHORT).show();
		}

	}
}
