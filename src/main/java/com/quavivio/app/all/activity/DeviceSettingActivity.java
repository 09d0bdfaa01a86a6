/*
 * Shows a device's name, number and phone, plus a one-line summary of its fence, which is fetched
 * from the server when the screen opens. Tapping the fence row opens the fence editor for the map
 * type stored in AppSettings, passing the device and the last loaded fence. When the editor
 * returns OK, its result is passed on to this screen's caller and the fence is fetched again.
 * Replies come through the ActivityService callback, matched by request id. The callback is
 * registered in onCreate and removed in onDestroy.
 */
package com.quavivio.app.all.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.R;
import com.quavivio.app.all.bean.Device;
import com.quavivio.app.all.bean.Fence;
import com.quavivio.app.all.service.ActivityService;
import com.quavivio.app.framework.app.Result;
import com.quavivio.app.newbusiness.ui.base.BaseActivityY;
import com.quavivio.app.util.AppSettings;

/**
 * A device's settings (extra "device_data"): its name, number and phone, and its fence, which
 * opens the fence screen of the chosen map engine (request 100). What that screen returns is
 * passed on to this screen's own caller.
 */
public class DeviceSettingActivity extends BaseActivityY implements View.OnClickListener, ActivityService.RequestCallback {
    private static final int REQUEST_FENCE = 100;
    private Device device;
    private Fence fence;
    private TextView fenceView;
    private ActivityService service;
    /**
     * -1 until the first request is sent; replies with any other id are ignored.
     */
    private int fenceRequestId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_setting);
        device = (Device) getIntent().getSerializableExtra("device_data");
        // Without a device the screen closes before service is set, which is why onDestroy checks
        // service for null.
        if (device == null) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.title_text)).setText(R.string.device_setting);
        findViewById(R.id.left_button).setVisibility(View.VISIBLE);
        findViewById(R.id.left_button).setOnClickListener(this);
        ((TextView) findViewById(R.id.device_name)).setText(TextUtils.isEmpty(device.name)
                ? getString(R.string.car_name_empty) : device.name);
        ((TextView) findViewById(R.id.device_number)).setText(device.number);
        ((TextView) findViewById(R.id.device_phone)).setText(device.phone);
        fenceView = (TextView) findViewById(R.id.device_fence_state);
        findViewById(R.id.device_fence_row).setOnClickListener(this);
        service = ActivityService.getInstance(this);
        service.addCallback(this);
        // requestFence writes to fenceView and calls service, so it runs after both are set.
        requestFence();
    }

    @Override
    protected void onDestroy() {
        if (service != null) {
            service.removeCallback(this);
        }
        super.onDestroy();
    }

    private void requestFence() {
        // A loading text that the callback replaces with the summary, an empty text, or "no
        // fence".
        fenceView.setText(R.string.sys_loading);
        fenceRequestId = service.getFence(hashCode(), AllOnlineApp.sToken.access_token, AllOnlineApp.sAccount,
                AppSettings.mapType, device.imei, new String[0]);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.left_button) {
            finish();
        } else if (v.getId() == R.id.device_fence_row) {
            // The array position is the map type. Types 1, 2 and 3 open AMap, T and G, and 0 or
            // any value outside 1 to 3 opens BFenceActivity. For example, type 5 opens
            // BFenceActivity.
            Class<?>[] screens = {BFenceActivity.class, AMapFenceActivity.class, TFenceActivity.class, GFenceActivity.class};
            int type = AppSettings.getInstance(this).getMapType();
            Intent intent = new Intent(this, screens[type >= 1 && type <= 3 ? type : 0]);
            intent.putExtra("IMEI", device);
            // This is null when the fence has not loaded yet or the device has none.
            intent.putExtra("FENCE", fence);
            startActivityForResult(intent, REQUEST_FENCE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_FENCE && resultCode == RESULT_OK) {
            // The editor's data goes to this screen's caller unchanged once this screen finishes,
            // and the summary is reloaded to show the new fence.
            setResult(RESULT_OK, data);
            requestFence();
        }
    }

    @Override
    public void callback(int requestId, Result result) {
        if (requestId != fenceRequestId) {
            return;
        }
        // Any status other than 1 clears the loading text and shows the server's message, or the
        // generic failure text when the message is empty.
        if (result.statusCode != 1) {
            fenceView.setText("");
            Toast.makeText(this, TextUtils.isEmpty(result.errorMessage) ? getString(R.string.request_fail)
                    : result.errorMessage, Toast.LENGTH_SHORT).show();
            return;
        }
        // A null result means the device has no fence. The loaded fence is also what the editor
        // receives next time.
        fence = (Fence) result.mResult;
        if (fence == null) {
            fenceView.setText(R.string.fence_none);
        } else {
            // A circle shows its radius. Otherwise the point count is the number of ';'-separated
            // entries in shapeParam, so three entries show 3.
            String shape = fence.shapeType == Fence.CIRCLE ? getString(R.string.fence_circle_of, fence.radius)
                    : getString(R.string.fence_polygon_of, fence.shapeParam.split(";").length);
            // The fence shows as on only when validateFlag is SWITCH_ON; any other value shows it
            // as off.
            fenceView.setText(shape + " · " + getString(fence.validateFlag == Fence.SWITCH_ON ? R.string.fence_on : R.string.fence_off));
        }
    }
}
