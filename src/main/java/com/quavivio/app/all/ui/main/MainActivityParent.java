/*
 * Base screen for the map view: the account's device states are polled on the main-thread handler,
 * and each answer replaces the device list and has the map subclass redraw. A request id per kind
 * of call (all states, one state, fence) matches each ActivityService answer to its request. Each
 * answer for all states or for the selected device schedules the next poll, so a refresh chain
 * runs from onResume until onPause. showDevice starts the selection: it sets selectedDevice, asks
 * for its fence and starts polling that device alone. The abstract methods are the map engine's
 * drawing, camera, clustering and locating.
 */
package com.quavivio.app.all.ui.main;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.DeviceManager;
import com.quavivio.app.all.R;
import com.quavivio.app.all.bean.Device;
import com.quavivio.app.all.bean.DeviceState;
import com.quavivio.app.all.markColection.baidu.ClusterDevice;
import com.quavivio.app.all.model.bean.DeviceInfo;
import com.quavivio.app.all.model.bean.Fence;
import com.quavivio.app.all.service.ActivityService;
import com.quavivio.app.all.util.ToastUtil;
import com.quavivio.app.framework.app.Result;
import com.quavivio.app.util.AppSettings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The main map screen of the newer version, whatever its map engine: the account's devices on the
 * map, refreshed every AppSettings refresh interval; a tapped device is selected, followed, shown in
 * the detail panel and with its circle fence; buttons for traffic, satellite and my location. The
 * engine's subclass draws.
 */
public abstract class MainActivityParent extends Activity implements ActivityService.RequestCallback {

    /** handler messages: refresh all devices, refresh the selected one, cluster again, follow (arg1). */
    private static final int MSG_REFRESH = 1, MSG_REFRESH_SELECTED = 3, MSG_CLUSTER = 8, MSG_FOLLOW = 11;
    /** markClickState: the camera follows the selected device (1002: it does not). */
    protected static final int FOLLOW = 1001;
    /**
     * Zoom used by showDevice only when it centres on a device that was not already selected; a
     * reselection keeps the zoom.
     */
    private static final float SELECT_ZOOM = 16;
    /**
     * Indexed by DeviceInfo.getState(): 0 running, 1 stop, 2 offline, 3 disabled, 4 expired.
     * updateDeviceInfo shows offline for any state outside 0 to 4.
     */
    private static final int[] STATE_NAMES = {R.string.car_state_runing, R.string.car_state_stop,
            R.string.car_state_offline, R.string.car_state_disable, R.string.car_state_expire};

    /** The members of one cluster by their IMEIs: an unchanged group finds its old marker. */
    public static class ClusterKey {
        /**
         * A set ignores order and duplicates, so two clusters with the same IMEIs in any order
         * give equal keys and equal hash codes.
         */
        private final HashSet<String> imeis = new HashSet<String>();

        public ClusterKey(ArrayList<DeviceInfo> devices) {
            for (DeviceInfo d : devices) {
                imeis.add(d.getImei());
            }
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ClusterKey && imeis.equals(((ClusterKey) o).imeis);
        }

        @Override
        public int hashCode() {
            return imeis.hashCode();
        }
    }

    /** Finds devices of deviceList. */
    protected class DeviceList {
        /**
         * Returns null when the IMEI is not in the current list, so a caller can tell a device
         * that has left the account.
         */
        public DeviceInfo getDevice(String imei) {
            int i = indexOf(imei);
            return i < 0 ? null : deviceList.get(i);
        }

        /**
         * A null info gives -1, the same as a device that is not found.
         */
        public int getPosition(DeviceInfo info) {
            return info == null ? -1 : indexOf(info.getImei());
        }

        private int indexOf(String imei) {
            // The field is read once. The scan then runs over a single list even if a callback
            // replaces deviceList meanwhile, and the returned index belongs to that list.
            ArrayList<DeviceInfo> list = deviceList;
            for (int i = 0; i < list.size(); i++) {
                // TextUtils.equals treats two null IMEIs as equal, so a device without an IMEI
                // matches a null query.
                if (TextUtils.equals(list.get(i).getImei(), imei)) {
                    return i;
                }
            }
            return -1;
        }
    }

    protected ViewGroup mapContainer;
    protected ImageView selectedIconView;
    /** The selected device's info marker (its name; a recharge button when it has expired). */
    protected View infoMarkerView;
    /** The map's info window: empty, the info marker carries the words. */
    protected View infoWindowView;
    private View detailPanel;

    /** Replaced, never changed, on each refresh: a clustering in the background reads it. */
    protected ArrayList<DeviceInfo> deviceList = new ArrayList<DeviceInfo>();
    protected final DeviceList deviceManager = new DeviceList();
    protected DeviceInfo selectedDevice;
    protected DeviceInfo lastSelectedDevice;
    /**
     * Index of selectedDevice in deviceList as set by showDevice, or -1 when the device is not in
     * the list.
     */
    protected int selectedPosition = -1;
    /** The selected device's circle fence, while it has one that is on. */
    protected Fence fenceSettings;
    protected float zoomLevel;
    protected long lastClusterTime;
    /** The clusters' grid size in pixels. */
    protected int clusterConfig;
    protected final ReadWriteLock clusterLock = new ReentrantReadWriteLock();
    /** Cleared once the subclass shows a clustering's result. */
    protected boolean clusterPending;
    protected int markClickState = FOLLOW;
    protected boolean touchDown;
    protected boolean unselectedRefreshed;
    protected boolean lastSelectedRefreshed;

    private boolean traffic;
    private boolean satellite;
    private boolean fitted;
    /**
     * Ids of the latest requests, -1 when none is awaited. An answer whose id differs, because it
     * is older or came after onPause, is ignored.
     */
    private int statesRequestId = -1;
    private int stateRequestId = -1;
    private int fenceRequestId = -1;

    /**
     * Tied to the main looper, so the requests and the redraws it starts run on the UI thread.
     */
    protected final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_REFRESH) {
                // Sends the screen's hashCode as the caller's tag. The answer comes back through
                // callback, which schedules the next MSG_REFRESH.
                statesRequestId = ActivityService.getInstance(MainActivityParent.this).getDeviceStates(MainActivityParent.this.hashCode(),
                        AllOnlineApp.sAccount, AllOnlineApp.sTarget, AllOnlineApp.sToken.access_token, AppSettings.mapType);
            } else if (msg.what == MSG_REFRESH_SELECTED && selectedDevice != null) {
                refreshDevice(selectedDevice);
            } else if (msg.what == MSG_CLUSTER) {
                // Set before the redraw so the subclass knows a new clustering result is awaited.
                // The subclass clears it once that result is shown.
                clusterPending = true;
                refreshDeviceMarkers();
            } else if (msg.what == MSG_FOLLOW) {
                markClickState = msg.arg1;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_map);
        mapContainer = (ViewGroup) findViewById(R.id.main_map_container);
        detailPanel = findViewById(R.id.main_detail_panel);
        selectedIconView = (ImageView) findViewById(R.id.main_selected_icon);
        infoMarkerView = LayoutInflater.from(this).inflate(R.layout.main_info_marker, null);
        infoWindowView = new View(this);
        clusterConfig = getResources().getDimensionPixelSize(R.dimen.cluster_grid_size);
        // The field is flipped and its new value passed in one step, so the first tap turns
        // traffic on. The satellite button likewise sends 1 for satellite and 0 for normal.
        findViewById(R.id.main_traffic).setOnClickListener(v -> setTrafficLayer(traffic = !traffic));
        findViewById(R.id.main_satellite).setOnClickListener(v -> setMapStyle((satellite = !satellite) ? 1 : 0));
        findViewById(R.id.main_location).setOnClickListener(v -> moveToCurrentLocation());
        // Paired with removeCallback in onDestroy. Between the two calls every ActivityService
        // answer reaches callback, which filters by request id.
        ActivityService.getInstance(this).addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both polls start at once on every resume; later polls follow from the answers.
        handler.sendEmptyMessage(MSG_REFRESH);
        handler.sendEmptyMessage(MSG_REFRESH_SELECTED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeMessages(MSG_REFRESH);
        handler.removeMessages(MSG_REFRESH_SELECTED);
        // Resetting the ids makes answers that arrive while paused fall through callback. They
        // neither redraw nor schedule a new poll, so polling really stops until onResume.
        statesRequestId = -1;
        stateRequestId = -1;
        stopLocating();
    }

    @Override
    protected void onDestroy() {
        ActivityService.getInstance(this).removeCallback(this);
        // A null token removes every pending message, including MSG_CLUSTER and MSG_FOLLOW, so
        // nothing runs on a destroyed screen.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void callback(int requestId, Result result) {
        // The refresh interval is in seconds; a setting of 10 gives 10000 ms between polls.
        long interval = AppSettings.getInstance(this).getRefreshInterval() * 1000L;
        if (requestId == statesRequestId) {
            // The next poll is scheduled before the result is checked, so a failed answer is
            // retried after one interval instead of ending the chain.
            handler.sendEmptyMessageDelayed(MSG_REFRESH, interval);
            if (result.statusCode == 1 && result.mResult instanceof ArrayList) {
                ArrayList<DeviceInfo> list = new ArrayList<DeviceInfo>();
                for (Object state : (ArrayList<?>) result.mResult) {
                    list.add(toInfo((DeviceState) state));
                }
                deviceList = list;
                // The selection is refreshed only while the device is still in the new list.
                // Otherwise selectedDevice keeps its older data.
                if (selectedDevice != null && deviceManager.getDevice(selectedDevice.getImei()) != null) {
                    showSelected(deviceManager.getDevice(selectedDevice.getImei()));
                }
                refreshDeviceMarkers();
                // The camera fits all devices only on the first non-empty answer. The fitted flag
                // stays set for the life of the screen, so a later poll never moves the camera.
                if (!fitted && !list.isEmpty()) {
                    fitted = true;
                    fitDevices(list);
                }
            }
        } else if (requestId == stateRequestId) {
            if (selectedDevice != null) {
                // Removing first keeps exactly one pending selected-device poll even if showDevice
                // also scheduled one.
                handler.removeMessages(MSG_REFRESH_SELECTED);
                handler.sendEmptyMessageDelayed(MSG_REFRESH_SELECTED, interval);
            }
            if (result.statusCode == 1 && result.mResult instanceof DeviceState) {
                DeviceInfo info = toInfo((DeviceState) result.mResult);
                int i = deviceManager.getPosition(info);
                if (i >= 0) {
                    // Copy, change, then assign, so deviceList is never changed in place (see its
                    // field). A device not in the list leaves the list as it is.
                    ArrayList<DeviceInfo> list = new ArrayList<DeviceInfo>(deviceList);
                    list.set(i, info);
                    deviceList = list;
                }
                if (selectedDevice != null && TextUtils.equals(selectedDevice.getImei(), info.getImei())) {
                    showSelected(info);
                }
                // The marker is redrawn from the answer whether or not the device is the selected
                // one.
                showDeviceMarker(info);
            }
        } else if (requestId == fenceRequestId) {
            // A failed answer gives null, and nothing is drawn. Only a circle fence that is
            // switched on is kept, and only while a device is still selected.
            com.quavivio.app.all.bean.Fence fence = result.statusCode == 1
                    ? (com.quavivio.app.all.bean.Fence) result.mResult : null;
            if (fence != null && fence.shapeType == com.quavivio.app.all.bean.Fence.CIRCLE
                    && fence.validateFlag == com.quavivio.app.all.bean.Fence.SWITCH_ON && selectedDevice != null) {
                fenceSettings = new Fence(fence.lat, fence.lng, fence.radius);
                drawFence(fenceSettings, true);
            }
        }
    }

    private DeviceInfo toInfo(DeviceState state) {
        // A device unknown to DeviceManager shows its IMEI as its name and has no phone.
        Device device = DeviceManager.getInstance().getDevice(state.imei);
        return new DeviceInfo(device == null ? state.imei : device.name, device == null ? null : device.phone,
                state.imei, state.lat, state.lng, state.course, state.getState());
    }

    /** The selected device's newer data: the panel, and the camera while it follows the device. */
    private void showSelected(DeviceInfo info) {
        selectedDevice = info;
        // Updates only the state line; the panel's visibility and the name are left as they are.
        updateDeviceInfo(info, false, false, true);
        // A pan with zoom 0 happens only while following and once the device has left the screen,
        // so the user's zoom and small pans are kept.
        if (markClickState == FOLLOW && isSelectedOffScreen()) {
            moveCamera(info.getLat(), info.getLng(), 0);
        }
    }

    /** Still one of the account's devices. */
    protected boolean shouldRefreshDevice(DeviceInfo info) {
        return deviceManager.getPosition(info) >= 0;
    }

    /** Asks for the device's state; the answer redraws its marker. */
    protected void refreshDevice(DeviceInfo info) {
        // Replaces stateRequestId, so only the answer to the latest request is handled.
        stateRequestId = ActivityService.getInstance(this).requestSingleState(hashCode(), info.getImei(),
                AllOnlineApp.sAccount, AllOnlineApp.sToken.access_token, AppSettings.mapType);
    }

    protected void hideDetailPanel() {
        detailPanel.setVisibility(View.GONE);
        // The fence is forgotten as well as erased, so the subclass does not draw it again.
        fenceSettings = null;
        clearFence();
        clearSelectedMarkers();
    }

    /** This version has no setting that hides the markers off the screen: all stay drawn. */
    protected boolean isHideOffScreenEnabled() {
        return false;
    }

    /** The info marker's words for info; an expired device's marker offers its recharge. */
    protected void refreshTitle(DeviceInfo info) {
        ((TextView) infoMarkerView.findViewById(R.id.main_info_title)).setText(info.getName());
        infoMarkerView.findViewById(R.id.car_btn).setVisibility(
                info.getState() == DeviceState.STATE_EXPIRE ? View.VISIBLE : View.GONE);
    }

    protected void showToast(String text) {
        ToastUtil.show(this, text);
    }

    /** Draws the former selection as a plain marker and the new one with its info marker. */
    protected void refreshSelectedViews() {
        selectedIconView.setVisibility(View.VISIBLE);
        // The former selection is redrawn as a plain marker only when it differs from the current
        // one by equals.
        if (lastSelectedDevice != null && !lastSelectedDevice.equals(selectedDevice)) {
            showDeviceMarker(lastSelectedDevice);
        }
        if (selectedDevice != null) {
            showDeviceMarker(selectedDevice);
        }
    }

    /** The detail panel: shown (showPanel), the device's name (showName), its state and position (showState). */
    protected void updateDeviceInfo(DeviceInfo info, boolean showPanel, boolean showName, boolean showState) {
        if (showPanel) {
            detailPanel.setVisibility(View.VISIBLE);
        }
        if (showName) {
            ((TextView) findViewById(R.id.main_detail_name)).setText(info.getName());
        }
        if (showState) {
            int state = info.getState();
            ((TextView) findViewById(R.id.main_detail_state)).setText(getString(
                    state >= 0 && state < STATE_NAMES.length ? STATE_NAMES[state] : R.string.car_state_offline)
                    + "  " + info.getLat() + "," + info.getLng());
        }
    }

    /** Below 10 devices m0, below 50 m1, below 100 m2, below 500 m3, else m4. */
    protected int getClusterBackground(int count) {
        // Example: 75 devices fail the tests for below 10 and below 50, then pass the one for
        // below 100, giving m2.
        return count < 10 ? R.drawable.m0 : count < 50 ? R.drawable.m1
                : count < 100 ? R.drawable.m2 : count < 500 ? R.drawable.m3 : R.drawable.m4;
    }

    protected void showAllDeviceMarkers() {
        for (DeviceInfo info : deviceList) {
            showDeviceMarker(info);
        }
    }

    /**
     * Selects info and follows it: a newly selected device is zoomed to (when centre) and its
     * fence asked for; its state is refreshed every refresh interval while it stays selected.
     */
    protected void showDevice(DeviceInfo info, boolean centre) {
        // A device is new when nothing was selected or the IMEIs differ. Newer data for the same
        // device is not new.
        boolean other = selectedDevice == null || !TextUtils.equals(selectedDevice.getImei(), info.getImei());
        selectedDevice = info;
        selectedPosition = deviceManager.getPosition(info);
        // Any explicit selection starts following again, even after following was turned off.
        markClickState = FOLLOW;
        if (centre) {
            // Zoom 0 means pan only (see moveCamera), so reselecting the same device keeps the
            // user's zoom.
            moveCamera(info.getLat(), info.getLng(), other ? SELECT_ZOOM : 0);
        }
        if (other) {
            // The old device's fence is cleared before the new one is asked for, so it never shows
            // with the new device.
            fenceSettings = null;
            clearFence();
            fenceRequestId = ActivityService.getInstance(this).getFence(hashCode(), AllOnlineApp.sToken.access_token,
                    AllOnlineApp.sAccount, AppSettings.mapType, info.getImei(), null);
        }
        // Restarts the selected-device chain one interval from now and drops any poll still
        // pending for the former selection.
        handler.removeMessages(MSG_REFRESH_SELECTED);
        handler.sendEmptyMessageDelayed(MSG_REFRESH_SELECTED, AppSettings.getInstance(this).getRefreshInterval() * 1000L);
    }

    protected abstract void setupMap();

    protected abstract void setTrafficLayer(boolean show);

    protected abstract void refreshDeviceMarkers();

    protected abstract boolean isSelectedOffScreen();

    protected abstract void drawFence(Fence fence, boolean isFirst);

    protected abstract void clearFence();

    protected abstract void showDeviceMarker(DeviceInfo info);

    protected abstract void updateInfoMarker(DeviceInfo info);

    protected abstract void clearSelectedMarkers();

    /** zoom 0 or less: pan only. */
    protected abstract void moveCamera(double lat, double lng, float zoom);

    protected abstract void fitDevices(ArrayList<DeviceInfo> devices);

    /** 0 normal, else satellite. */
    protected abstract void setMapStyle(int style);

    protected abstract void clearMarkers();

    protected abstract void moveToCurrentLocation();

    protected abstract void startLocating();

    protected abstract void stopLocating();

    protected abstract void showClusters(ArrayList<ClusterDevice> clusters);
}
