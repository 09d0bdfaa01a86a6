/*
 * Drives the monitor tab of TabActionActivity under Robolectric against a local StandInServer. It
 * checks the device markers on the map, the panel that steps through cars, the settings, commands,
 * logout, widget picks, detail edits, offline maps and clustering. Each test gets a fresh server
 * from setUp and signs in in one of two ways: monitor preloads the devices into DeviceManager with
 * their states cleared, while boot goes through BootActivity with a saved account. Tests then poll
 * with Session.waitFor until the asynchronous UI reaches the expected state. The map and markers
 * helpers find the shown MapSurface and read each marker's imei from whichever map SDK created it,
 * so the same assertions hold for every engine.
 */
package com.quavivio.app.all.activity;

import android.content.Intent;
import android.graphics.PointF;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.AppDriver;
import com.quavivio.app.all.AppState;
import com.quavivio.app.all.DeviceManager;
import com.quavivio.app.all.R;
import com.quavivio.app.all.appWidget.WidgetProvider;
import com.quavivio.app.all.bean.Device;
import com.quavivio.app.all.service.OfflineMapService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import standin.map.MapSurface;
import standin.server.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The monitor tab: the vehicles on the map of the engine the settings name. */
@RunWith(RobolectricTestRunner.class)
public class MonitorTest {
    /**
     * Replaced per test by setUp. refusedRequestsAndNoGpsAreTold stops it and starts a new one, so
     * tearDown always stops a running server.
     */
    private StandInServer server;
    /**
     * Static so the static helpers monitor and boot can set it and tearDown can end it. Tests also
     * call pause().resume() on it to make the tab reread changed settings.
     */
    static ActivityController<TabActionActivity> controller;

    @Before
    public void setUp() throws Exception {
        // A new server each test keeps tokens revoked, devices edited and the 200 clustered cars
        // from leaking into later tests.
        server = StandInServer.start(0);
    }

    @After
    public void tearDown() {
        // Null when a test failed before monitor or boot assigned it. The chained calls run the
        // remaining lifecycle in its required order.
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
        server.stop();
        // These are static fields, so they outlive the test in the same JVM. They are set back to
        // 0 so the next test's coordinate bounds start from nothing.
        AppState.maxLatitude = AppState.maxLongitude = AppState.minLatitude = AppState.minLongitude = 0;
        AppState.currentLocation = null;
        // Static flags and preferences are restored as well, so a value set in one test never
        // changes how the next sign-in behaves.
        AllOnlineApp.sHasUpdate = false;
        com.quavivio.app.framework.util.PrefsUtil.putBoolean("manual_logout", false);
    }

    /**
     * Searches the view tree depth first and returns the first MapSurface that isShown, or null.
     * Surfaces that are hidden are skipped, so after an engine switch the one in view is found.
     * The instanceof check in the loop condition makes leaf views end the loop at once.
     */
    static MapSurface map(View v) {
        if (v instanceof MapSurface && v.isShown()) {
            return (MapSurface) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            MapSurface m = map(((ViewGroup) v).getChildAt(i));
            if (m != null) {
                return m;
            }
        }
        return null;
    }

    /** The device markers on the monitor's map (of any engine): imei -> lat, lng. */
    static Map<String, double[]> markers(TabActionActivity tab) {
        // Counts only items that have both an imei and an icon. Name labels (Bundle without a
        // type) and clusters (type overlay_cluster) are never included. If two items carry the
        // same imei, the later one in items() wins the HashMap slot.
        Map<String, double[]> out = new HashMap<>();
        MapSurface map = map(tab.getWindow().getDecorView());
        // Before any map is shown this yields an empty result, so a waitFor on the size simply
        // keeps polling.
        for (MapSurface.Item item : map == null ? new ArrayList<MapSurface.Item>() : map.items()) {
            Object o = item.owner;
            // Each engine stores the imei differently. Baidu keeps it in an extra-info Bundle; the
            // AMap object, Tencent tag and Google title hold it as a String.
            Object tag = o instanceof Marker ? ((Marker) o).getExtraInfo()
                    : o instanceof com.amap.api.maps.model.Marker ? ((com.amap.api.maps.model.Marker) o).getObject()
                    : o instanceof com.tencent.mapsdk.raster.model.Marker ? ((com.tencent.mapsdk.raster.model.Marker) o).getTag()
                    : o instanceof com.google.android.gms.maps.model.Marker ? ((com.google.android.gms.maps.model.Marker) o).getTitle() : null;
            // A Bundle of any other type gives null here and is dropped. A String tag is taken as
            // the imei itself.
            String imei = tag instanceof Bundle && "overlay_marker".equals(((Bundle) tag).getString("type"))
                    ? ((Bundle) tag).getString("imei") : tag instanceof String ? (String) tag : null;
            // Hidden markers, or markers not yet given an icon, are left out. This makes size
            // checks wait until the markers are actually drawn.
            if (imei != null && item.visible && item.icon != null) {
                out.put(imei, new double[]{item.lat(), item.lng()});
            }
        }
        return out;
    }

    /** Signs the account in with its devices loaded as the login leaves them (states come with the first poll). */
    static TabActionActivity monitor(StandInServer server, String account, int mapType, Intent intent, String... imeis)
            throws Exception {
        // Signs in with the chosen map type and sets the target account. Only a real account has
        // its credentials saved; the trial account skips that step.
        MapScreens.signIn(server, account, mapType);
        AllOnlineApp.sTarget = account;
        if (!"体验用户".equals(account)) {
            AppDriver.saveAccount(account, "123456");
        }
        ArrayList<Device> devices = new ArrayList<>();
        for (String imei : imeis) {
            // Each device comes from the server's data for that imei. When no imeis are passed,
            // the list stays empty.
            Device d = MapScreens.device(server, imei);
            // With the state cleared, markers can only appear once the first poll answers. Every
            // waitFor on the marker count therefore goes through the polling path.
            d.state = null;
            devices.add(d);
        }
        DeviceManager.getInstance().setDevices("0", devices);
        // Any extras in the passed intent reach the tab at creation. An empty Intent starts it
        // plainly.
        controller = AppDriver.start(TabActionActivity.class, intent);
        return controller.get();
    }

    /** Signs the account in as the program starts: BootActivity with the remembered account, then the tab host it opens. */
    static TabActionActivity boot(StandInServer server, String account, String password, int mapType) throws Exception {
        // Unlike monitor, the devices here come from the server's own login answer rather than
        // being preloaded. The driver is reset first so earlier settings do not carry over.
        AppDriver.reset();
        AppDriver.useServer(server);
        com.quavivio.app.util.AppSettings.getInstance(RuntimeEnvironment.getApplication()).setMapType(mapType);
        AppDriver.saveAccount(account, password);
        AppDriver.start(BootActivity.class, null);
        // runUntilStarted waits, within its 15000 limit, for BootActivity to start the tab. Its
        // resulting intent is then used to build the tab.
        controller = AppDriver.start(TabActionActivity.class, AppDriver.runUntilStarted(TabActionActivity.class, 15000));
        return controller.get();
    }

    static String text(TabActionActivity tab, int id) {
        // Throws if the id is missing or its view is not a TextView. Tests only pass panel text
        // ids.
        return ((TextView) tab.findViewById(id)).getText().toString();
    }

    @Test
    public void trialDevicesShowOnTheBaiduMap() throws Exception {
        // No imeis are passed, so all four markers come from the trial account's data on the
        // server.
        TabActionActivity tab = monitor(server, "体验用户", 0, new Intent());
        Session.waitFor(() -> markers(tab).size() == 4);
        assertEquals(View.VISIBLE, tab.findViewById(R.id.login_enter_layout).getVisibility());
        // a stopped trial car stands where 跟踪 shows it
        tab.findViewById(R.id.nav_right).performClick();
        // nav_right moves the panel to the car the name check expects before tracking opens.
        Session.waitFor(() -> text(tab, R.id.pop_name).equals("体验车-粤B1002"));
        tab.findViewById(R.id.location_trace_btn).performClick();
        // The track screen is built from the intent the tab recorded as started, rather than one
        // the test makes.
        TrackParentActivity track = AppDriver.start(BMapTrackActivity.class, shadowOf(tab).getNextStartedActivity()).get();
        MapScreens.steps(10); // the screen's own state request has its answer
        // The monitor's marker must equal the position the track screen got for the same device,
        // within 1e-9 degrees.
        assertArrayEquals(new double[]{track.device.state.lat, track.device.state.lng}, markers(tab).get("868120000000102"), 1e-9);
        track.finish();
        // panned away, then back with the car 20 px inside the map's west edge and 17 px above its south edge:
        // the car keeps its marker
        MapSurface map = map(tab.getWindow().getDecorView());
        // Both target points are computed in the camera frame before any move. The first is 300 px
        // left of the car.
        PointF car = map.toScreen(track.device.state.lat, track.device.state.lng);
        double[] away = map.fromScreen(car.x - 300, car.y);
        // Centring on screen point (W/2 + car.x − 20, car.y + 17 − H/2) puts the car at x = car.x
        // − centre.x + W/2 = 20 and y = H − 17. That is 20 px from the west edge and 17 px above
        // the south edge.
        double[] edge = map.fromScreen(map.viewWidth() / 2f + car.x - 20, car.y + 17 - map.viewHeight() / 2f);
        map.moveCamera(away[0], away[1], Float.NaN);
        MapScreens.steps(10);
        map.moveCamera(edge[0], edge[1], Float.NaN);
        MapScreens.steps(10);
        // The car must lie inside the view and still have its marker after the round trip of
        // camera moves.
        assertEquals(true, map.isVisible(track.device.state.lat, track.device.state.lng));
        assertEquals(true, markers(tab).containsKey("868120000000102"));
    }

    @Test
    public void accountDevicesShowStepAndMoveWithTheRefresh() throws Exception {
        // Written before sign-in so the tab reads this refresh value when it starts.
        com.quavivio.app.all.appWidget.MultiprocessSharedPreferences.getSharedPreferences(
                RuntimeEnvironment.getApplication(), "multi_process_property_file", 0)
                .edit().putString("key_list_preference_refresh", "1").commit();
        TabActionActivity tab = monitor(server, "zhangsan", 0, new Intent(), "868120000000201", "868120000000202",
                "868120000000203");
        Session.waitFor(() -> markers(tab).size() == 3);
        // A signed-in account hides the login entry that the trial account shows.
        assertEquals(View.GONE, tab.findViewById(R.id.login_enter_layout).getVisibility());
        // The longitude saved here is compared after later polls to show the car moved.
        double[] before = markers(tab).get("868120000000201");
        // the arrows step through the devices, the left one from the first to the last
        tab.findViewById(R.id.nav_left).performClick();
        // Waits until the address is loaded: it contains 分享 and no longer starts with 正在.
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
        // Each pass opens settings, checks one engine and finishes the settings screen.
        // pause().resume() makes the tab rebuild on the new engine, and the test waits until its
        // surface shows all three cars again. The loop ends on Google.
        for (int button : new int[]{R.id.setting_map_amap, R.id.setting_map_tencent, R.id.setting_map_google}) {
            tab.findViewById(R.id.tv_setting).performClick();
            SettingActivity setting = AppDriver.start(SettingActivity.class,
                    shadowOf(tab).getNextStartedActivity()).get();
            ((android.widget.RadioButton) setting.findViewById(button)).setChecked(true);
            setting.finish();
            controller.pause().resume();
            Session.waitFor(() -> markers(tab).size() == 3);
        }
        assertEquals(GMonitorFragment.class, tab.getMonitor().getClass());
        // a car tapped on the Google map keeps its popup through the refresh that rebuilds the markers
        MapSurface map = map(tab.getWindow().getDecorView());
        // The projected marker position gives the tap point on the current camera.
        double[] car = markers(tab).get("868120000000202");
        PointF at = map.toScreen(car[0], car[1]);
        // A DOWN and an UP at the same point, 4 px above the marker's position, make one tap.
        map.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at.x, at.y - 4, 0));
        map.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at.x, at.y - 4, 0));
        // The item whose info window is shown. Its owner must be the Google marker titled with the
        // tapped imei.
        MapSurface.Item tapped = map.infoWindowAnchor();
        assertEquals("868120000000202", ((com.google.android.gms.maps.model.Marker) tapped.owner).getTitle());
        tab.findViewById(R.id.image_refresh).performClick();
        // The old item must be removed, showing that the refresh rebuilt the markers. The popup
        // must then sit on the new marker for the same imei.
        Session.waitFor(() -> tapped.isRemoved() && markers(tab).size() == 3);
        MapSurface.Item shown = map.infoWindowAnchor();
        assertEquals("868120000000202", shown == null ? null : ((com.google.android.gms.maps.model.Marker) shown.owner).getTitle());
    }

    static String started(TabActionActivity tab) {
        // Read from the application shadow, so starts from any context count. Each call pops the
        // intent it returns.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The greedy regex strips everything up to the last dot, so ".activity.AboutActivity"
        // becomes "AboutActivity". Returns null when nothing was started.
        return next == null ? null : next.getComponent().getShortClassName().replaceAll(".*\\.", "");
    }

    @Test
    public void myLocationTrafficSatelliteAndZoom() throws Exception {
        TabActionActivity tab = monitor(server, "zhangsan", 0, new Intent(), "868120000000201", "868120000000202",
                "868120000000203");
        Session.waitFor(() -> markers(tab).size() == 3);
        MapSurface map = map(tab.getWindow().getDecorView());
        // The phone location is set before the button asks for it.
        MapScreens.phoneAt(22.5405, 114.0500);
        tab.findViewById(R.id.navMylocationBtn).performClick();
        assertEquals("正在定位…", Session.toast());
        // My-location centres on that point at zoom 18, within 0.01 degrees of latitude.
        Session.waitFor(() -> map.zoom() == 18 && Math.abs(map.latitude() - 22.5405) < 0.01);
        tab.findViewById(R.id.map_load_control).performClick();
        tab.findViewById(R.id.nav_map).performClick();
        // The two toggles turn on traffic and satellite, and both must hold together.
        assertEquals(true, map.isTraffic() && map.isSatellite());
        ViewGroup zoom = (ViewGroup) tab.findViewById(R.id.zoomControl);
        zoom.getChildAt(1).performClick();
        // Child 1 of the zoom control takes the map from 18 to 17.
        Session.waitFor(() -> map.zoom() == 17);
    }

    @Test
    public void panelButtonsOpenTheirScreensAndLogoutEndsTheSession() throws Exception {
        TabActionActivity tab = monitor(server, "zhangsan", 0, new Intent(), "868120000000201", "868120000000202",
                "868120000000203");
        Session.waitFor(() -> markers(tab).size() == 3);
        tab.findViewById(R.id.nav_right).performClick();
        Session.waitFor(() -> text(tab, R.id.pop_name).equals("张三的货车"));
        // Clearing means each following started() reads only the intent its own click produced. An
        // extra start would shift every later comparison.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Object[][] buttons = {{R.id.location_trace_btn, "BMapTrackActivity"}, {R.id.route_playback_btn, "BHistoryActivity"},
                {R.id.car_info_btn, "DeviceInfoSingleActivity"}, {R.id.car_setting_btn, "DeviceSettingActivity"},
                {R.id.car_alarm_btn, "AlarmCategoryListActivity"}, {R.id.headCarIconLayout, "AccountCustomerInfoActivity"},
                {R.id.tv_about, "AboutActivity"}, {R.id.helpdocTv, "HelpActivity"},
                {R.id.helpandfeedback, "HelpAndFeedbackActivity"}, {R.id.tv_slidemenu_instructions, "InstructionsActivity"},
                {R.id.toMianListImage, "CarListFragment"}};
        for (Object[] b : buttons) {
            tab.findViewById((Integer) b[0]).performClick();
            assertEquals(b[1], started(tab));
        }
        // commands: the account may send them (asked of the stand-in); the stopped car is online
        tab.findViewById(R.id.car_command_btn).performClick();
        // A one-element array lets the lambda keep what it found. Once set, the || short-circuit
        // stops further pops. The command screen opens only after the server answers, so it must
        // be waited for.
        Intent[] command = new Intent[1];
        Session.waitFor(() -> command[0] != null || (command[0] = shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity()) != null);
        assertEquals("868120000000202", ((Device) command[0].getSerializableExtra("device_data")).imei);
        // The default true makes the assertion fail if the extra is missing.
        assertEquals(false, command[0].getBooleanExtra("off_line", true));
        CommandListWebActivity page = AppDriver.start(CommandListWebActivity.class, command[0]).get();
        assertEquals(true, shadowOf((android.webkit.WebView) page.findViewById(R.id.page_web))
                .getLastLoadedUrl().contains("commandList.html?imei=868120000000202"));
        // logout: the token ends; the process then exits (after 500 ms, not let pass here)
        String token = AllOnlineApp.sToken.access_token;
        tab.findViewById(R.id.tv_logoff).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // idle runs the posted work without advancing the clock, so the delayed exit never runs in
        // the test.
        shadowOf(android.os.Looper.getMainLooper()).idle(); // the click, not the time
        // Polls up to 100 × 20 ms = 2 s, because the token is revoked off the test thread.
        for (int i = 0; i < 100 && server.state.tokens.containsKey(token); i++) {
            Thread.sleep(20);
        }
        assertEquals(false, server.state.tokens.containsKey(token));
        // Logout must also empty the device list.
        assertEquals(0, DeviceManager.getInstance().getDeviceCount());
    }

    @Test
    public void trialUserMayLogInButNotSendCommands() throws Exception {
        TabActionActivity tab = monitor(server, "体验用户", 0, new Intent());
        Session.waitFor(() -> markers(tab).size() == 4);
        tab.findViewById(R.id.nav_right).performClick();
        tab.findViewById(R.id.car_command_btn).performClick();
        // A trial account's command tap shows a refusal toast instead of opening a screen.
        Session.waitFor(() -> Session.toast().equals("您没有下发指令的权限"));
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        tab.findViewById(R.id.login_enter_tv).performClick();
        // The trial account's login entry opens LoginActivity.
        assertEquals("LoginActivity", started(tab));
    }

    @Test
    public void aWidgetPickCentresTheMonitorOnTheDevice() throws Exception {
        TabActionActivity tab = monitor(server, "zhangsan", 0, new Intent(), "868120000000201", "868120000000202",
                "868120000000203");
        Session.waitFor(() -> markers(tab).size() == 3);
        // The same click broadcast the widget would send, carrying the device for imei
        // 868120000000203.
        Intent click = new Intent(WidgetProvider.ACTION_APPWIDGET_ITEM_CLICK)
                .setClass(tab, WidgetProvider.class)
                .putExtra("device", DeviceManager.getInstance().getDevice("868120000000203"));
        new WidgetProvider().onReceive(tab, click);
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The receiver must start an activity whose CLICKED extra names the picked imei.
        assertEquals("868120000000203", open.getStringExtra("CLICKED"));
        // The intent goes to the running tab as onNewIntent would deliver it, not to a new
        // instance.
        controller.newIntent(open);
        showsCentred(tab, "张三的摩托", "868120000000203");
    }

    /** The car is the one on the panel, and the map is centred on it. */
    static void showsCentred(TabActionActivity tab, String name, String imei) throws Exception {
        // The panel name is checked first, because the marker read next may not be in place before
        // that.
        Session.waitFor(() -> text(tab, R.id.pop_name).equals(name));
        MapSurface map = map(tab.getWindow().getDecorView());
        // Read once. If no marker exists for the imei, the lambda throws a NullPointerException
        // rather than waiting.
        double[] at = markers(tab).get(imei);
        // The camera centre must come within 1e-4 degrees of the marker in both coordinates.
        Session.waitFor(() -> Math.abs(map.latitude() - at[0]) < 1e-4 && Math.abs(map.longitude() - at[1]) < 1e-4);
    }

    @Test
    public void aCarPickedInTheCarListIsTheOneOnThePanel() throws Exception {
        TabActionActivity tab = boot(server, "zhangsan", "123456", 0);
        Session.waitFor(() -> markers(tab).size() == 3);
        tab.findViewById(R.id.toMianListImage).performClick();
        // The list is started for a result, so the test takes the request and later hands the
        // result back itself.
        ShadowActivity.IntentForResult request = shadowOf(tab).getNextStartedActivityForResult();
        CarListFragment list = AppDriver.start(CarListFragment.class, request.intent).get();
        ListView rows = list.findViewById(R.id.page_list);
        // Position 2 with id 2 is the third row of the list.
        rows.performItemClick(null, 2, 2);
        // Passes the list's result code and intent back to the tab as the system would on return.
        shadowOf(tab).receiveResult(request.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        showsCentred(tab, "张三的摩托", "868120000000203");
    }

    /** 详情: a row each field; the name, SIM and remark edited from their rows are saved, shown there (the name on the panel too). */
    @Test
    public void detailsEditTheNameSimAndRemarkShownThereAndOnThePanel() throws Exception {
        TabActionActivity tab = boot(server, "zhangsan", "123456", 0);
        Session.waitFor(() -> markers(tab).size() == 3);
        tab.findViewById(R.id.nav_right).performClick();
        Session.waitFor(() -> text(tab, R.id.pop_name).equals("张三的货车"));
        tab.findViewById(R.id.car_info_btn).performClick();
        ActivityController<DeviceInfoSingleActivity> details = org.robolectric.Robolectric.buildActivity(
                DeviceInfoSingleActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        // The tab goes to the background while details are open. It is brought back at the end so
        // it reloads the panel.
        controller.pause().stop();
        ListView rows = details.get().findViewById(R.id.page_list);
        // Rows are fixed positions: 0 is the name, 3 the SIM, 8 the remark.
        assertEquals("SIM卡号：13900000202", rows.getItemAtPosition(3));
        // A non-numeric SIM is rejected on the phone with a toast, and the update screen stays
        // open.
        DeviceInfoUpdateActivity sim = edit(details, 3, "12ab"); // not a number: told, not sent
        assertEquals("请输入正确的SIM卡号", Session.toast());
        assertEquals(false, sim.isFinishing());
        edit(details, 3, "13912345678");
        edit(details, 0, "张三的新车");
        edit(details, 8, "每月一检"); // this user type edits deviceremark
        assertEquals("车辆名称：张三的新车", rows.getItemAtPosition(0));
        assertEquals("SIM卡号：13912345678", rows.getItemAtPosition(3));
        assertEquals("备注：每月一检", rows.getItemAtPosition(8));
        // The server's stored phone shows the edit was sent, not only shown locally.
        assertEquals("13912345678", server.state.devices.get("868120000000202").phone);
        details.pause().stop();
        // Restarting the tab makes the panel show the new name.
        controller.restart().start().resume();
        Session.waitFor(() -> text(tab, R.id.pop_name).equals("张三的新车"));
    }

    /** The command page lists the commands of the car's type; a wrong token or another account's car is refused. */
    @Test
    public void commandPageListsTheCommandsOfTheCarsType() throws Exception {
        TabActionActivity tab = boot(server, "zhangsan", "123456", 0);
        Session.waitFor(() -> markers(tab).size() == 3);
        String truck = commandPage(tab, "张三的货车"), motorbike = commandPage(tab, "张三的摩托"); // GT06, GT02
        // Each fetch is a separate request, so the status and body checks run against fresh
        // answers.
        assertEquals(true, fetch(truck).startsWith("200") && fetch(truck).contains("断油电") && !fetch(truck).contains("定时上报"));
        assertEquals(true, fetch(motorbike).contains("定时上报") && !fetch(motorbike).contains("断油电"));
        // The same address with the token swapped for "wrong" must be refused with 403.
        assertEquals(true, fetch(motorbike.replace(AllOnlineApp.sToken.access_token, "wrong")).startsWith("403"));
        // An imei of a car outside this account must be refused with 403.
        assertEquals(true, fetch(motorbike.replace("868120000000203", "868120000000301")).startsWith("403")); // lisi's car
    }

    /** The next car on the panel, and the address of the command page its command button opens. */
    private static String commandPage(TabActionActivity tab, String car) throws Exception {
        // Each call advances the panel once. The order of calls in the test decides which car each
        // address belongs to.
        tab.findViewById(R.id.nav_right).performClick();
        Session.waitFor(() -> text(tab, R.id.pop_name).equals(car));
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        tab.findViewById(R.id.car_command_btn).performClick();
        Intent[] command = new Intent[1];
        // Polls until the command screen starts, popping intents only until one is found.
        Session.waitFor(() -> command[0] != null || (command[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        CommandListWebActivity page = AppDriver.start(CommandListWebActivity.class, command[0]).get();
        return shadowOf((android.webkit.WebView) page.findViewById(R.id.page_web)).getLastLoadedUrl();
    }

    /** The status and the page an address answers, as the web view asks for it. */
    static String fetch(String url) throws Exception {
        // Performs the request directly, following the address the web view was given.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        int status = c.getResponseCode();
        // For statuses of 400 or more the body comes from the error stream, since the input stream
        // throws on those.
        try (java.util.Scanner in = new java.util.Scanner(status < 400 ? c.getInputStream() : c.getErrorStream(), "UTF-8")) {
            // The \A delimiter reads the whole body as one token, giving for example "200 <body>".
            // An empty body makes next() throw.
            return status + " " + in.useDelimiter("\\A").next();
        }
    }

    /** Opens a row of the details, types the value and saves it; back on the details once it is saved. */
    private static DeviceInfoUpdateActivity edit(ActivityController<DeviceInfoSingleActivity> details, int row, String value)
            throws Exception {
        ((ListView) details.get().findViewById(R.id.page_list)).performItemClick(null, row, row);
        // Details are paused as they would be when the update screen covers them.
        details.pause();
        DeviceInfoUpdateActivity update = AppDriver.start(DeviceInfoUpdateActivity.class,
                shadowOf(details.get()).getNextStartedActivity()).get();
        ((TextView) update.findViewById(R.id.editTextView)).setText(value);
        // After the reset, the wait below treats the string "null" from Session.toast as no toast
        // yet.
        org.robolectric.shadows.ShadowToast.reset();
        update.findViewById(R.id.textViewSave).performClick();
        // Ends when the save closes the screen or a rejection toast appears, whichever comes
        // first.
        Session.waitFor(() -> update.isFinishing() || !Session.toast().equals("null"));
        // Resumed so the details reload and show the saved value.
        details.resume();
        return update;
    }

    @Test
    public void refusedRequestsAndNoGpsAreTold() throws Exception {
        TabActionActivity tab = monitor(server, "zhangsan", 0, new Intent(), "868120000000201", "868120000000202",
                "868120000000203");
        Session.waitFor(() -> markers(tab).size() == 3);
        LocationManager lm = (LocationManager) tab.getSystemService(android.content.Context.LOCATION_SERVICE);
        // With the GPS provider off, my-location must warn rather than locate.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        tab.findViewById(R.id.navMylocationBtn).performClick();
        assertEquals("GPS未开启，请先打开GPS", Session.toast());
        // With the server stopped, a refresh must fail with the network toast.
        server.stop();
        tab.findViewById(R.id.image_refresh).performClick();
        Session.waitFor(() -> Session.toast().equals("网络异常，请检查网络连接"));
        // A new server is started so tearDown's stop has one to stop.
        server = StandInServer.start(0);
    }

    /** The status and percent of a Baidu offline map on the phone, or null. */
    static String offline(OfflineMapService service, int cityID) {
        // Builds "status:ratio" with ":update" appended when an update is flagged, for example
        // "4:100:update". Returns null when the city is not in the list.
        for (MKOLUpdateElement e : service.getUpdateElements()) {
            if (e.cityID == cityID) {
                return e.status + ":" + e.ratio + (e.update ? ":update" : "");
            }
        }
        return null;
    }

    @Test
    public void offlineMapUpdateSearchDownloadPauseAndDelete() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The stored entry is written before the service is built.
        app.getSharedPreferences("baidu_offline_maps", 0).edit().putString("340", "100,4,1").commit(); // 深圳, last year's data
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        OfflineMapService service =
                org.robolectric.Robolectric.buildService(OfflineMapService.class).create().get();
        // The app's bindService returns this instance's binder, so the screen binds to the same
        // service the test queries.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(app, OfflineMapService.class), service.onBind(null));
        TabActionActivity tab = monitor(server, "体验用户", 0, new Intent());
        MapScreens.steps(2);
        // The latest dialog after start is the popup that offers the offline update.
        android.app.Dialog popup = ShadowDialog.getLatestDialog();
        popup.findViewById(R.id.offline_update_text).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        OfflineBMapActivity offline = AppDriver.start(OfflineBMapActivity.class, open).get();
        MapScreens.steps(10);
        // it opens on the maps on the phone, where 深圳 has an update: update all
        assertEquals(View.VISIBLE, offline.findViewById(R.id.update_all_btn).getVisibility());
        assertEquals("4:100:update", offline(service, 340));
        offline.findViewById(R.id.update_all_btn).performClick();
        // After update all, the update flag must clear while status and ratio stay "4:100".
        Session.waitFor(() -> "4:100".equals(offline(service, 340)));
        // the city list: a search for 佛山 and its download, counted by the stand-in
        offline.findViewById(R.id.titlebar_rbtn_right).performClick();
        ((TextView) offline.findViewById(R.id.cte_search)).setText("佛山");
        android.widget.ListView found = offline.findViewById(R.id.lv_search);
        // The search for 佛山 must match exactly one city.
        assertEquals(1, found.getAdapter().getCount());
        found.performItemClick(null, 0, found.getAdapter().getItemId(0));
        // The pattern "1:[1-9]0" accepts ratios 10 to 90 in steps of ten while the download runs.
        Session.waitFor(() -> offline(service, 138) != null && offline(service, 138).matches("1:[1-9]0"));
        android.widget.ListView manage = offline.findViewById(R.id.lv_update);
        int row = 0;
        // Finds the row whose item id is 138. row stays 0 if no such row exists.
        for (int i = 0; i < manage.getAdapter().getCount(); i++) {
            if (manage.getAdapter().getItemId(i) == 138) row = i;
        }
        manage.performItemClick(null, row, 138); // downloading: the tap pauses it
        String paused = offline(service, 138);
        MapScreens.steps(10);
        // The status must start with "3:" right after the tap and stay the same through 10 more
        // steps.
        assertEquals(true, paused.startsWith("3:") && paused.equals(offline(service, 138)));
        // A fresh row view is built, with null for convertView, to reach that row's delete button.
        manage.getAdapter().getView(row, null, manage).findViewById(R.id.offline_delete).performClick();
        assertEquals(null, offline(service, 138));
    }

    /** The name labels the Baidu monitor draws beside the cars. */
    static int labels(TabActionActivity tab) {
        int n = 0;
        for (MapSurface.Item item : map(tab.getWindow().getDecorView()).items()) {
            Bundle info = item.owner instanceof Marker ? ((Marker) item.owner).getExtraInfo() : null;
            // Counts Baidu markers whose Bundle has an imei but no type, which excludes both
            // overlay_marker and overlay_cluster items.
            n += info != null && info.getString("type") == null && info.getString("imei") != null ? 1 : 0;
        }
        return n;
    }

    @Test
    public void settingsTurnTheLabelsOffAndSetTheRefresh() throws Exception {
        TabActionActivity tab = monitor(server, "zhangsan", 0, new Intent(), "868120000000201", "868120000000202",
                "868120000000203");
        // Labels are drawn as well as markers by default, one per car.
        Session.waitFor(() -> markers(tab).size() == 3 && labels(tab) == 3);
        tab.findViewById(R.id.tv_setting).performClick();
        SettingActivity setting = AppDriver.start(SettingActivity.class, shadowOf(tab).getNextStartedActivity()).get();
        setting.findViewById(R.id.setting_labels).performClick();
        setting.findViewById(R.id.setting_refresh_30).performClick();
        setting.finish();
        // pause().resume() makes the tab read the changed settings, and the refresh then redraws
        // without labels.
        controller.pause().resume();
        tab.findViewById(R.id.image_refresh).performClick();
        Session.waitFor(() -> labels(tab) == 0 && markers(tab).size() == 3);
        // The stored interval must now be 30.
        assertEquals(30, com.quavivio.app.util.AppSettings.getInstance(tab).getRefreshInterval());
    }

    @Test
    public void crowdedDevicesAreClusteredAndATapZoomsIn() throws Exception {
        // All 200 cars are added while holding the lock on server.state.
        synchronized (server.state) { // 200 more stopped cars of the account, in one block of streets
            for (int i = 0; i < 200; i++) {
                standin.server.State.Device d = new standin.server.State.Device();
                // 1000 + i keeps four digits, so i = 0 gives imei 868120001001000.
                d.imei = "86812000100" + (1000 + i);
                d.name = "车队" + i;
                d.account = "zhangsan";
                standin.server.State.DeviceState st = new standin.server.State.DeviceState();
                st.imei = d.imei;
                // A 20 × 10 grid 0.0005 degrees apart: i = 0 sits at 22.60, 114.00 and i = 199 at
                // 22.6095, 114.0045.
                st.lat = 22.60 + (i % 20) * 0.0005;
                st.lng = 114.00 + (i / 20) * 0.0005;
                st.device_info = 1;
                st.device_info_new = 4;
                server.state.devices.put(d.imei, d);
                server.state.states.put(d.imei, st);
            }
        }
        TabActionActivity tab = monitor(server, "zhangsan", 0, new Intent(), "868120000000201", "868120000000202",
                "868120000000203");
        MapSurface map = map(tab.getWindow().getDecorView());
        // A one-element array lets the lambda store the last cluster marker it finds.
        Marker[] cluster = new Marker[1];
        Session.waitFor(() -> {
            for (MapSurface.Item item : map.items()) {
                Bundle info = item.owner instanceof Marker ? ((Marker) item.owner).getExtraInfo() : null;
                if (info != null && "overlay_cluster".equals(info.getString("type"))) {
                    cluster[0] = (Marker) item.owner;
                }
            }
            return cluster[0] != null;
        });
        // The zoom before the tap, so the wait can require it to grow.
        float zoom = map.zoom();
        ((BMonitorFragment) tab.getMonitor()).onMarkerClick(cluster[0]);
        Session.waitFor(() -> map.zoom() > zoom);
    }
}
