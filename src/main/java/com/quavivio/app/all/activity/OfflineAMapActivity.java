/*
 * Lists AMap offline maps through OfflineAMapService, which onCreate both starts and binds, and
 * lets the user download, pause or remove them. Once connected, the activity registers as the
 * service's listener, builds the province and city tree once, and fills the download list by
 * calling its own onTaskResult. After that, each service callback rebuilds the download list from
 * service.getCities(), so the downloads field and the shown rows keep the same order, which the
 * item handlers rely on when they look a city up by position. A radio group switches between the
 * city tree and the download list, and onDestroy clears the listener before unbinding.
 */
package com.quavivio.app.all.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SimpleExpandableListAdapter;
import android.widget.Toast;

import com.amap.api.maps.AMapException;
import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.amap.api.maps.offlinemap.OfflineMapProvince;
import com.amap.api.maps.offlinemap.OfflineMapStatus;
import com.quavivio.app.all.R;
import com.quavivio.app.all.service.OfflineAMapService;
import com.quavivio.app.framework.app.BaseService;
import com.quavivio.app.framework.app.Result;
import com.quavivio.app.newbusiness.ui.base.BaseActivityY;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The AMap offline maps, through the bound OfflineAMapService: the provinces and their cities (a tap
 * downloads a city), and the maps on the phone (a tap pauses a loading one or goes on with it, a long
 * tap removes it).
 */
public class OfflineAMapActivity extends BaseActivityY implements BaseService.ServiceCallback {
    /**
     * Set on connect and cleared on disconnect; every click and callback reaches the map manager
     * through it, and onTaskResult does nothing while it is null.
     */
    private OfflineAMapService service;
    private ExpandableListView cityList;
    private ListView downloadList;
    /**
     * Copy of service.getCities() at the last refresh; its indexes match the download list's row
     * positions, so a tap at position 2 acts on downloads.get(2).
     */
    private final List<OfflineMapCity> downloads = new ArrayList<OfflineMapCity>();

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((OfflineAMapService.LocalBinder) binder).getService();
            // Without an offline map manager the activity never registers as listener, and both
            // lists stay empty.
            if (service.offlineMapManager == null) {
                return;
            }
            // Registers before the first refresh so that later progress reports also reach
            // onTaskResult.
            service.setListener(OfflineAMapActivity.this);
            showProvinces();
            // Fills the download list at once instead of waiting for the service's first report;
            // onTaskResult ignores both arguments, so the id and null result only satisfy the
            // signature.
            onTaskResult(OfflineAMapService.MSG_REFRESH, null);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline);
        findViewById(R.id.cte_search).setVisibility(View.GONE);
        findViewById(R.id.left_button).setBackgroundResource(R.drawable.icon_back);
        findViewById(R.id.left_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        cityList = (ExpandableListView) findViewById(R.id.lvExp);
        downloadList = (ListView) findViewById(R.id.lv_update);
        ((RadioGroup) findViewById(R.id.rGroup_update)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The left button shows the downloaded maps and the right one the city tree;
                // checking the right button next makes the city tree the first view.
                boolean manage = checkedId == R.id.titlebar_rbtn_left;
                downloadList.setVisibility(manage ? View.VISIBLE : View.GONE);
                findViewById(R.id.rl_city_list).setVisibility(manage ? View.GONE : View.VISIBLE);
            }
        });
        ((RadioGroup) findViewById(R.id.rGroup_update)).check(R.id.titlebar_rbtn_right);
        downloadList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OfflineMapCity city = downloads.get(position);
                // A city that is loading or waiting pauses the service's download; any other state
                // is handed to download() again.
                if (city.getState() == OfflineMapStatus.LOADING || city.getState() == OfflineMapStatus.WAITING) {
                    service.pauseDownload();
                } else {
                    download(city);
                }
            }
        });
        downloadList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press, so no item click follows it.
                service.removeCity(downloads.get(position));
                return true;
            }
        });
        Intent intent = new Intent(this, OfflineAMapService.class);
        // Started as well as bound, so unbinding in onDestroy does not by itself stop the service.
        startService(intent);
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    private void showProvinces() {
        // Kept final so the child click handler maps (group, child) back to the same province and
        // city objects the adapter rows were built from.
        final List<OfflineMapProvince> provinces = service.getProvinces();
        List<Map<String, String>> groups = new ArrayList<Map<String, String>>();
        List<List<Map<String, String>>> children = new ArrayList<List<Map<String, String>>>();
        for (OfflineMapProvince p : provinces) {
            groups.add(row(p.getProvinceName()));
            List<Map<String, String>> cities = new ArrayList<Map<String, String>>();
            for (OfflineMapCity c : p.getCityList()) {
                cities.add(row(c.getCity()));
            }
            children.add(cities);
        }
        // Both levels bind the "name" key of each row map to text1 of the platform's stock list
        // layouts.
        cityList.setAdapter(new SimpleExpandableListAdapter(this, groups, android.R.layout.simple_expandable_list_item_1,
                new String[]{"name"}, new int[]{android.R.id.text1}, children, android.R.layout.simple_list_item_1,
                new String[]{"name"}, new int[]{android.R.id.text1}));
        cityList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int group, int child, long id) {
                download(provinces.get(group).getCityList().get(child));
                return true;
            }
        });
    }

    private static Map<String, String> row(String name) {
        Map<String, String> row = new HashMap<String, String>();
        row.put("name", name);
        return row;
    }

    private void download(OfflineMapCity city) {
        try {
            // A failed start is shown as a toast with the exception's message and is not retried.
            service.downloadCity(city);
        } catch (AMapException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Ignores both arguments: each call replaces downloads and the whole adapter, and each row is
     * the city name, two spaces, then the downloaded text for SUCCESS or offline_ratio filled with
     * getcompleteCode(), e.g. 45 for a city at that progress.
     */
    @Override
    public void onTaskResult(int taskId, Result result) {
        if (service == null) {
            return;
        }
        downloads.clear();
        downloads.addAll(service.getCities());
        List<String> rows = new ArrayList<String>();
        for (OfflineMapCity c : downloads) {
            rows.add(c.getCity() + "  " + (c.getState() == OfflineMapStatus.SUCCESS ? getString(R.string.offline_downloaded)
                    : getString(R.string.offline_ratio, c.getcompleteCode())));
        }
        downloadList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
    }

    @Override
    protected void onDestroy() {
        if (service != null) {
            // Clears the listener first so no service callback reaches this finishing activity
            // after it unbinds.
            service.clearListener();
        }
        unbindService(connection);
        super.onDestroy();
    }
}
