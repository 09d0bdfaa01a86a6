/*
 * First screen for setting a device's working mode. onCreate wires the two mode rows, copies the
 * cached Device for the imei into a DeviceInfo and requests the current DevMode from the server.
 * Clicking a row builds a TrackFragment or LoopFragment from that mode and device, then puts it
 * into dev_time_frame on the back stack. devMode is the state shared between the request callback
 * and the click handler, so no editor opens until the request has succeeded.
 */
package com.quavivio.app.all.ui.devTime;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.gson.Gson;
import com.quavivio.app.all.AppSession;
import com.quavivio.app.all.DeviceManager;
import com.quavivio.app.all.R;
import com.quavivio.app.all.bean.Device;
import com.quavivio.app.all.data.ActApiClient;
import com.quavivio.app.all.data.RxSchedulers;
import com.quavivio.app.all.model.bean.DevMode;
import com.quavivio.app.all.model.bean.DeviceInfo;
import com.quavivio.app.all.ui.base.BaseActivity;
import com.quavivio.app.all.widget.MyActionbar;

import rx.functions.Action1;

/**
 * Sets a device's working mode: loads the mode the device has, then lists the modes that can be
 * set; a mode opens its editor, whose submit closes this screen.
 */
public class DevTimeActivity extends BaseActivity implements View.OnClickListener {
    private DevMode devMode;
    private DeviceInfo deviceInfo;

    /** fromDisplay: opened from the mode's display, which loads the mode again once it is set. */
    public static void startActivity(Activity activity, String imei, boolean fromDisplay) {
        Intent intent = new Intent(activity, DevTimeActivity.class);
        intent.putExtra("imei", imei);
        intent.putExtra("from_display", fromDisplay);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dev_time);
        ((MyActionbar) findViewById(R.id.dev_time_title)).initActionbar(true, R.string.title_dev_time, 0, 0);
        findViewById(R.id.dev_time_track).setOnClickListener(this);
        findViewById(R.id.dev_time_loop).setOnClickListener(this);
        String imei = getIntent().getStringExtra("imei");
        Device device = DeviceManager.getInstance().getDevice(imei);
        // When no Device is found, deviceInfo stays null and the editors receive null.
        if (device != null) {
            Gson gson = new Gson();
            // The JSON round trip copies the fields that Device and DeviceInfo share by name;
            // fields only in DeviceInfo keep their defaults.
            deviceInfo = gson.fromJson(gson.toJson(device), DeviceInfo.class);
        }
        // On success the mode is stored in devMode; on failure only a toast is shown and devMode
        // stays null.
        subscribeRx(ActApiClient.getInstance().getDevMode(AppSession.getInstance().getToken(), imei,
                AppSession.getInstance().getAccount())
                .compose(RxSchedulers.applySchedulers())
                .compose(RxSchedulers.handleResult())
                .subscribe(new Action1<DevMode>() {
                    @Override
                    public void call(DevMode mode) {
                        devMode = mode;
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        showToast(getString(R.string.fail_get_data));
                    }
                }));
    }

    @Override
    public void onClick(View v) {
        // While the request is pending or after it has failed, a click only shows the toast.
        if (devMode == null) {
            showToast(getString(R.string.fail_get_data));
            return;
        }
        DevTimeFragment editor;
        // Any other view, which here means dev_time_loop, opens the loop editor.
        if (v.getId() == R.id.dev_time_track) {
            editor = TrackFragment.newInstance(devMode, deviceInfo);
        } else {
            editor = LoopFragment.newInstance(devMode);
            // LoopFragment.newInstance takes only the mode, so the device info is assigned to the
            // field directly.
            editor.deviceInfo = deviceInfo;
        }
        // replace plus addToBackStack lets the back key return to the list of modes.
        getSupportFragmentManager().beginTransaction().replace(R.id.dev_time_frame, editor).addToBackStack(null)
                .commit();
    }
}
