/*
 * Shows one device's fields as list rows, built from one formatted string resource split at its
 * line breaks. Tapping a row whose ROW_TYPES entry is a field type opens the edit screen for that
 * field. Rows are rebuilt in onResume, so an edit shows up on return. If AllOnlineApp.allDevice
 * has the same imei, it replaces the local copy first. The lines of device_info_text must stay in
 * the same order as ROW_TYPES.
 */
package com.quavivio.app.all.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.R;
import com.quavivio.app.all.bean.Device;
import com.quavivio.app.newbusiness.ui.base.BaseActivityY;

import java.util.Arrays;

/**
 * The details of one device (extra "device_data"): its name, imei, plate, SIM, owner, type, group
 * and remark, a row each; a row of a field that can be edited opens DeviceInfoUpdateActivity for it.
 */
public class DeviceInfoSingleActivity extends BaseActivityY {
    /** The DeviceInfoUpdateActivity field of each row of device_info_text; -1: not edited. */
    private static final int[] ROW_TYPES = {DeviceInfoUpdateActivity.TYPE_NAME, -1, DeviceInfoUpdateActivity.TYPE_NUMBER,
            DeviceInfoUpdateActivity.TYPE_PHONE, DeviceInfoUpdateActivity.TYPE_OWNER, DeviceInfoUpdateActivity.TYPE_TEL, -1, -1,
            DeviceInfoUpdateActivity.TYPE_EXTRA};
    /**
     * Never null after onCreate, so onResume can read its fields without a check.
     */
    private Device device;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monitor_page);
        ((TextView) findViewById(R.id.page_title)).setText(R.string.device_info_title);
        findViewById(R.id.header_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        device = (Device) getIntent().getSerializableExtra(MonitorParentFragment.EXTRA_DEVICE_DATA);
        if (device == null) {
            // An empty device has all fields null, so every row shows a blank value.
            device = new Device();
        }
        ListView list = (ListView) findViewById(R.id.page_list);
        list.setVisibility(View.VISIBLE);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes ROW_TYPES directly. For example, position 0 opens name
                // editing and position 1 (the imei) does nothing.
                if (ROW_TYPES[position] >= 0) {
                    // The device passed on is the current copy, which may be the app-wide one
                    // picked up in onResume.
                    startActivity(new Intent(DeviceInfoSingleActivity.this, DeviceInfoUpdateActivity.class)
                            .putExtra(DeviceInfoUpdateActivity.DEVICE_KEY, device)
                            .putExtra(DeviceInfoUpdateActivity.TYPE_KEY, ROW_TYPES[position]));
                }
            }
        });
    }

    /** One row a line of the text; the saved device is shown when DeviceInfoUpdateActivity comes back. */
    @Override
    protected void onResume() {
        super.onResume();
        // TextUtils.equals accepts a null on either side, and a matching imei makes the app-wide
        // device the one shown and edited.
        if (AllOnlineApp.allDevice != null && TextUtils.equals(AllOnlineApp.allDevice.imei, device.imei)) {
            device = AllOnlineApp.allDevice;
        }
        Device d = device;
        // The remark row shows the field DeviceInfoUpdateActivity edits: remark for a "user" login (or none) of
        // usertype 2, 3, 4, 5, 9 or 10, the user's own deviceremark otherwise.
        boolean user = TextUtils.isEmpty(AllOnlineApp.loginType) || AllOnlineApp.loginType.equals("user");
        // A login type of "user" (or none) with usertype 3 shows remark. Any other login type, or
        // a usertype such as 1, shows deviceremark.
        String remark = user && Arrays.asList(2, 3, 4, 5, 9, 10).contains(AllOnlineApp.sToken.usertype)
                ? d.remark : d.deviceremark;
        // Each null field becomes an empty string through text(), so no row prints "null". Each
        // line of the formatted resource becomes one row.
        String[] rows = getString(R.string.device_info_text, text(d.name), text(d.imei), text(d.number),
                text(d.phone), text(d.owner), text(d.tel), text(d.dev_type), text(d.group_name), text(remark)).split("\n");
        ((ListView) findViewById(R.id.page_list)).setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, rows));
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }
}
