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

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The device markers on the monitor's map: imei -> "lat,lng". */
    static Map<String, double[]> markers(TabActionActivity tab) {
        MapSurface map = (MapSurface) ((android.view.ViewGroup) tab.findViewById(R.id.layoutMapView)).getChildAt(0);
        Map<String, double[]> out = new HashMap<>();
        for (MapSurface.Item item : map.items()) {
            if (item.owner instanceof Marker && item.visible) {
                Bundle info = ((Marker) item.owner).getExtraInfo();
                if (info != null && "overlay_marker".equals(info.getString("type"))) {
                    out.put(info.getString("imei"), new double[]{item.lat(), item.lng()});
                }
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
        return AppDriver.start(TabActionActivity.class, intent).get();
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
}
