/*
 * Lists the devices held by DeviceManager as plain text rows, and hands the tapped one back to the
 * caller in the result intent before closing. Pressing back closes the screen without setting a
 * result, so the caller gets RESULT_CANCELED.
 */
package com.quavivio.app.all.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quavivio.app.all.DeviceManager;
import com.quavivio.app.all.R;
import com.quavivio.app.all.bean.Device;
import com.quavivio.app.newbusiness.ui.base.BaseActivityY;

import java.util.ArrayList;

/**
 * The list of the current account's devices, started for a result (the monitor's request 1365):
 * the device picked comes back as "device_data".
 */
public class CarListFragment extends BaseActivityY {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monitor_page);
        ((TextView) findViewById(R.id.page_title)).setText(R.string.car_list_title);
        findViewById(R.id.header_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The same list supplies the row labels and the click lookup, so a row's position is that
        // device's index.
        final ArrayList<Device> devices = DeviceManager.getInstance().getDevices();
        ArrayList<String> names = new ArrayList<String>();
        for (Device d : devices) {
            // A device with no name is listed by its imei.
            names.add(d.name == null || d.name.isEmpty() ? d.imei : d.name);
        }
        ListView list = (ListView) findViewById(R.id.page_list);
        list.setVisibility(View.VISIBLE);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The caller reads the chosen device from the result intent under
                // EXTRA_DEVICE_DATA.
                setResult(RESULT_OK, new Intent().putExtra(MonitorParentFragment.EXTRA_DEVICE_DATA, devices.get(position)));
                finish();
            }
        });
    }
}
