package com.quavivio.app.all.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quavivio.app.all.R;
import com.quavivio.app.all.bean.Device;
import com.quavivio.app.newbusiness.ui.base.BaseActivityY;

/**
 * The details of one device (extra "device_data"): its name, imei, plate, SIM, owner, type, group
 * and remark.
 */
public class DeviceInfoSingleActivity extends BaseActivityY {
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
        Device d = (Device) getIntent().getSerializableExtra(MonitorParentFragment.EXTRA_DEVICE_DATA);
        if (d == null) {
            d = new Device();
        }
        findViewById(R.id.page_scroll).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.page_text)).setText(getString(R.string.device_info_text, text(d.name),
                text(d.imei), text(d.number), text(d.phone), text(d.owner), text(d.tel), text(d.dev_type),
                text(d.group_name), text(d.remark)));
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }
}
