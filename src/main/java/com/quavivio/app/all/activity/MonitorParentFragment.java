/*
 * Base map screen that shows a user's tracked devices, polls their state and opens the per-device
 * pages; subclasses do the actual map drawing through the abstract methods. onCreateView loads
 * devices and states from DeviceManager, registers with ActivityService, and starts a Handler loop
 * that asks for fresh state every configured interval. The loop is paused on pause, stop and
 * screen-off, and restarted on later resumes and on screen-on. Each request's id is stored in a
 * field, and callback() routes a response by its apiCode together with that id. Address lookups go
 * through a cache first; uncached ones are tracked in pendingAddressDevices until their reply
 * arrives. The bottom car-info panel and the zoom, nav and locate buttons switch between two fixed
 * layouts as the panel is shown or hidden.
 */
package com.quavivio.app.all.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.AppState;
import com.quavivio.app.all.DeviceManager;
import com.quavivio.app.all.R;
import com.quavivio.app.all.appWidget.WidgetProvider;
import com.quavivio.app.all.appWidget.WidgetUpdateStateService;
import com.quavivio.app.all.bean.AuthPages;
import com.quavivio.app.all.bean.Device;
import com.quavivio.app.all.bean.DeviceState;
import com.quavivio.app.all.bean.SubAccount;
import com.quavivio.app.all.bean.Token;
import com.quavivio.app.all.log.ErrorLogger;
import com.quavivio.app.all.markColection.baidu.ClusterDevice;
import com.quavivio.app.all.performReport.PerformanceReporter;
import com.quavivio.app.all.service.ActivityService;
import com.quavivio.app.all.service.CarOnlineAppService;
import com.quavivio.app.all.service.CheckVersionService;
import com.quavivio.app.all.service.LocationService;
import com.quavivio.app.all.service.OfflineAMapService;
import com.quavivio.app.all.service.OfflineMapService;
import com.quavivio.app.all.share.UmengShareUtils;
import com.quavivio.app.all.widget.BatteryState;
import com.quavivio.app.all.widget.ZoomControlView;
import com.quavivio.app.framework.app.ActivityStateManager;
import com.quavivio.app.framework.app.BaseResultCallback;
import com.quavivio.app.framework.app.Result;
import com.quavivio.app.framework.util.PrefsUtil;
import com.quavivio.app.framework.util.StringUtils;
import com.quavivio.app.framework.util.TimeFormatUtil;
import com.quavivio.app.framework.widget.LoadingDialog;
import com.quavivio.app.newbusiness.ui.audioRecord.AudioRecordingActivity;
import com.quavivio.app.util.AppSettings;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.garroria.im.GMError;
import net.garroria.im.GMValueCallBack;
import net.garroria.im.chat.GMChatRoom;
import net.garroria.im.chat.GMChatRoomManager;
import net.garroria.im.chat.GMClient;

/**
 * Also serves as the ActivityService callback, so every network reply for this fragment's requests
 * lands in callback(); subclasses must implement the map hooks declared abstract near the end.
 */
public abstract class MonitorParentFragment extends Fragment implements View.OnClickListener, ActivityService.RequestCallback, BaseResultCallback {
    /**
     * Static and shared by all instances; onCreateView sets it to AllOnlineApp.loginType unless
     * that is empty or "user", in which case it becomes "user". The alarm-list entries send FILTER
     * "user" or "dev" based on it.
     */
    public static String userType;
    protected ArrayList<Device> devices;
    private ArrayList<SubAccount> subAccounts;
    /**
     * Request code for the device list opened from toMianListImage; onActivityResult acts only
     * when this code comes back with RESULT_OK and data.
     */
    public static final int REQUEST_CODE_CAR_LIST = 1365;
    /**
     * Intent key under which the selected Device is passed to the detail, setting and command
     * pages, and read back from the car list result.
     */
    public static final String EXTRA_DEVICE_DATA = "device_data";
    /**
     * Boolean extra sent only to the command page: false when the device state is 0 or 1, true for
     * any other state.
     */
    public static final String EXTRA_OFF_LINE = "off_line";
    private final String logTag = MonitorParentFragment.class.getSimpleName();
    /**
     * Reset to -1 when the loading dialog is cancelled or times out, so a late 1005 reply no
     * longer matches and is dropped.
     */
    private int deviceListRequestId = -1;// 请求服务器，回调中的ApiCode和RequestId是相互独立的，需记下各个请求的RequestId不相同
    protected int mapMain;
    /**
     * Filled by readIntent from the "imei" extra when the intent says isFromAlarm, otherwise from
     * "CLICKED"; focusSelectedDevice uses it to choose which device to centre on.
     */
    protected String clickedImei;
    protected RelativeLayout mapLayout = null;
    protected LinearLayout extraInfoLayout;
    /**
     * Cleared by the first nearby-devices reply, so focusSelectedDevice runs only once from that
     * path.
     */
    protected boolean firstLoad = true;// 是否是第一次显示地图
    /**
     * Only the value before onCreateView runs; it is then overwritten from the cluster_grid_size
     * dimension resource.
     */
    protected int clusterGridSize = 210;
    protected final ReadWriteLock dataLock = new ReentrantReadWriteLock();// data-lock
    protected View popupView;
    protected View markerPopupView;
    protected TextView carNameTv;
    protected TextView nowTimeTv;
    protected TextView accStateTv;

    protected LinearLayout tracksAndFenceLayout;
    /**
     * True while the nav arrows sit below the zoom control. layoutControlsShown and
     * layoutControlsHidden read it to decide where, and whether, to move navOpLayout.
     */
    private boolean zoomExpanded = true;
    protected TextView accSecondsTv;
    protected boolean busy = false;
    protected ZoomControlView zoomControl;
    protected LinearLayout navOpLayout;
    protected ImageButton navRightBtn;
    protected ImageButton navLeftBtn;
    protected ImageView navCarLocationBtn;
    protected ImageView navMyLocationBtn;
    private ImageView navMapBtn;
    private ImageView refreshBtn;
    private LoadingDialog loadingDialog;
    protected View poiDetailView;
    protected TextView poiAddressTv;
    protected TextView poiNameTv;
    protected TextView poiPhoneTv;
    protected boolean overlayShown = false;
    /**
     * Zoom passed to moveMapTo: 18 when focusing one device, 9 for the overview at 0,0.
     */
    protected float mapZoom = 18;
    protected BitmapDescriptor markerIcon;
    protected Device selectedDevice;
    /**
     * Position in DeviceManager's device order. The nav arrows wrap it around, and
     * focusFirstDevice sets it to -1 when there are no devices.
     */
    protected int selectedIndex;
    /**
     * Incremented each time focusFirstDevice falls back to highlighting all devices because there
     * is more than one.
     */
    protected int retryCount = 0;
    private ImageView mapLoadControl;
    protected int defaultZoom = 12;// default map zoom level.
    protected ArrayList<DeviceState> deviceStates = null;
    protected ArrayList<String> imeiList;
    /**
     * When true, single-state and address replies redraw the selected device and its panel instead
     * of only moving the map.
     */
    protected boolean followDevice = false;
    protected boolean signalMapEnabled = false;
    // map mode
    private int mapModeIndex = 0;
    protected Handler handler;
    /**
     * Read from preferences in initViews (default 200) and appended as the third field of the
     * fence request.
     */
    private int fenceRadius = 200;
    private int fenceRequestId = -1;
    protected int nearbyRequestId = -1;
    /**
     * Set by updateNavButtons: true when DeviceManager holds at most one device.
     */
    protected boolean singleDevice = false;
    /**
     * Used only when AllOnlineApp.isBeyondLimit is set: true once focusDevice has chosen a device.
     * The single-state request, the device pages and focusing all require it together with a
     * non-null selectedDevice.
     */
    protected boolean beyondLimitSelected = false;
    protected ActivityService deviceService;
    /**
     * Id of the last single-device state request; callback accepts a 1819 reply only when its code
     * matches this.
     */
    private int stateRequestId = -1;
    /**
     * Not read or written elsewhere in this class; it exists as a protected flag for subclasses.
     */
    protected boolean pendingUpdate = false;
    private boolean ignoredFlag = false;
    protected AppSettings appcfg = null;
    private SharedPreferences alarmPrefs;
    private boolean notifyEnabled;
    protected DeviceManager deviceManager = null;
    private Context context;
    /**
     * Lets onResume skip restarting the loop the first time, because onCreateView's
     * checkAlarmNotify has already started it.
     */
    private boolean firstResume = true;
    /**
     * True between onResume and onPause. onClick ignores taps while it is false, and screen-on
     * restarts the loop only when it is true.
     */
    private boolean resumed = false;
    private LinearLayout bottomCarInfoLayout;
    private ScreenOnOffReceiver screenReceiver;
    /**
     * Id of the command-permission request; a 1073 reply with this code decides whether the
     * command page opens.
     */
    private int authRequestId = -1;
    private RelativeLayout loginEnterLayout;
    private TextView loginEnterTv;

    protected TextView popNumberTv;
    protected TextView popNameTv;
    protected TextView popStateTv;
    protected TextView popSpeedTv;
    protected TextView popAddressTv;
    ProgressDialog progressDialog;
    protected TextView accStateLocationTv;
    protected LinearLayout pldaLayout;
    protected LinearLayout accLayout;

    protected View locationLayout;
    protected View powerLayout;
    protected TextView accStatePowerTv;
    protected BatteryState batteryView;

    protected View carPopupView;

    private View locationTraceBtn;
    private View routePlaybackBtn;
    private View carInfoBtn;
    private View carCommandBtn;
    private View carSettingBtn;

    private View recordView;
    private TextView addTitleTv;
    private ImageView extraImageView;

    /**
     * Maps an address request id to the device waiting for it. An entry is removed only when a
     * non-empty address comes back, so empty replies leave it in place.
     */
    private SparseArray<Device> pendingAddressDevices = new SparseArray<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched in onCreate because onCreateView and every later step read devices and states
        // through this shared manager.
        deviceManager = DeviceManager.getInstance();
    }

    protected View rootView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent, so the container's layout params are not applied; the
        // fragment returns this view as its own root.
        rootView = LayoutInflater.from(getActivity()).inflate(R.layout.activity_monitor, null);
        context = getActivity();
        appcfg = AppSettings.getInstance(getActivity());
        MobclickAgent.onEvent(getActivity(), "ev_function",
                Collections.singletonMap("ev_function", appcfg.getMapName() + "地图监控"));
        // initLoginEnter must run before readIntent, because readIntent may hide loginEnterLayout
        // for widget launches and would hit a null field otherwise.
        initLoginEnter(rootView);
        // initViews creates the handler and binds navOpLayout and zoomControl; the refresh loop
        // and layoutZoomCompact below depend on both.
        initViews(rootView);
        initPoiView();
        // Any non-empty login type other than "user" is kept as is; an empty one falls back to
        // "user".
        if (!TextUtils.isEmpty(AllOnlineApp.loginType)
                && !AllOnlineApp.loginType.equals("user")) {
            userType = AllOnlineApp.loginType;
        } else
            userType = "user";
        // Runs before the devices are fetched because a widget launch saves the devices, states
        // and sub-accounts carried in the intent into DeviceManager.
        readIntent();
        // devices on the map.
        clusterGridSize = getResources().getDimensionPixelSize(R.dimen.cluster_grid_size);
        devices = deviceManager.getDevices(deviceManager.getCurrentAccount().id);
        deviceStates = deviceManager.getStates(deviceManager.getCurrentAccount().id);
        deviceManager.setDeviceData(devices, deviceStates);
        // With exactly one device, or more than 50, the arrows are hidden and zoom drops to the
        // compact spot. For example, 1 device or 51 devices gives compact, while 2 to 50 keep the
        // default layout.
        if (devices != null && (devices.size() == 1 || devices.size() > 50))
            layoutZoomCompact();
        registerScreenReceiver();
        MobclickAgent.onEvent(context, "ev_monitor");

        // Registration is undone in onDestroy via removeCallback; until then every reply to this
        // fragment's requests arrives in callback().
        this.deviceService = ActivityService.getInstance(getActivity());
        this.deviceService.addCallback(this);
        // Any account other than the special literal gets manual_logout cleared on entry; the
        // logoff dialog sets it back to true.
        if (!AllOnlineApp.sAccount.equals("体验用户")) {
            //标记未手动登出
            PrefsUtil.putBoolean("manual_logout", false);
        }
        // Also starts the refresh loop, which is why onResume does not start it the first time.
        checkAlarmNotify();
        return rootView;
    }

    /**
     * 监听屏幕开关，关屏时停止定时刷新，亮屏时恢复
     */
    private void registerScreenReceiver() {
        // Unregistered in onDestroy; between the two, screen-off stops polling and screen-on
        // resumes it while the fragment is resumed.
        screenReceiver = new ScreenOnOffReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        getActivity().registerReceiver(screenReceiver, filter);
    }

    private void readIntent() {
        Intent it = getActivity().getIntent();
        if (it != null) {
            mapMain = it.getIntExtra("map_main", 0);
            defaultZoom = it.getIntExtra("level_set", 12);
            // Alarm launches carry the device under "imei"; other launches use "CLICKED". Either
            // value may be null, and focusSelectedDevice then falls back to the first device.
            clickedImei = it.getStringExtra(it.getBooleanExtra("isFromAlarm", false) ? "imei" : "CLICKED");

        }
        // Widget launch: the account, token, devices, states and sub-accounts all come from extras
        // and are written into AllOnlineApp and DeviceManager before anything reads them.
        if (it.getBooleanExtra("isFromAppWidget", false)) {
            //如果是快捷入口，就不要显示登录框了
            loginEnterLayout.setVisibility(View.GONE);
            PrefsUtil.init(getActivity());
            AppState.currentActivity = getActivity();
            String account = it.getStringExtra("account");
            if (account != null && account.length() > 0) {
                AllOnlineApp.sAccount = account;
                // The target account is set to the login account itself.
                AllOnlineApp.sTarget = AllOnlineApp.sAccount;
            }

            Token token = (Token) it.getSerializableExtra("token");
            if (token != null) {
                AllOnlineApp.sToken = token;
                // The login type is taken from the token, so the userType check in onCreateView
                // sees the widget's login type.
                AllOnlineApp.loginType = token.loginType;
            }
            ArrayList<Device> tmpDevice = (ArrayList<Device>) it.getSerializableExtra("DEVICES");
            ArrayList<DeviceState> mStates = (ArrayList<DeviceState>) it.getSerializableExtra("STATES");
            subAccounts = (ArrayList<SubAccount>) it.getSerializableExtra("SUBACCOUNTS");
            // Any of the three lists may be null; saveDeviceData skips those.
            saveDeviceData(subAccounts, tmpDevice, mStates);
        }
    }

    /**
     * Shows or hides the entry bar that leads to the login screen.
     */
    private void initLoginEnter(View rootView) {
        int loginState = StringUtils.getLoginMode();
        loginEnterLayout = (RelativeLayout) rootView.findViewById(R.id.login_enter_layout);
        loginEnterTv = (TextView) loginEnterLayout.findViewById(R.id.login_enter_tv);
        // Mode 1 shows the bar and mode 3 hides it; any other mode leaves the layout's default
        // visibility. The checks below then override this.
        if (loginState == 1) {
            loginEnterLayout.setVisibility(View.VISIBLE);
        } else if (loginState == 3) {
            loginEnterLayout.setVisibility(View.GONE);
        }
        // The special account always shows the bar, unless the QQ-login check below hides it; that
        // check runs last, so it wins.
        if ("体验用户".equals(AllOnlineApp.sAccount))
            loginEnterLayout.setVisibility(View.VISIBLE);
        if (AllOnlineApp.isFromQqLogin) {
            loginEnterLayout.setVisibility(View.GONE);
        }

        loginEnterTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Login replaces this screen: the host activity is finished after starting it,
                // with fromBoot false.
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                intent.putExtra("fromBoot", false);
                startActivity(intent);
                getActivity().finish();
            }
        });
    }

    /**
     * bind controls in layout.
     */
    protected void initViews(View rootView) {
        this.mapLayout = (RelativeLayout) rootView.findViewById(R.id.layoutMapView);
        mapLoadControl = (ImageView) rootView.findViewById(R.id.map_load_control);
        mapLoadControl.setOnClickListener(this);

        // The marker icon and popup view are built here, before bindCarInfoViews, so carNameTv
        // exists when updateCarInfo first writes to it.
        createMarkerIcon();
        // map label.
        createPopupView();
        bindCarInfoViews(rootView);
        zoomControl = (ZoomControlView) rootView.findViewById(R.id.zoomControl);
        navOpLayout = (LinearLayout) rootView.findViewById(R.id.nav_op);
        navLeftBtn = (ImageButton) rootView.findViewById(R.id.nav_left);
        navLeftBtn.setOnClickListener(this);
        navRightBtn = (ImageButton) rootView.findViewById(R.id.nav_right);
        navRightBtn.setOnClickListener(this);
        // In beyond-limit mode devices are not walked by index, so both arrows are made invisible.
        if (AllOnlineApp.isBeyondLimit) {
            navLeftBtn.setVisibility(View.INVISIBLE);
            navRightBtn.setVisibility(View.INVISIBLE);
        }
        navMyLocationBtn = (ImageView) rootView.findViewById(R.id.navMylocationBtn);
        navMyLocationBtn.setOnClickListener(this);//我的位置
        navCarLocationBtn = (ImageView) rootView.findViewById(R.id.navCarlocationBtn);
        navCarLocationBtn.setOnClickListener(this);
        fenceRadius = PrefsUtil.getInt("key_list_preference_fence_radius", 200);//获取围栏半径
        this.navMapBtn = (ImageView) rootView.findViewById(R.id.nav_map);
        navMapBtn.setOnClickListener(this);

        refreshBtn = (ImageView) rootView.findViewById(R.id.image_refresh);
        refreshBtn.setOnClickListener(this);
        // The menu entries onClick handles, where the layout has them.
        for (int id : new int[]{R.id.feedback, R.id.car_alarm_btn, R.id.clickWarmImage, R.id.toMianListImage,
                R.id.tv_setting, R.id.headCarIconLayout, R.id.tv_servemerchant_info, R.id.helpandfeedback,
                R.id.helpdocTv, R.id.tv_slidemenu_instructions, R.id.tv_about, R.id.tv_logoff}) {
            if (rootView.findViewById(id) != null) rootView.findViewById(id).setOnClickListener(this);
        }
        // The handler only exists from here on; startRefreshLoop and stopRefreshLoop do nothing
        // while it is null.
        handler = new RefreshHandler(this);
        // Only the icon is restored here; setSignalMode is first called on a click or when
        // onResume finds the preference changed.
        signalMapEnabled = PrefsUtil.getBoolean("nav_signal_map", false);
        setSignalIcon(signalMapEnabled);
        navMapBtn.setImageResource(appcfg.getNavMapIcon());
        refreshBtn.setImageResource(appcfg.getRefreshIcon());
        navCarLocationBtn.setBackgroundResource(appcfg.getNavLeftIcon());
        navMyLocationBtn.setBackgroundResource(appcfg.getNavRightIcon());
    }

    /**
     * Skipped while mapLoadControl is unbound; otherwise it picks the on or off icon from the app
     * settings.
     */
    private void setSignalIcon(Boolean signal) {
        if (mapLoadControl != null) {
            if (signal) {
                mapLoadControl.setImageResource(appcfg.getSignalOnIcon());
            } else {
                mapLoadControl.setImageResource(appcfg.getSignalOffIcon());
            }
        }
    }

    private void showSignalToast(Boolean signal) {
        if (signal) {
            Toast.makeText(getActivity(), getString(R.string.nav_signal_true), Toast.LENGTH_SHORT).show();
        } else
            Toast.makeText(getActivity(), getString(R.string.nav_signal_false), Toast.LENGTH_SHORT).show();
    }

    /**
     * Writes whichever of the three lists are present into DeviceManager under the current
     * account. Sub-accounts are written only when the list is non-empty, and with the key "0".
     */
    private void saveDeviceData(ArrayList<SubAccount> subAccounts, ArrayList<Device> tmpDevice, ArrayList<DeviceState> deviceStates) {
        if (subAccounts != null && subAccounts.size() > 0) {
            deviceManager.setSubAccounts(subAccounts, "0");
        }
        // States are updated before the device list is replaced, under the same current account
        // id.
        if (deviceStates != null) {
            deviceManager.updateStates(deviceManager.getCurrentAccount().id, deviceStates);
        }
        if (tmpDevice != null)
            deviceManager.setDevices(deviceManager.getCurrentAccount().id, tmpDevice);
    }

    /**
     * Inflated detached; subclasses receive the view and its three text fields to show a point of
     * interest.
     */
    protected View initPoiView() {
        poiDetailView = LayoutInflater.from(getActivity())
                .inflate(R.layout.poi_detail_view, null);
        poiAddressTv = (TextView) poiDetailView.findViewById(R.id.addressTv);
        poiNameTv = (TextView) poiDetailView.findViewById(R.id.nameTv);
        poiPhoneTv = (TextView) poiDetailView.findViewById(R.id.phoneTv);
        return poiDetailView;
    }

    /**
     * bind all car info controls from the bottom layout.
     *
     * @param rootView
     */
    private void bindCarInfoViews(View rootView) {
        // Starts hidden with a fade-in animation attached; showCarInfo and hideCarInfo toggle it
        // and rearrange the map controls.
        bottomCarInfoLayout = (LinearLayout) rootView.findViewById(R.id.layoutBottomCarInfo);
        bottomCarInfoLayout.setVisibility(View.GONE);
        bottomCarInfoLayout.setAnimation(AnimationUtils.loadAnimation(getActivity(),
                R.anim.fade_in));
        popNameTv = (TextView) rootView.findViewById(R.id.pop_name);
        popStateTv = (TextView) rootView.findViewById(R.id.pop_state);
        popSpeedTv = (TextView) rootView.findViewById(R.id.pop_speed);
        popNumberTv = (TextView) rootView.findViewById(R.id.pop_number);

        powerLayout = rootView.findViewById(R.id.power_ll);
        accStatePowerTv = (TextView) rootView.findViewById(R.id.pop_acc_state_power);
        batteryView = (BatteryState) rootView.findViewById(R.id.car_battery_percent);

        nowTimeTv = (TextView) rootView.findViewById(R.id.nowTimeTv);
        popAddressTv = (TextView) rootView.findViewById(R.id.pop_address);
        pldaLayout = (LinearLayout) rootView.findViewById(R.id.plda_layout);
        accLayout = (LinearLayout) rootView.findViewById(R.id.acc_ll);
        accStateTv = (TextView) rootView.findViewById(R.id.pop_acc_state);
        accSecondsTv = (TextView) rootView.findViewById(R.id.pop_acc_seconcds);
        locationLayout = rootView.findViewById(R.id.location_ll);
        accStateLocationTv = (TextView) rootView.findViewById(R.id.pop_acc_state_location);

        locationTraceBtn = rootView.findViewById(R.id.location_trace_btn);
        routePlaybackBtn = rootView.findViewById(R.id.route_playback_btn);
        carInfoBtn = rootView.findViewById(R.id.car_info_btn);
        carCommandBtn = rootView.findViewById(R.id.car_command_btn);
        carSettingBtn = rootView.findViewById(R.id.car_setting_btn);
        recordView = rootView.findViewById(R.id.layoutRecord);
        addTitleTv = (TextView) rootView.findViewById(R.id.text_add_title);
        rootView.findViewById(R.id.home_close_btn).setOnClickListener(this);
        rootView.findViewById(R.id.home_share_tv).setOnClickListener(this);
        //不需要分享，隐藏分享入口
        rootView.findViewById(R.id.home_share_tv).setVisibility(View.GONE);
        locationTraceBtn.setOnClickListener(this);
        routePlaybackBtn.setOnClickListener(this);
        carCommandBtn.setOnClickListener(this);
        carInfoBtn.setOnClickListener(this);
        carSettingBtn.setOnClickListener(this);
    }

    /**
     * Opens the recording screen for the device's voice room, joining the room first if the
     * current community user is not already in it.
     */
    private void openAudioRoom(final Device device) {
        long voice_gid = device.state.voice_gid;

        GMChatRoomManager roomManager = GMClient.getInstance().chatroomManager();
        // Without a chat-room manager the failure is logged and nothing opens.
        if (roomManager == null) {
            ErrorLogger.getInstance().log("MonitorParentFragment", "chatroomMgr is null", 0);
            return;
        }

        //如果已经在房间
        if (roomManager.isInChatroom(voice_gid, Long.valueOf(Long.parseLong(AllOnlineApp.getCommunityUser().getUid())))) {
            Intent intent = new Intent(getActivity(), AudioRecordingActivity.class);
            intent.putExtra("ARG_PARAM_DEVICE", device);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        } else {
            // The join sends the current location and the user's name and image; the screen opens
            // only from onSuccess.
            GMClient.getInstance().chatroomManager().joinChatRoom(voice_gid, AllOnlineApp.getCurrentLocation().getLatitude(),
                    AllOnlineApp.getCurrentLocation().getLongitude(), AllOnlineApp.getCommunityUser().getName(),
                    AllOnlineApp.getCommunityUser().getImg(),
                    new GMValueCallBack() {
                        @Override
                        public void onSuccess(Object o) {
                            onRoomJoined((GMChatRoom) o);
                        }

                        public void onRoomJoined(GMChatRoom chatRoom) {
                            // The join callbacks are switched to the UI thread with runOnUiThread
                            // before starting an activity or showing a toast.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    Intent intent = new Intent(getActivity(), AudioRecordingActivity.class);
                                    intent.putExtra("ARG_PARAM_DEVICE", device);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                    startActivity(intent);
                                }
                            });
                        }

                        @Override
                        public void onError(GMError error) {
                            getActivity().runOnUiThread(() -> Toast.makeText(getContext(), error.errMsg(), Toast.LENGTH_SHORT).show());
                        }
                    });
        }
    }

    /**
     * hide car info layout.
     */
    protected void hideCarInfo() {
        // Hiding the panel gives space back, so the controls return to their bottom-anchored
        // positions.
        if (bottomCarInfoLayout != null) {
            bottomCarInfoLayout.setVisibility(View.GONE);
            layoutControlsShown();
        }
    }

    /**
     * Hides the nav arrows and sets the zoom control 150 px above the bottom-right corner. The
     * margins are raw pixels, not dp.
     */
    private void layoutZoomCompact() {
        zoomExpanded = false;
        navOpLayout.setVisibility(View.GONE);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.setMargins(0, 0, 18, 150);
        zoomControl.setLayoutParams(lp);
    }

    /**
     * Zoom sits 400 px above the bottom and the arrows 150 px, so the arrows appear below the zoom
     * control on the right.
     */
    private void layoutZoomExpanded() {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.setMargins(0, 0, 18, 400);
        zoomControl.setLayoutParams(lp);
        zoomControl.setVisibility(View.VISIBLE);
        zoomExpanded = true;

        lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.setMargins(0, 0, 18, 150);
        navOpLayout.setLayoutParams(lp);
        navOpLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Used while the bottom panel covers the lower screen: zoom is hidden and the left buttons are
     * stacked from the top at 300, 420 and 540 px, 120 apart.
     */
    private void layoutControlsHidden() {
        zoomControl.setVisibility(View.GONE);
        // The arrows are only moved up, to 450 px from the top, when they are part of the layout,
        // which means the expanded mode.
        if (zoomExpanded) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.setMargins(0, 450, 18, 0);
            navOpLayout.setLayoutParams(lp);
        }

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.setMargins(18, 300, 0, 0);
        refreshBtn.setLayoutParams(lp);

        lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.setMargins(18, 420, 0, 0);
        navCarLocationBtn.setLayoutParams(lp);

        lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.setMargins(18, 540, 0, 0);
        navMyLocationBtn.setLayoutParams(lp);
    }

    /**
     * Reverses layoutControlsHidden: zoom goes back to 400 or 150 px from the bottom depending on
     * zoomExpanded. The left buttons return to 390, 270 and 150 px from the bottom, again 120
     * apart.
     */
    private void layoutControlsShown() {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        if (zoomExpanded)
            lp.setMargins(0, 0, 18, 400);
        else
            lp.setMargins(0, 0, 18, 150);
        zoomControl.setLayoutParams(lp);
        zoomControl.setVisibility(View.VISIBLE);

        if (zoomExpanded) {
            lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp.setMargins(0, 0, 18, 150);
            navOpLayout.setLayoutParams(lp);
        }

        lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.setMargins(18, 0, 0, 390);
        refreshBtn.setLayoutParams(lp);

        lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.setMargins(18, 0, 0, 270);
        navCarLocationBtn.setLayoutParams(lp);
        lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.setMargins(18, 0, 0, 150);
        navMyLocationBtn.setLayoutParams(lp);
    }

    /**
     * show car info layout.
     */
    protected void showCarInfo() {
        // Showing the panel moves the controls out of its way through layoutControlsHidden.
        if (bottomCarInfoLayout != null) {
            bottomCarInfoLayout.setVisibility(View.VISIBLE);
            layoutControlsHidden();
        }
    }

    /**
     * The interval view is made visible before the view is turned into a bitmap, because fromView
     * captures the view as it is at that moment.
     */
    protected void createMarkerIcon() {
        markerPopupView = LayoutInflater.from(getActivity()).inflate(
                R.layout.popup_layout_new_ui, null);
        markerPopupView.findViewById(R.id.interval).setVisibility(View.VISIBLE);
        markerIcon = BitmapDescriptorFactory
                .fromView(markerPopupView);
    }

    /**
     * Called again from each updateCarInfo, so carNameTv always refers to the newest popup view.
     */
    private View createPopupView() {
        this.popupView = LayoutInflater.from(this.getActivity())
                .inflate(R.layout.popup_layout_new_ui, null);
        carNameTv = (TextView) popupView.findViewById(R.id.car_name);
        return popupView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A device left in AllOnlineApp.allDevice has its name and number put in the panel once;
        // the field is cleared at the end of onStart.
        if (AllOnlineApp.allDevice != null) {
            Device dv = AllOnlineApp.allDevice;
            if (TextUtils.isEmpty(dv.name)) {
                popNameTv.setText(getString(R.string.car_name_empty));
            } else {
                popNameTv.setText(dv.name);
            }
            if (TextUtils.isEmpty(dv.number)) {
                popNumberTv.setText("");
            } else {
                popNumberTv.setText(dv.number);
            }
        }
        // Redraws from current data and sends a state request on every start, independent of the
        // loop's timing.
        refreshDeviceList();
        refreshCarState();
        AllOnlineApp.isModifyDevice = false;
        AllOnlineApp.allDevice = null;
    }

    @Override
    public void onResume() {
        // resumed is set before super.onResume so clicks and screen-on events are accepted from
        // this point.
        resumed = true;
        super.onResume();
        if (!firstResume) {
            startRefreshLoop();
            // The persisted signal preference may have changed while the screen was away; the
            // flag, the icon and the subclass mode are brought in line with it.
            if (signalMapEnabled != PrefsUtil.getBoolean("nav_signal_map", false)) {
                signalMapEnabled = !signalMapEnabled;
                setSignalIcon(signalMapEnabled);
                setSignalMode(signalMapEnabled);
            }
        } else {
            firstResume = false;
        }

    }

    @Override
    public void onPause() {
        resumed = false;
        super.onPause();
        // Polling stops whenever the fragment is not in front; onStop repeats this, and removing
        // messages that are not queued has no effect.
        stopRefreshLoop();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopRefreshLoop();
    }

    /**
     * Sends nothing for the special account. In beyond-limit mode it asks for one device's state,
     * and only when a device is selected; otherwise it asks for all states. The reply is matched
     * in callback through stateRequestId (1819) or deviceListRequestId (1005).
     */
    protected void refreshCarState() {
        if (!AllOnlineApp.sAccount.equals("体验用户")) {
            if (AllOnlineApp.isBeyondLimit) {
                if (beyondLimitSelected && selectedDevice != null) {
                    // The fragment's hashCode is passed as the caller tag on every service request
                    // in this class.
                    stateRequestId = this.deviceService.requestSingleState(this.hashCode(), selectedDevice.imei, AllOnlineApp.sAccount,
                            AllOnlineApp.sToken.access_token, AppSettings.mapType);
                }
            } else {
                deviceListRequestId = this.deviceService.getDeviceStates(this.hashCode(), AllOnlineApp.sAccount, AllOnlineApp.sTarget,
                        AllOnlineApp.sToken.access_token, AppSettings.mapType);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Taps before onResume or after onPause do nothing, so no page opens while the fragment is
        // in the background.
        if (!resumed) {
            return;
        }
        switch (v.getId()) {
            case R.id.feedback:
                startActivity(new Intent(getActivity(), FeedbackActivity.class));
                break;
            // These buttons only show the loading dialog, which restarts the refresh loop so new
            // state is requested at once.
            case R.id.image_button:
            case R.id.image_button2:
            case R.id.image_refresh:
                showLoadingDialog();
                break;
            // Steps back through the devices with wrap-around. With 3 devices and index 0, the
            // index becomes -1, fails the range check and is set to 2.
            case R.id.nav_left:
                hideDeviceInfo();
                int count = deviceManager.getDeviceCount();
                // With one device or none, the arrows do nothing except hide the info.
                if (count > 1) {
                    selectedIndex--;
                    if (selectedIndex < 0 || selectedIndex >= count) {
                        selectedIndex = count - 1;
                    }
                    String imei = deviceManager
                            .getImei(selectedIndex);
                    Device tmp = deviceManager.getDevice(imei);
                    showDevice(tmp, true);
                }
                break;
            // Steps forward with wrap-around: with 3 devices and index 2, the index becomes 3,
            // which is out of range, so it goes back to 0.
            case R.id.nav_right:
                hideDeviceInfo();
                count = deviceManager.getDeviceCount();
                if (count > 1) {
                    selectedIndex++;
                    if (selectedIndex < 0 || selectedIndex >= count) {
                        selectedIndex = 0;
                    }
                    String imei = deviceManager
                            .getImei(selectedIndex);
                    Device tmp = deviceManager.getDevice(imei);
                    showDevice(tmp, true);
                }
                break;
            case R.id.pop_address:
            case R.id.car_info_btn://车辆详情
            case R.id.rightIconTv://弹框：车辆详情
                openDevicePage(0);
                break;
            // Users get FILTER "user". Other login types get "dev", plus the first device's IMEI
            // when there is one.
            case R.id.car_alarm_btn://报警类型
            case R.id.clickWarmImage://点击警报图标
                Intent it = new Intent(getActivity(), AlarmCategoryListActivity.class);
                if (StringUtils.isEmpty(userType) || userType.equals("user")) {
                    it.putExtra("FILTER", "user");
                } else {
                    it.putExtra("FILTER", "dev");
                    if (deviceManager.getImei(0) != null)
                        it.putExtra("IMEI", deviceManager.getImei(0));
                }
                startActivity(it);
                break;
            case R.id.toMianListImage:
                // The choice comes back in onActivityResult under REQUEST_CODE_CAR_LIST.
                startActivityForResult(new Intent(getActivity(), CarListFragment.class), REQUEST_CODE_CAR_LIST);
                break;
            // Flips the signal layer, updates the icon, shows a toast, lets the subclass switch
            // modes and saves the choice, which onResume later compares against.
            case R.id.map_load_control:
                signalMapEnabled = !signalMapEnabled;
                setSignalIcon(signalMapEnabled);
                showSignalToast(signalMapEnabled);
                setSignalMode(signalMapEnabled);
                PrefsUtil.putBoolean("nav_signal_map", signalMapEnabled);
                break;
            case R.id.navCarlocationBtn:
                //统计查看车辆位置
                MobclickAgent.onEvent(getActivity(), "ev_function",
                        Collections.singletonMap("ev_function", "查看车辆位置"));
                locateCar();
                break;
            case R.id.navMylocationBtn:
                //统计显示本机按键
                MobclickAgent.onEvent(getActivity(), "ev_function",
                        Collections.singletonMap("ev_function", "查看本机位置"));
                locateSelf();
                break;
            case R.id.home_share_tv:
                shareLocation();
                break;
            case R.id.home_close_btn:
                hideDeviceInfo();
                break;
            // Alternates between map modes 0 and 1 and swaps the button icon to match.
            case R.id.nav_map:
                if (mapModeIndex == 0) {
                    mapModeIndex = 1;
                    setMapMode(mapModeIndex);
                    this.navMapBtn.setImageResource(appcfg.getNavMapSelectedIcon());
                } else {
                    mapModeIndex = 0;
                    setMapMode(mapModeIndex);
                    this.navMapBtn.setImageResource(appcfg.getNavMapIcon());
                }
                break;
            case R.id.location_trace_btn://历史轨迹
                openDevicePage(1);
                break;
            case R.id.route_playback_btn://轨迹回放
                openDevicePage(2);
                break;
            case R.id.car_command_btn://车辆指令
                // The command page does not open directly; it opens from callback only after the
                // permission reply allows it.
                requestCommandAuth();
                break;
            case R.id.car_setting_btn://车辆设置
                openDevicePage(3);
                break;
            case R.id.tv_setting:
                startActivity(new Intent(getActivity(), SettingActivity.class));
                break;
            case R.id.headCarIconLayout:
                startActivity(new Intent(getActivity(), AccountCustomerInfoActivity.class));
                break;
            case R.id.tv_servemerchant_info:
                startActivity(new Intent(getActivity(), AccountInfoActivity.class));
                break;
            case R.id.infoLayout:
                it = new Intent(getActivity(), AlarmCategoryListActivity.class);
                if (StringUtils.isEmpty(userType) || userType.equals("user")) {
                    it.putExtra("FILTER", "user");
                } else {
                    it.putExtra("FILTER", "dev");
                    if (deviceManager.getImei(0) != null)
                        it.putExtra("IMEI", deviceManager.getImei(0));
                }
                startActivity(it);
                break;
            case R.id.tv_info_center:
                it = new Intent(getActivity(), AlarmCategoryListActivity.class);
                if (StringUtils.isEmpty(userType) || userType.equals("user")) {
                    it.putExtra("FILTER", "user");
                } else {
                    it.putExtra("FILTER", "dev");
                    if (deviceManager.getImei(0) != null)
                        it.putExtra("IMEI", deviceManager.getImei(0));
                }
                startActivity(it);
                break;
            case R.id.helpandfeedback:
                startActivity(new Intent(getActivity(), HelpAndFeedbackActivity.class));
                break;
            case R.id.helpdocTv:
                startActivity(new Intent(getActivity(), HelpActivity.class));
                break;
            case R.id.tv_slidemenu_vote:
                //统计好评
                MobclickAgent.onEvent(getActivity(), "ev_function",
                        Collections.singletonMap("ev_function", "好评"));
                // A device with nothing to handle the market intent throws here; the exception is
                // caught and a toast is shown instead.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id="
                            + getActivity().getPackageName()));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), R.string.error_no_market,
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.tv_slidemenu_instructions:
                startActivity(new Intent(getActivity(), InstructionsActivity.class));
                break;
            case R.id.tv_about:
                startActivity(new Intent(this.getActivity(), AboutActivity.class));
                break;
            case R.id.tv_help:
                startActivity(new Intent(this.getActivity(), AboutActivity.class));
                break;
            // Logoff is confirmed first. On OK it marks a manual logout (not for the special
            // account), tells the server, stops the background services and the performance
            // reporter, and finishes every activity. It then tells the widget if one exists and
            // ends the process 500 ms later through the handler.
            case R.id.tv_logoff:
                new AlertDialog.Builder(getActivity())
                        .setInverseBackgroundForced(true)
                        .setMessage(R.string.logoff_notice)
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //统计退出系统
                                        HashMap<String, String> map1 = new HashMap<String, String>();
                                        map1.put("ev_function", "退出系统");
                                        MobclickAgent.onEvent(getActivity(), "ev_function", map1);
                                        if (!AllOnlineApp.sAccount.equals("体验用户")) {
                                            //标记手动登出
                                            PrefsUtil.putBoolean("manual_logout", true);
                                        }
                                        MonitorParentFragment.this.deviceService.logout(hashCode(), AllOnlineApp.sToken.access_token, AllOnlineApp.sAccount);
                                        getActivity().stopService(new Intent(getActivity(), CarOnlineAppService.class));
                                        getActivity().stopService(new Intent(getActivity(), OfflineMapService.class));
                                        getActivity().stopService(new Intent(getActivity(), OfflineAMapService.class));
                                        getActivity().stopService(new Intent(getActivity(), LocationService.class));
                                        getActivity().stopService(new Intent(getActivity(), CheckVersionService.class));
                                        PerformanceReporter.getInstance(getActivity()).stop();
                                        ActivityStateManager.finishAll();
                                        //通知桌面小部件已登出
                                        if (AppState.isWidgetAdded(getActivity(), WidgetProvider.class)) {
                                            Intent intentWidget = new Intent(getActivity(), WidgetUpdateStateService.class);
                                            intentWidget.putExtra("isLogout", "1");
                                            getActivity().startService(
                                                    intentWidget);
                                        }

                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                System.exit(0);
                                            }
                                        }, 500);
                                    }
                                })
                        .setNegativeButton(R.string.cancel, null)
                        .create()
                        .show();
                break;
            default:
                break;
        }
    }

    /**
     * The special account gets a centred no-permission toast. Other accounts share with the
     * selected device's IMEI, or an empty string when none is selected.
     */
    private void shareLocation() {
        if ("体验用户".equals(AllOnlineApp.sAccount)) {
            Toast toast = Toast
                    .makeText(getActivity(), R.string.has_no_authority, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            String shareWho = getString(R.string.share_weibo_flag);
            //分享的标题
            String title = getString(R.string.monitor_share1);
            //分享人想要对好友说的话
            StringBuffer description = new StringBuffer(getString(R.string.share_hint));
            String imei = "";
            // In beyond-limit mode the IMEI comes from selectedDevice; otherwise it comes from
            // selectedIndex, unless that index is -1.
            if (AllOnlineApp.isBeyondLimit) {
                if (selectedDevice != null) {
                    imei = selectedDevice.imei;
                }
            } else if (selectedIndex != -1) {
                imei = deviceManager.getImei(
                        selectedIndex);
            }
            UmengShareUtils.share(getActivity(), title, description, null, null, null, shareWho, userType, imei);
        }
    }

    /**
     * Page ids: 0 detail, 1 history trace, 2 route playback, 3 settings, 4 commands. In
     * beyond-limit mode the page opens only for a chosen device.
     */
    private void openDevicePage(int id) {
        if (AllOnlineApp.isBeyondLimit) {
            if (selectedDevice != null && beyondLimitSelected) {
                openDeviceActivity(id, selectedDevice);
            }
        } else {
            // The device is looked up by selectedIndex and stored as selectedDevice, so later
            // state merges apply to it.
            String imei = this.deviceManager.getImei(
                    selectedIndex);
            if (!TextUtils.isEmpty(imei)) {
                Device tmp = this.deviceManager.getDevice(imei);
                if (tmp != null) {
                    selectedDevice = tmp;
                    openDeviceActivity(id, tmp);
                }
            }
        }
    }

    private void openDeviceActivity(int id, Device device) {
        // A null device or state is replaced with a blank Device holding an empty DeviceState, so
        // every page receives a non-null state.
        if (device == null || device.state == null) {
            device = new Device();
            device.state = new DeviceState();
        }
        switch (id) {
            case 0://车辆详情
                Intent it = new Intent(getActivity(), DeviceInfoSingleActivity.class);
                it.putExtra(EXTRA_DEVICE_DATA, device);
                startActivity(it);
                break;
            case 1://历史轨迹
                appcfg.openHistoryTrace(getActivity(), device);
                break;
            case 2://轨迹回放
                appcfg.openRoutePlayback(getActivity(), device);
                break;
            case 3://车辆设置
                it = new Intent(getActivity(), DeviceSettingActivity.class);
                it.putExtra(EXTRA_DEVICE_DATA, device);
                startActivity(it);
                break;
            case 4://车辆指令
                it = new Intent(getActivity(), CommandListWebActivity.class);
                it.putExtra(EXTRA_DEVICE_DATA, device);
                // Only states 0 and 1 count as online; for example, state 2 sends EXTRA_OFF_LINE
                // true.
                if (device != null && device.state != null && (device.state.getState() == 0 || device.state.getState() == 1))
                    it.putExtra(EXTRA_OFF_LINE, false);
                else
                    it.putExtra(EXTRA_OFF_LINE, true);
                startActivity(it);
                break;
            default:
                break;
        }
    }

    /**
     * The dialog is created on first use and shown only if it is not already visible, so repeated
     * taps do not stack dialogs.
     */
    private synchronized void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getContext());
        }
        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    /**
     * Called from callback for every 1073 reply, whatever its status, so the spinner from
     * requestCommandAuth is always dismissed.
     */
    private synchronized void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * The spinner stays up until the 1073 reply arrives; callback matches it with authRequestId.
     */
    private void requestCommandAuth() {
        showProgress();
        authRequestId = this.deviceService.requestAuthPages(this.hashCode(),
                AllOnlineApp.sToken.access_token);
    }

    /**
     * Requests a circular fence around the selected device's last position, using the radius from
     * preferences.
     */
    private void addGeoFence() {
        String imei = deviceManager.getImei(selectedIndex);
        Device tmp = null;
        if (!TextUtils.isEmpty(imei)) {
            tmp = deviceManager.getDevice(imei);
        }
        if (tmp != null && tmp.state != null) {
            // The dialog times out after 30000 ms. Cancel and timeout both reset fenceRequestId to
            // -1, so a later 1009 reply no longer triggers the success toast.
            loadingDialog = LoadingDialog.show(this
                            .getActivity(), "",
                    getString(R.string.loading_set_fence), true, 30000,
                    new LoadingDialog.LoadingDialogListener() {

                        @Override
                        public void onCancel(
                                DialogInterface dialog) {
                            fenceRequestId = -1;
                        }

                        @Override
                        public void onTimeout(DialogInterface dialog) {
                            fenceRequestId = -1;
                            Toast.makeText(getActivity(),
                                    R.string.request_fail, Toast.LENGTH_SHORT).show();
                        }

                    });
            // Built as lat,lng,radius; for example, state 30.5, 114.3 and radius 200 give
            // "30.5,114.3,200".
            String fenceInfo = tmp.state.lat + ","
                    + tmp.state.lng + "," + fenceRadius;
            fenceRequestId = this.deviceService.updateFence(this.hashCode(), AllOnlineApp.sToken.access_token,
                    1, fenceInfo, 1, AllOnlineApp.sAccount, AppSettings.mapType, tmp.imei);
        }
    }

    /**
     * Starts polling, then asks the user to turn on notifications if they are off and the user has
     * not chosen to ignore the prompt.
     */
    public void checkAlarmNotify() {
        startRefreshLoop();
        if (!isAlarmNotifyIgnored()) {
            notifyEnabled = StringUtils
                    .isNotificationEnabled(context);
            if (!notifyEnabled) {
                showAlarmDialog(context);
            }
        }
    }

    /**
     * check ignored pressed state of alarm notify dialog.
     *
     * @return true if the user chose to ignore the dialog
     */
    private boolean isAlarmNotifyIgnored() {
        // The preferences are kept in alarmPrefs so the dialog's cancel button can write the
        // ignore flag into them.
        this.alarmPrefs = this.getActivity().getSharedPreferences("alarm_notify",
                Context.MODE_PRIVATE);
        if (alarmPrefs != null) {
            return alarmPrefs.getBoolean("alarm_notify_ingored", false);
        }
        return false;
    }

    private void showAlarmDialog(final Context context) {
        try {
            // The dialog is shown before its window content is replaced, because the custom layout
            // is set on the window after show(). It cannot be dismissed by an outside tap or the
            // back key.
            final Dialog dialog = new AlertDialog.Builder(
                    context).create();
            dialog.show();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);// 点不了其他地方，按返回键也无法去掉了。
            Window window = dialog.getWindow();
            window.setContentView(R.layout.dialog_common);
            window.findViewById(R.id.dialog_log);
            // Confirm opens the system notification settings when notifications were found
            // disabled, then closes the dialog.
            window.findViewById(R.id.dialog_sure).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!notifyEnabled) {
                        StringUtils.openNotificationSettings(context);
                    }
                    dialog.dismiss();
                }
            });

            // Cancel stores the ignore flag for good, so isAlarmNotifyIgnored returns true from
            // then on and the dialog never shows again.
            window.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (alarmPrefs != null) {
                        SharedPreferences.Editor editor = alarmPrefs.edit();
                        editor.putBoolean("alarm_notify_ingored", true);
                        editor.commit();
                    }
                    dialog.dismiss();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void callback(int code, Result result) {
        // Every reply to this fragment comes through here. Most branches require the request id
        // stored for that call; address replies instead match an entry in pendingAddressDevices.
        if (result.apiCode == 1073) {
            hideProgress();
        }
        // Status -10 is treated as a network failure: any loading dialog is closed and a toast
        // appears, but only while the fragment is still attached.
        if (result.statusCode == -10) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            if (getActivity() != null)
                Toast.makeText(getActivity(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
        } else if (result.statusCode == 1) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            // The full state list replaces the cached states, is saved, and is rebound to the
            // manager's devices before the nav buttons and list are redrawn. A null list changes
            // nothing.
            if (result.apiCode == 1005
                    && deviceListRequestId == code) {
                ArrayList<DeviceState> tmpStates = (ArrayList<DeviceState>) result.mResult;
                if (tmpStates != null) {
                    deviceStates = tmpStates;
                    deviceManager.updateStates(deviceManager.getCurrentAccount().id, deviceStates);
                    deviceManager.saveStates(deviceStates);
                    deviceManager.setDeviceData(deviceManager.getDevices(), deviceStates);
                    updateNavButtons();
                    refreshDeviceList();
                }
            } else if (result.apiCode == 1073
                    && code == authRequestId) {//请求命令的权限返回
                AuthPages data = (AuthPages) result.mResult;
                boolean hasAuth = false;
                if (data != null) {
                    // Without data, or without command permission, hasAuth stays false and a
                    // no-permission toast is shown instead.
                    if (data.hasSendCommandAuth()) {
                        hasAuth = true;
                    }
                }
                if (hasAuth) {
                    openDevicePage(4);//车辆指令
                } else {
                    Toast.makeText(getActivity(), R.string.you_hava_no_right,
                            Toast.LENGTH_SHORT).show();
                }
            } else if (result.apiCode == 1819
                    && stateRequestId == code) {
                // The single state is merged into selectedDevice. If the device is followed it is
                // redrawn; otherwise the map moves to it unless both coordinates are exactly 0.
                DeviceState state = (DeviceState) result.mResult;
                if (state != null) {
                    mergeDeviceState(state);
                    refreshDeviceList();
                    if (followDevice) {
                        showDevice(selectedDevice, true);
                    } else {
                        if (state.lat == 0 && state.lng == 0) {
                        } else {
                            moveMapTo(state.lat, state.lng,
                                    mapZoom);
                        }
                    }
                }
            } else if (nearbyRequestId == code
                    && result.apiCode == 1034) {
                // The device list arrives in mResultTry and the states in mResult; both are saved
                // and become this fragment's working data.
                ArrayList<Device> devices = (ArrayList<Device>) result.mResultTry;
                ArrayList<DeviceState> deviceStates = (ArrayList<DeviceState>) result.mResult;
                saveDeviceData(subAccounts, devices, deviceStates);
                this.devices = devices;
                this.deviceStates = deviceStates;
                deviceManager.setDeviceData(this.devices, this.deviceStates);
                updateNavButtons();
                refreshDeviceList();
                // Only the first nearby reply moves the map to the selected or first device; later
                // replies just refresh.
                if (firstLoad) {
                    firstLoad = false;
                    focusSelectedDevice();
                }
            } else if (result.apiCode == 1006) {
                String address = result.mResult.toString();
                Device device = pendingAddressDevices.get(code);
                if (device != null) {
                    // In beyond-limit mode the address is written into selectedDevice only while
                    // it is followed and chosen. Otherwise it goes into the device that made the
                    // request. Both paths update oldLat and oldLng so updateCarInfo will not ask
                    // again for the same position.
                    if (AllOnlineApp.isBeyondLimit) {
                        if (followDevice && beyondLimitSelected) {
                            selectedDevice.state.address = address;
                            selectedDevice.state.oldLat = selectedDevice.state.lat;
                            selectedDevice.state.oldLng = selectedDevice.state.lng;
                            // show address right away.
                            setAddressText(selectedDevice.state.address);
                        }
                    } else {
                        if (device.state != null && device.state.imei != null) {
                            device.state.address = address;
                            device.state.oldLat = device.state.lat;
                            device.state.oldLng = device.state.lng;

                            // selectedIndex is clamped to 0 when it is out of range. For example,
                            // -1 with 4 devices becomes 0, so getImei receives a valid index.
                            if (selectedIndex < 0
                                    || selectedIndex >= deviceManager.getDeviceCount()) {
                                selectedIndex = 0;
                            }
                            String currentImei = deviceManager
                                    .getImei(selectedIndex);
                            // show address right away.
                            if (followDevice && device.state.imei.equals(currentImei)) {
                                updateCarInfo(device);
                                setAddressText(address);
                            }
                        }
                    }
                    // Only non-empty addresses are cached and removed from pendingAddressDevices;
                    // an empty reply keeps the entry.
                    if (!TextUtils.isEmpty(address)) {
                        deviceManager.cacheAddress(device.state.lng,
                                device.state.lat, address);
                        pendingAddressDevices.remove(code);
                    }
                }
            } else if (code == fenceRequestId
                    && result.apiCode == 1009) {
                Toast.makeText(getActivity(), getString(R.string.add_fence_success), Toast.LENGTH_SHORT).show();
            }
        } else {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        }
    }

    @Override
    public void onLoadStart() {
    }

    @Override
    public void onLoadCancel() {

    }

    @Override
    public void onLoadError(int code) {

    }

    @Override
    public void onLoadSuccess() {
        // The device list is reloaded for the current account and paired with the manager's states
        // before redrawing and focusing.
        devices = deviceManager.getDevices(deviceManager.getCurrentAccount().id);
        deviceManager.setDeviceData(devices,
                deviceManager.getStates());
        refreshDeviceList();
        focusSelectedDevice();
    }

    /**
     * Sends the AppState bounds, the point as longitude then latitude, and 500.0. The reply is
     * matched by nearbyRequestId with apiCode 1034.
     */
    protected void requestNearbyPois(double lat, double lng) {
        nearbyRequestId = this.deviceService.getNearbyDevices(this.hashCode(), AppState.maxLongitude,
                AppState.maxLatitude, AppState.minLongitude, AppState.minLatitude,
                lng, lat, 500.0, AllOnlineApp.sToken.access_token);
    }

    /**
     * update left/right navigation buttons.
     */
    protected void updateNavButtons() {
        // With zero or one device both arrows are made invisible; they become visible again once
        // there are two or more.
        if (deviceManager.getDeviceCount() <= 1) {
            navLeftBtn.setVisibility(View.INVISIBLE);
            navRightBtn.setVisibility(View.INVISIBLE);
            singleDevice = true;
        } else {
            navLeftBtn.setVisibility(View.VISIBLE);
            navRightBtn.setVisibility(View.VISIBLE);
            singleDevice = false;
        }
    }

    /**
     * The new state object replaces the old one, but the address and the old coordinates are
     * carried over. That way updateCarInfo can still detect a move by comparing old and new
     * positions, and the last address stays shown meanwhile.
     */
    private void mergeDeviceState(DeviceState tmp) {
        if (tmp != null && selectedDevice != null) {
            double oldLat = 0;
            double oldLng = 0;
            String address = "";
            if (selectedDevice.state != null) {
                address = selectedDevice.state.address;
                oldLat = selectedDevice.state.oldLat;
                oldLng = selectedDevice.state.oldLng;
            }
            selectedDevice.state = tmp;
            selectedDevice.state.address = address;
            selectedDevice.state.oldLat = oldLat;
            selectedDevice.state.oldLng = oldLng;
            // The same state is also set on AllOnlineApp.clickDevice, which focusDevice uses as
            // the selected device in beyond-limit mode.
            AllOnlineApp.clickDevice.state = selectedDevice.state;
        }
    }

    private void showLoadingDialog() {
        // Cancel or timeout (30000 ms) resets both state request ids, so replies that arrive late
        // are ignored.
        loadingDialog = LoadingDialog.show(getActivity(), "",
                getString(R.string.loading), true, 30000,
                new LoadingDialog.LoadingDialogListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        deviceListRequestId = -1;
                        stateRequestId = -1;
                    }

                    @Override
                    public void onTimeout(DialogInterface dialog) {
                        deviceListRequestId = -1;
                        stateRequestId = -1;
                        Toast.makeText(getActivity(),
                                getString(R.string.request_fail), Toast.LENGTH_SHORT).show();
                    }

                });
        startRefreshLoop();
    }

    @Override
    public void onDestroy() {
        // The callback is removed first so no reply arrives after teardown; the receiver, the loop
        // and every queued handler message and runnable are then cleared.
        if (deviceService != null) {
            deviceService.removeCallback(this);
        }
        if (screenReceiver != null && getActivity() != null)
            getActivity().unregisterReceiver(screenReceiver);
        stopRefreshLoop();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    /**
     * The only message the refresh handler acts on.
     */
    protected static final int MSG_REFRESH = 2;

    /**
     * start device state refresh loop.
     */
    private void startRefreshLoop() {
        // Removing before sending keeps a single chain of messages. Calling this twice does not
        // double the polling rate, and the first refresh runs immediately.
        if (handler != null) {
            handler.removeMessages(MSG_REFRESH);
            handler.sendEmptyMessage(MSG_REFRESH);
        }
    }

    private void stopRefreshLoop() {
        if (handler != null) {
            handler.removeMessages(MSG_REFRESH);
        }
    }

    /**
     * auto-focus on the clicked device, or on the first device if none was clicked.
     *
     * @return false if no device could be focused, otherwise true.
     */
    protected boolean focusSelectedDevice() {
        // Returns false when there is nothing to focus: an empty device list, or a matched device
        // without state. Unknown IMEIs centre at 0,0 and still return true when devices exist.
        if (TextUtils.isEmpty(clickedImei)) {
            focusFirstDevice();
            if (selectedIndex == -1) {
                return false;
            }
        } else {
            if (!AllOnlineApp.isBeyondLimit) {
                int count = deviceManager.getDeviceCount();
                // A match sets selectedIndex and zoom 18 before drawing. For example, a clicked
                // IMEI found at position 2 gives selectedIndex 2.
                for (int i = 0; i < count; i++) {
                    String imei = deviceManager
                            .getImei(i);
                    if (imei != null && imei.equals(clickedImei)) {
                        selectedIndex = i;
                        mapZoom = 18;
                        Device tmp = deviceManager.getDevice(imei);
                        showDevice(tmp, true);
                        if (tmp != null && tmp.state != null) {
                            return true;
                        }
                        return false;
                    }
                }
                mapZoom = 18;
                moveMapTo(0, 0, mapZoom);
                if (deviceManager.getDeviceCount() == 0)
                    return false;
                return true;
            } else {
                // In beyond-limit mode a chosen device is shown; without one the map goes to 0,0
                // and the method returns true.
                if (beyondLimitSelected && selectedDevice != null) {
                    mapZoom = 18;
                    showDevice(selectedDevice, true);
                    return true;
                }
                mapZoom = 18;
                moveMapTo(0, 0, mapZoom);
            }
        }
        return true;
    }

    /**
     * One device is centred at zoom 18; several are all highlighted; none leaves selectedIndex at
     * -1 and the world view at zoom 9. Any exception is caught and printed.
     */
    protected void focusFirstDevice() {
        try {
            if (AllOnlineApp.isBeyondLimit) {
                if (beyondLimitSelected && selectedDevice != null) {
                    mapZoom = 18;
                    showDevice(selectedDevice, true);
                } else {
                    mapZoom = 9;
                    moveMapTo(0, 0, mapZoom);
                }
            } else {
                if (deviceManager.getDeviceCount() > 0) {
                    selectedIndex = 0;
                    if (deviceManager.getDeviceCount() == 1) {
                        String imei = deviceManager
                                .getImei(selectedIndex);
                        mapZoom = 18;
                        Device tmp = this.deviceManager.getDevice(imei);
                        showDevice(tmp, true);
                    } else {
                        retryCount++;
                        highlightImeis(deviceManager.getImeis());
                    }
                } else {
                    selectedIndex = -1;
                    mapZoom = 9;
                    moveMapTo(0, 0, mapZoom);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Subclasses move their map camera; 0,0 together with zoom 9 or 18 is used here as the view
     * when no device is focused.
     */
    protected abstract void moveMapTo(double lat, double lng, float zoom);

    /**
     * Linear scan over DeviceManager's order. Returns -1 for an empty IMEI or when no device
     * matches.
     */
    protected int indexOfImei(String imei) {
        if (StringUtils.isEmpty(imei)) {
            return -1;
        }
        int count = deviceManager.getDeviceCount();
        for (int i = 0; i < count; i++) {
            if (imei.equals(deviceManager.getImei(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a separate marker label for each state. The name color follows the state; state 0
     * uses three speed bands: up to 80, above 80 up to 120, and above 120.
     */
    protected View buildMarkerView(DeviceState state) {
        View markerPopupView = LayoutInflater.from(getActivity()).inflate(
                R.layout.popup_layout_new_ui, null);
        TextView carNameTv = (TextView) markerPopupView
                .findViewById(R.id.car_name);
        Device device = DeviceManager.getInstance()
                .getDevice(state.imei);
        if (device != null && !TextUtils.isEmpty(device.name)) {
            carNameTv.setText(device.name);
        } else {
            // Devices with no name get the placeholder text and the same color that state 2 uses.
            carNameTv.setText(getString(R.string.car_name_empty));
            carNameTv.setTextColor(Color.parseColor("#adadad"));
        }
        switch (state.getState()) {
            case 0:
                if (state.speed <= 80) {
                    carNameTv.setTextColor(Color.parseColor("#5ac87e"));
                } else if (state.speed > 80 && state.speed <= 120) {
                    carNameTv.setTextColor(Color.parseColor("#eab000"));
                } else if (state.speed > 120) {
                    //超速用红色字体，title
                    carNameTv.setTextColor(Color.parseColor("#ff3e3e"));
                }
                break;
            case 1:
                carNameTv.setTextColor(Color.parseColor("#4e6bb9"));
                break;
            case 2:
                carNameTv.setTextColor(Color.parseColor("#adadad"));
                break;
            default:
                break;
        }

        return markerPopupView;
    }

    protected void setBusy(boolean isBusy) {
        busy = isBusy;
    }

    protected void updateCarInfo(final Device newDevice) {

        // The popup is re-inflated and the panel shown before the null check, so a device without
        // state still opens an empty panel.
        createPopupView();
        showCarInfo();
        if (newDevice == null || newDevice.state == null) {
            return;
        }
        if (TextUtils.isEmpty(newDevice.name)) {
            carNameTv.setText(getString(R.string.car_name_empty));
            popNameTv.setText(getString(R.string.car_name_empty));
        } else {
            carNameTv.setText(newDevice.name);
            popNameTv.setText(newDevice.name);
        }
        // voice_status 0 and 1 show the record button with two different backgrounds; -1 and any
        // other value make it invisible.
        switch (newDevice.state.voice_status) {
            case -1:
                recordView.setVisibility(View.INVISIBLE);
                break;
            case 0:
                recordView.setVisibility(View.VISIBLE);
                recordView.setBackgroundResource(R.drawable.btn_record);
                break;
            case 1:
                recordView.setVisibility(View.VISIBLE);
                recordView.setBackgroundResource(R.drawable.btn_recording);
                break;
            default:
                recordView.setVisibility(View.INVISIBLE);
                break;
        }
        // The tap handler captures this device, so a later update rebinds it to the newest device.
        recordView.setOnClickListener(v -> openAudioRoom(newDevice));
        if (TextUtils.isEmpty(newDevice.number)) {
            popNumberTv.setText("");
        } else {
            popNumberTv.setText(newDevice.number);
        }
        // The info row appears only if the ACC data is usable (acc not -1 and acc_seconds above
        // 0), or a location type or power value exists.
        if ((newDevice.state.acc != -1 && newDevice.state.acc_seconds > 0)
                || !StringUtils.isEmpty(newDevice.state.locationType)
                || !StringUtils.isEmpty(newDevice.state.power)) {
            // The GM08A type is handled separately: it keeps the row only when ACC or a location
            // type is present.
            if ((newDevice.state.acc != -1 && newDevice.state.acc_seconds > 0)
                    || !StringUtils.isEmpty(newDevice.state.locationType)
                    || StringUtils.isEmpty(newDevice.dev_type)
                    || !newDevice.dev_type.equals("GM08A")) {
                pldaLayout.setVisibility(View.VISIBLE);
                // Location and power are both hidden when neither value is present, or when the
                // location type is missing on a GM08A.
                if (StringUtils.isEmpty(newDevice.state.locationType)
                        && StringUtils.isEmpty(newDevice.state.power)) {
                    locationLayout.setVisibility(View.GONE);
                    powerLayout.setVisibility(View.GONE);
                } else if (StringUtils.isEmpty(newDevice.state.locationType)
                        && !StringUtils.isEmpty(newDevice.dev_type)
                        && newDevice.dev_type.equals("GM08A")) {
                    locationLayout.setVisibility(View.GONE);
                    powerLayout.setVisibility(View.GONE);
                } else {
                    if (StringUtils.isEmpty(newDevice.state.locationType)) {
                        locationLayout.setVisibility(View.GONE);
                    } else {
                        locationLayout.setVisibility(View.VISIBLE);
                        String locationTypeinfo = newDevice.state.locationType;
                        if (TextUtils.isEmpty(newDevice.state.locationType)) {
                            locationTypeinfo = "";
                        } else if (locationTypeinfo.compareToIgnoreCase("gps") == 0) {
                            locationTypeinfo = getString(R.string.location_gps_hint);
                        } else if (locationTypeinfo.compareToIgnoreCase("wifi") == 0) {
                            locationTypeinfo = getString(R.string.location_wifi_hint);
                        } else if (locationTypeinfo.compareToIgnoreCase("lbs") == 0) {
                            locationTypeinfo = getString(R.string.location_lbs_hint);
                        }
                        accStateLocationTv.setText(locationTypeinfo);
                    }
                    if (StringUtils.isEmpty(newDevice.state.power) || (!StringUtils.isEmpty(newDevice.dev_type) && newDevice.dev_type.equals("GM08A"))) {
                        powerLayout.setVisibility(View.GONE);
                    } else {
                        powerLayout.setVisibility(View.VISIBLE);
                        accStatePowerTv.setText(newDevice.state.power);
                        // The power string has its % sign removed and is divided by 100: "85%"
                        // gives 85, then 0.85.
                        float percent = (float) Integer.parseInt(newDevice.state.power.replace("%", "")) / 100;
                        batteryView.setPercent(percent);
                    }
                }

                // ACC shows only with usable data. acc 1 and acc 0 pick the on or off label, and
                // the duration in brackets appears only when the settings enable ACC time.
                if ((newDevice.state.acc != -1 && newDevice.state.acc_seconds > 0)) {
                    boolean timingEnabled;
                    timingEnabled = AppSettings.getInstance(getActivity())
                            .isShowAccTime();
                    accLayout.setVisibility(View.VISIBLE);
                    if (newDevice.state.acc == 1) {
                        accStateTv.setText(getString(R.string.acc_open));
                        if (timingEnabled) {
                            accSecondsTv
                                    .setText(String
                                            .format(
                                                    "(%1$s)",
                                                    TimeFormatUtil
                                                            .formatDuration(getActivity(),
                                                                    newDevice.state.acc_seconds, 2)));
                        } else {
                            accSecondsTv.setText("");
                        }
                    } else if (newDevice.state.acc == 0) {
                        accStateTv.setText(getString(R.string.acc_close));
                        if (timingEnabled) {
                            accSecondsTv.setText(String.format("(%1$s)",
                                    TimeFormatUtil.formatDuration(
                                            getActivity(), newDevice.state.acc_seconds, 2)));
                        } else {
                            accSecondsTv.setText("");
                        }
                    }
                } else {
                    accLayout.setVisibility(View.GONE);
                }
            } else {
                pldaLayout.setVisibility(View.GONE);
                powerLayout.setVisibility(View.GONE);
            }
        } else {
            pldaLayout.setVisibility(View.GONE);
            powerLayout.setVisibility(View.GONE);
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // heart_time is in seconds and is multiplied by 1000 for Date. The long literal avoids int
        // overflow, since 1700000000 × 1000 does not fit in an int.
        String now_string = sdf.format(new Date(newDevice.state.heart_time * 1000L));
        nowTimeTv.setText(now_string);

        // States: 0 moving, 1 stopped, 2 offline, 3 disabled, 4 expired. State 3 leaves the speed
        // text as it was.
        switch (newDevice.state.getState()) {
            case 0:
                popSpeedTv.setVisibility(View.VISIBLE);
                // A negative speed shows the unknown-speed text; the three speed bands pick both
                // the name color and the state background.
                if (newDevice.state.speed < 0) {
                    popSpeedTv.setText(R.string.speed_unknown);
                } else {
                    popSpeedTv.setText(newDevice.state.speed + "km/h");
                }
                popStateTv.setText(R.string.car_state_runing2);
                if (newDevice.state.speed <= 80) {
                    carNameTv.setTextColor(Color.parseColor("#5ac87e"));
                    popStateTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.monitor_car_running_green));
                } else if (newDevice.state.speed > 80 && newDevice.state.speed <= 120) {
                    carNameTv.setTextColor(Color.parseColor("#eab000"));
                    popStateTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.monitor_car_running_yellow));
                } else if (newDevice.state.speed > 120) {
                    //超速用红色字体，title
                    carNameTv.setTextColor(Color.parseColor("#ff3e3e"));
                    popStateTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.monitor_car_running_red));
                }
                break;
            case 1:
                carNameTv.setTextColor(Color.parseColor("#4e6bb9"));
                popSpeedTv.setVisibility(View.VISIBLE);
                popSpeedTv.setText(TimeFormatUtil.formatDuration(getActivity(),
                        newDevice.state.seconds, 2));
                popStateTv.setText(R.string.car_state_stop2);
                popStateTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.monitor_car_stop));
                break;
            case 2:
                carNameTv.setTextColor(Color.parseColor("#adadad"));
                popSpeedTv.setVisibility(View.VISIBLE);
                popSpeedTv.setText(TimeFormatUtil.formatDuration(getActivity(),
                        newDevice.state.seconds, 2));
                popStateTv.setText(R.string.car_state_offline2);
                popStateTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.monitor_car_offline));
                break;
            case 3:
                popStateTv.setText(R.string.car_state_disable2);
                popStateTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.monitor_car_offline));
                break;
            case 4:
                popSpeedTv.setVisibility(View.VISIBLE);
                popSpeedTv.setText(TimeFormatUtil.formatDuration(
                        getActivity(), newDevice.state.seconds, 1));
                popStateTv.setText(R.string.car_state_expire2);
                popStateTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.monitor_car_offline));
                break;
            default:
                break;
        }
        // Runs after the state switch, so the placeholder color for a nameless device overrides
        // any state color.
        if (TextUtils.isEmpty(newDevice.name)) {
            carNameTv.setTextColor(Color.parseColor("#adadad"));
            popNameTv.setTextColor(Color.parseColor("#adadad"));
        }
        // If changes.
        if (newDevice.state.oldLat != newDevice.state.lat
                || newDevice.state.oldLng != newDevice.state.lng) {

            if (AllOnlineApp.isBeyondLimit && selectedDevice != null) {
                selectedDevice.state.oldLat = newDevice.state.lat;
                selectedDevice.state.oldLng = newDevice.state.lng;
            }
            if (!AllOnlineApp.isBeyondLimit) {
                newDevice.state.oldLat = newDevice.state.lat;
                newDevice.state.oldLng = newDevice.state.lng;
            }
            updateAddress(newDevice);
        }
        // The placeholder text stays until an address comes from the cache or the address reply.
        if (TextUtils.isEmpty(newDevice.state.address)) {
            setAddressText(getString(R.string.reverse));
        } else {
            setAddressText(newDevice.state.address);
        }
    }

    /**
     * Uses the cached address for this lng/lat pair if there is one; otherwise it sends a request
     * and records it in pendingAddressDevices for callback.
     */
    protected void updateAddress(Device device) {
        String address = deviceManager.getCachedAddress(device.state.lng,
                device.state.lat);
        if (TextUtils.isEmpty(address)) {
            // request geo address.
            int newID = this.deviceService.getAddress(this.hashCode(), AllOnlineApp.sToken.access_token,
                    device.state.lng, device.state.lat, AllOnlineApp.sAccount, AppSettings.mapType);
            pendingAddressDevices.put(newID, device);
        } else {
            device.state.address = address;
            setAddressText(device.state.address);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK reply carrying data is acted on; the chosen device is focused without
        // resetting the index.
        if (requestCode == REQUEST_CODE_CAR_LIST && resultCode == Activity.RESULT_OK && data != null) {
            focusDevice((Device) data.getSerializableExtra(EXTRA_DEVICE_DATA), false);
        }
    }

    /**
     * Reloads the current account's data, picks the zoom layout by device count, then shows the
     * given device. With a null device it falls back to the first device or the overview.
     */
    public void focusDevice(Device device, boolean resetIndex) {
        hideDeviceInfo();
        // Beyond-limit mode first clears any previous choice; the choice is set again below when a
        // device is given.
        if (AllOnlineApp.isBeyondLimit) {
            resetSelection();
            beyondLimitSelected = false;
            selectedDevice = null;
        }
        if (resetIndex) {
            selectedIndex = 0;
        }
        this.devices = this.deviceManager.getDevices(this.deviceManager.getCurrentAccount().id);
        this.deviceStates = this.deviceManager.getStates(this.deviceManager.getCurrentAccount().id);
        // Same rule as onCreateView: 1 device or more than 50 gives compact, any other count gives
        // expanded. Unlike onCreateView, the expanded layout is applied here.
        if (this.devices != null && (this.devices.size() == 1 || this.devices.size() > 50)) {
            layoutZoomCompact();
        } else {
            layoutZoomExpanded();
        }
        this.deviceManager.setDeviceData(this.devices,
                this.deviceStates);
        if (device != null) {
            if (AllOnlineApp.isBeyondLimit) {
                beyondLimitSelected = true;
                // In this mode the device shown is AllOnlineApp.clickDevice, not the argument; the
                // argument only has to be non-null.
                selectedDevice = AllOnlineApp.clickDevice;
                mapZoom = 18;
                showDeviceState(selectedDevice.state);
                showDevice(selectedDevice, true);
            } else {
                if (device.state != null) {
                    // A device not in the list still has its state drawn and uses index 0; a
                    // device whose state is null is not shown at all.
                    int index = indexOfImei(device.imei);
                    if (index < 0) {
                        showDeviceState(device.state);
                        index = 0;
                    }
                    selectedIndex = index;
                    mapZoom = 18;
                    showDevice(device, true);
                }
            }
        } else {
            beyondLimitSelected = false;
            selectedDevice = null;
            if (resetIndex) {
                focusFirstDevice();
            } else {
                mapZoom = 9;
                moveMapTo(0, 0, mapZoom);
            }
        }
    }

    /**
     * Subclasses draw a state that may not belong to any listed device.
     */
    protected abstract void showDeviceState(DeviceState mDeviceState);

    /**
     * Each of the nine fixed kind strings maps to its own icon; empty or unknown kinds get the
     * empty icon.
     */
    protected int poiIconRes(String kind) {
        if (!TextUtils.isEmpty(kind)) {
            if (kind.equals("停车场")) {
                return R.drawable.interestpoint_park;
            }
            if (kind.equals("加油站")) {
                return R.drawable.ic_gas;
            }
            if (kind.equals("维修厂")) {
                return R.drawable.ic_car_fix;
            }
            if (kind.equals("银行")) {
                return R.drawable.interestpoint_bank;
            }
            if (kind.equals("厕所")) {
                return R.drawable.interestpoint_toilet;
            }
            if (kind.equals("景点")) {
                return R.drawable.interestpoint_spot;
            }
            if (kind.equals("餐饮")) {
                return R.drawable.interestpoint_catering;
            }
            if (kind.equals("酒店")) {
                return R.drawable.interestpoint_hotel;
            }
            if (kind.equals("服务区")) {
                return R.drawable.interestpoint_service_area;
            }
        }
        return R.drawable.interestpoint_empty;
    }

    /**
     * Subclasses show the device on the map; every call here passes true for the overlay flag.
     */
    protected abstract void showDevice(Device device, boolean isOverlay);

    protected abstract void showClusters(ArrayList<ClusterDevice> clusters);

    protected abstract void setSignalMode(boolean enabled);

    protected abstract void setMapMode(int mode);

    protected abstract void clearOverlays();

    /**
     * Called when several devices are present, with every IMEI from the manager.
     */
    protected abstract void highlightImeis(ArrayList<String> imeis);

    /**
     * Called after each data change in callback, onStart and onLoadSuccess.
     */
    protected abstract void refreshDeviceList();

    protected abstract void refreshMarkers();

    /**
     * Thresholds are under 10, 50, 100 and 500. For example, 7 gives m0, 49 gives m1, 99 gives m2,
     * 499 gives m3 and 500 gives m4.
     */
    protected int clusterIconRes(int count) {
        return count < 10 ? R.drawable.m0 : count < 50 ? R.drawable.m1
                : count < 100 ? R.drawable.m2 : count < 500 ? R.drawable.m3
                : R.drawable.m4;
    }

    protected abstract void clearSelection();

    protected abstract void hideDeviceInfo();

    protected abstract void resetSelection();

    /**
     * Appends the share text to the address and makes that text a link. It starts on a new line
     * only when it would otherwise be split across lines.
     */
    private void setAddressText(String address) {
        String shareTxt = getString(R.string.monitor_share);
        int len = shareTxt.length();

        //第一行宽度
        Paint paint = popAddressTv.getPaint();
        // The usable width is the screen width minus twice padding_3x, minus the width of the
        // address label.
        float mFirstLineWidth = paint.measureText(getString(R.string.addr));
        //地址宽度
        float mAddressLineWidth = paint.measureText(address);
        //地址加分享文字的宽度
        float mAddresslastwith = paint.measureText(address + " " + shareTxt);
        //右边宽
        float mRightWidth = AllOnlineApp.screenWidth - getResources().getDimensionPixelOffset(R.dimen.padding_3x) * 2;
        float mMoreLastWidth = mRightWidth - mFirstLineWidth;

        float mLastLineWidth = mMoreLastWidth;
        // With width L = 300, an address of 250 and address plus share of 330 gives 330 ≥ 300 and
        // no exception applies, so the share text goes on a new line. An address of 320 with a
        // total of 400 fits on the second line (under 600), so a space is used.
        if (mAddresslastwith >= mLastLineWidth
                && (!(mAddressLineWidth > mLastLineWidth && mAddresslastwith < mLastLineWidth * 2))
                && (!(mAddressLineWidth > 2 * mLastLineWidth && mAddresslastwith < mLastLineWidth * 3))
                && (!(mAddressLineWidth > 3 * mLastLineWidth && mAddresslastwith < mLastLineWidth * 4))
                && (!(mAddressLineWidth > 4 * mLastLineWidth && mAddresslastwith < mLastLineWidth * 5))) {
            address += "\n" + shareTxt;
        } else {
            address += " " + shareTxt;
        }
        // The span covers the last len characters, which is the share text in both cases, because
        // it is always the end of the string.
        Spannable span = Spannable.Factory.getInstance().newSpannable(address);
        //选中位分享的那一块文字，并设置样式
        span.setSpan(new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                shareLocation();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getContext().getResources().getColor(
                        R.color.text_blue));
                ds.setUnderlineText(false);
                ds.clearShadowLayer();
            }
        }, address.length() - len, address.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        popAddressTv.setText(span);
        // LinkMovementMethod is needed for the clickable span to receive taps.
        popAddressTv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Base behaviour hides the device info and logs an analytics event; subclasses add the actual
     * positioning.
     */
    protected void locateSelf() {
        hideDeviceInfo();
        HashMap<String, String> map = new HashMap<>();
        map.put("ev_function", "查看本机位置");
        MobclickAgent.onEvent(getActivity(), "ev_function", map);
    }

    /**
     * Same as locateSelf but logged as the car-location event; subclasses do the map move.
     */
    protected void locateCar() {
        hideDeviceInfo();
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("ev_function", "查看车辆位置");
        MobclickAgent.onEvent(getActivity(), "ev_function", map);
    }

    /**
     * Holds the fragment weakly, so queued refresh messages do not keep it alive. Once it is gone,
     * messages are dropped.
     */
    private class RefreshHandler extends Handler {
        WeakReference<MonitorParentFragment> fragmentRef;

        public RefreshHandler(MonitorParentFragment fragment) {
            fragmentRef = new WeakReference<MonitorParentFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            MonitorParentFragment fragment = fragmentRef.get();
            if (fragment == null)
                return;
            // Each refresh schedules the next after the configured interval in seconds. For
            // example, 10 gives 10000 ms. The chain ends when stopRefreshLoop removes the queued
            // message.
            if (msg.what == MSG_REFRESH) {
                refreshCarState();
                fragment.handler.sendEmptyMessageDelayed(MSG_REFRESH,
                        appcfg.getRefreshInterval() * 1000);
            }
        }
    }

    public class ScreenOnOffReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Screen-off always stops polling; screen-on restarts it only while the fragment is
            // resumed.
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                stopRefreshLoop();
            } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                if (resumed)
                    startRefreshLoop();
            }
        }
    }
}
