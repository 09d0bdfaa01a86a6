package com.quavivio.app.all.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.Marker;
import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.AppDriver;
import com.quavivio.app.all.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import standin.map.MapSurface;
import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;

/** The monitor tab: the vehicles on the map of the engine the settings name. */
@RunWith(RobolectricTestRunner.class)
public class MonitorTest {
    private StandInServer server;
    static org.robolectric.android.controller.ActivityController<TabActionActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static MapSurface map(View v) {
        if (v instanceof MapSurface && v.isShown()) {
            return (MapSurface) v;
        }
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            MapSurface m = map(((android.view.ViewGroup) v).getChildAt(i));
            if (m != null) {
                return m;
            }
        }
        return null;
    }

    /** The device markers on the monitor's map (of any engine): imei -> lat, lng. */
    static Map<String, double[]> markers(TabActionActivity tab) {
        Map<String, double[]> out = new HashMap<>();
        MapSurface map = map(tab.getWindow().getDecorView());
        for (MapSurface.Item item : map == null ? new java.util.ArrayList<MapSurface.Item>() : map.items()) {
            Object o = item.owner;
            Object tag = o instanceof Marker ? ((Marker) o).getExtraInfo()
                    : o instanceof com.amap.api.maps.model.Marker ? ((com.amap.api.maps.model.Marker) o).getObject()
                    : o instanceof com.tencent.mapsdk.raster.model.Marker ? ((com.tencent.mapsdk.raster.model.Marker) o).getTag()
                    : o instanceof com.google.android.gms.maps.model.Marker ? ((com.google.android.gms.maps.model.Marker) o).getTitle() : null;
            String imei = tag instanceof Bundle && "overlay_marker".equals(((Bundle) tag).getString("type"))
                    ? ((Bundle) tag).getString("imei") : tag instanceof String ? (String) tag : null;
            if (imei != null && item.visible && item.icon != null) {
                out.put(imei, new double[]{item.lat(), item.lng()});
            }
        }
        return out;
    }

    /** Signs the account in with its devices loaded as the login leaves them (states come with the first poll). */
    static TabActionActivity monitor(StandInServer server, String account, int mapType, Intent intent, String... imeis)
            throws Exception {
        MapScreens.signIn(server, account, mapType);
        AllOnlineApp.sTarget = account;
        if (!"体验用户".equals(account)) {
            AppDriver.saveAccount(account, "123456");
        }
        java.util.ArrayList<com.quavivio.app.all.bean.Device> devices = new java.util.ArrayList<>();
        for (String imei : imeis) {
            com.quavivio.app.all.bean.Device d = MapScreens.device(server, imei);
            d.state = null;
            devices.add(d);
        }
        com.quavivio.app.all.DeviceManager.getInstance().setDevices("0", devices);
        controller = AppDriver.start(TabActionActivity.class, intent);
        return controller.get();
    }

    static String text(TabActionActivity tab, int id) {
        return ((TextView) tab.findViewById(id)).getText().toString();
    }

    @Test
    public void trialDevicesShowOnTheBaiduMap() throws Exception {
        TabActionActivity tab = monitor(server, "体验用户", 0, new Intent());
        Session.waitFor(() -> markers(tab).size() == 4);
        assertEquals(View.VISIBLE, tab.findViewById(R.id.login_enter_layout).getVisibility());
    }

    @Test
    public void accountDevicesShowStepAndMoveWithTheRefresh() throws Exception {
        com.quavivio.app.all.appWidget.MultiprocessSharedPreferences.getSharedPreferences(
                org.robolectric.RuntimeEnvironment.getApplication(), "multi_process_property_file", 0)
                .edit().putString("key_list_preference_refresh", "1").commit();
        TabActionActivity tab = monitor(server, "zhangsan", 0, new Intent(), "868120000000201", "868120000000202",
                "868120000000203");
        Session.waitFor(() -> markers(tab).size() == 3);
        assertEquals(View.GONE, tab.findViewById(R.id.login_enter_layout).getVisibility());
        double[] before = markers(tab).get("868120000000201");
        // the arrows step through the devices, the left one from the first to the last
        tab.findViewById(R.id.nav_left).performClick();
        Session.waitFor(() -> text(tab, R.id.pop_address).contains("分享") && !text(tab, R.id.pop_address).startsWith("正在"));
        assertEquals("张三的摩托", text(tab, R.id.pop_name));
        assertEquals("离线", text(tab, R.id.pop_state));
        tab.findViewById(R.id.nav_right).performClick();
        Session.waitFor(() -> text(tab, R.id.pop_name).equals("张三的轿车"));
        assertEquals("55km/h", text(tab, R.id.pop_speed));
        assertEquals("4", text(tab, R.id.pop_acc_state_power));
        // the running car moves on with each poll of the stand-in
        Session.waitFor(() -> markers(tab).get("868120000000201")[1] != before[1]);
    }

    @Test
    public void eachEngineChosenInTheSettingsShowsTheDevices() throws Exception {
        TabActionActivity tab = monitor(server, "zhangsan", 0, new Intent(), "868120000000201", "868120000000202",
                "868120000000203");
        Session.waitFor(() -> markers(tab).size() == 3);
        for (int button : new int[]{R.id.setting_map_amap, R.id.setting_map_tencent, R.id.setting_map_google}) {
            tab.findViewById(R.id.tv_setting).performClick();
            SettingActivity setting = AppDriver.start(SettingActivity.class,
                    org.robolectric.Shadows.shadowOf(tab).getNextStartedActivity()).get();
            ((android.widget.RadioButton) setting.findViewById(button)).setChecked(true);
            setting.finish();
            controller.pause().resume();
            Session.waitFor(() -> markers(tab).size() == 3);
        }
        assertEquals(GMonitorFragment.class, tab.getMonitor().getClass());
    }
}
