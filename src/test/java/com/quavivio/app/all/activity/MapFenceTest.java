/*
 * Drives each device's fence screens in Robolectric against a local StandInServer, once for each
 * map type 0 to 3, and checks two things: what the server stores, and what the settings screen
 * shows. Each test signs in through MapScreens and builds DeviceSettingActivity with a device
 * copied from server state. It then follows the fence row to the screen it starts and pumps the
 * app with MapScreens.steps between actions so server answers and map updates arrive. One server
 * is started per class on a free port and shared by all tests, so each test clears or reads
 * server.state for its own device.
 */
package com.quavivio.app.all.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.quavivio.app.all.AppDriver;
import com.quavivio.app.all.R;
import com.quavivio.app.all.bean.Device;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.map.MapMath;
import standin.map.MapSurface;
import standin.server.State;
import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapFenceTest {
    /**
     * Indexed by map type: the pass for type n works on CARS[n], so the four engines never edit
     * the same fence record.
     */
    private static final String[] CARS = {"868120000000202", "868120000000201", "868120000000211", "868120000000212"};
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the server take any free port; MapScreens.signIn reads it back through
        // server.port() to point the app's host at it.
        server = StandInServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The device's settings as the monitor opens them. */
    private static ActivityController<DeviceSettingActivity> settings(String imei) {
        // The device goes in as a copy under device_data, and setup() runs the activity through
        // create, start and resume before it is returned.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceSettingActivity.class);
        intent.putExtra("device_data", MapScreens.device(server, imei));
        return org.robolectric.Robolectric.buildActivity(DeviceSettingActivity.class, intent).setup();
    }

    /** The fence screen the settings' fence row opens. */
    private static Activity openFence(DeviceSettingActivity settings) throws Exception {
        // Lets work posted while building the settings screen finish first; the fence row starts
        // its screen for a result, so the intent is read from the started-for-result record rather
        // than the plain started-activity queue.
        MapScreens.steps(6);
        settings.findViewById(R.id.device_fence_row).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivityForResult().intent;
        // The class comes from the intent because each map type starts its own fence activity; the
        // six steps afterwards let the map and any server lookup settle.
        Activity fence = AppDriver.start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).get();
        MapScreens.steps(6);
        return fence;
    }

    /**
     * Sends a down, four evenly spaced moves and an up, all with the same timestamp; equal start
     * and end points make a tap, others a drag. For example, (100,100) to (40,140) moves through
     * (85,110), (70,120), (55,130) and (40,140).
     */
    private static void touch(MapSurface map, float x, float y, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++) {
            map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + (toX - x) * i / 4, y + (toY - y) * i / 4, 0));
        }
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    private static String fenceState(DeviceSettingActivity s) {
        return ((TextView) s.findViewById(R.id.device_fence_state)).getText().toString();
    }

    /** On each engine: move the map, widen the circle, save; it is stored, shown again, and switched off. */
    @Test
    public void circleFenceIsSetShownAgainAndSwitchedOnEachEngine() throws Exception {
        // Each pass signs in again with the loop index as map type, so one test covers all four
        // engines.
        for (int type = 0; type < 4; type++) {
            MapScreens.signIn(server, "zhangsan", type);
            String imei = CARS[type];
            // server.state is also used by the server's request threads, so it is changed only
            // under its lock; removing the fence makes the settings row start in its unset text.
            synchronized (server.state) {
                server.state.fences.remove(imei);
            }
            ActivityController<DeviceSettingActivity> settings = settings(imei);
            Activity screen = openFence(settings.get());
            String engine = screen.getClass().getSimpleName();
            assertEquals(engine, "未设置", fenceState(settings.get()));
            MapSurface map = MapScreens.map(screen);
            // Drags from the centre 60 pixels left and 40 down, so the centre the circle is saved
            // at differs from where the screen opened.
            touch(map, map.getWidth() / 2f, map.getHeight() / 2f, map.getWidth() / 2f - 60, map.getHeight() / 2f + 40);
            // Three taps of the increase button must bring the radius to the 500 checked below.
            for (int i = 0; i < 3; i++) screen.findViewById(R.id.increaseBtn).performClick();
            MapScreens.steps(2);
            // The centre is read after the steps, once the drag has settled, because that is the
            // point the save sends.
            double lat = map.latitude(), lng = map.longitude();
            screen.findViewById(R.id.btn_set_fence).performClick();
            MapScreens.steps(10);
            assertTrue(engine, screen.isFinishing());
            State.Fence stored = server.state.fences.get(imei);
            assertEquals(engine, 1, stored.shapeType);
            assertEquals(engine, 500, stored.radius);
            // For map type 0 the centre read from the map is converted with bdToGcj before
            // comparing; the other types are compared as read.
            double[] kept = type == 0 ? MapMath.bdToGcj(lat, lng) : new double[]{lat, lng}; // the stand-in keeps GCJ-02
            assertEquals(engine, kept[0], stored.lat, 1e-6);
            assertEquals(engine, kept[1], stored.lng, 1e-6);

            // The fence screen's result is passed to the settings activity by hand with request
            // code 100; the summary must then show the circle, its 500 m radius and the on state.
            settings.get().onActivityResult(100, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
            MapScreens.steps(6);
            assertEquals(engine, "圆形，半径500米 · 已开启", fenceState(settings.get()));
            screen = openFence(settings.get());
            map = MapScreens.map(screen);
            // On reopening, the first visible circle must have radius 500 and the latitude read
            // before saving, so the stored value comes back in the map's own coordinates; the
            // looser 1e-5 tolerance allows for rounding on the way back.
            MapSurface.Item circle = map.visibleItems(MapSurface.CIRCLE).get(0);
            assertEquals(engine, 500, circle.radius, 0);
            assertEquals(engine, lat, circle.lat(), 1e-5); // where it was set, on Baidu too
            // The switch must store validateFlag 0, show the fence-off toast and put switch=0 into
            // the result intent for the screen that started the fence screen.
            screen.findViewById(R.id.ibtn_switch).performClick();
            MapScreens.steps(6);
            assertEquals(engine, 0, server.state.fences.get(imei).validateFlag);
            assertEquals(engine, "围栏已关闭", ShadowToast.getTextOfLatestToast());
            Intent result = shadowOf(screen).getResultIntent();
            assertEquals(engine, 0, result.getIntExtra("switch", -1));
            screen.finish();

            if (type == 1) { // the track screen picks the switch up, as its request 100 does
                // Only map type 1 runs this part: AMapTrackActivity is opened through
                // AppSettings.openHistoryTrace, and its fence must start off because the switch
                // above stored 0.
                TrackParentActivity track = MapScreens.open(AMapTrackActivity.class, caller -> com.quavivio.app.util.AppSettings
                        .getInstance(caller).openHistoryTrace(caller, MapScreens.device(server, imei)));
                MapScreens.steps(6);
                assertEquals(0, track.fence.validateFlag);
                // Switching again turns the fence back on; that result, given to the track screen
                // with request 100, must set its fence to on with the radius still 500.
                screen = openFence(settings.get());
                screen.findViewById(R.id.ibtn_switch).performClick();
                MapScreens.steps(6);
                track.onActivityResult(100, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
                MapScreens.steps(6);
                assertEquals(1, track.fence.validateFlag);
                assertEquals(500, track.fence.radius);
                track.finish();
            }
        }
    }

    /** A car with no fence: on each engine its new fence opens on the car (from the monitor's 设置). */
    @Test
    public void newFenceOpensOnTheCarOnEachEngine() throws Exception {
        // Boots the monitor once and only changes the map type between passes; pausing and
        // resuming the monitor's controller is how each pass brings the new type into effect.
        TabActionActivity tab = MonitorTest.boot(server, "zhangsan", "123456", 0);
        synchronized (server.state) {
            // Only this device's fence is cleared, so every pass opens a fence screen with nothing
            // saved for it.
            server.state.fences.remove("868120000000202");
        }
        for (int type = 0; type < 4; type++) {
            com.quavivio.app.util.AppSettings.getInstance(tab).setMapType(type);
            MonitorTest.controller.pause().resume();
            // Waits for three markers, then steps the panel right until it names the target car;
            // its settings button starts DeviceSettingActivity, which is started by hand and
            // handed to openFence.
            Session.waitFor(() -> MonitorTest.markers(tab).size() == 3);
            tab.findViewById(R.id.nav_right).performClick();
            Session.waitFor(() -> MonitorTest.text(tab, R.id.pop_name).equals("张三的货车"));
            tab.findViewById(R.id.car_setting_btn).performClick();
            Activity screen = openFence(AppDriver.start(DeviceSettingActivity.class,
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).get());
            // The fence screen receives the device under the IMEI key; with no fence saved, its
            // map must centre on the device's stored latitude and longitude within 1e-4 degrees on
            // every type.
            Device car = (Device) screen.getIntent().getSerializableExtra("IMEI");
            MapSurface map = MapScreens.map(screen);
            Session.waitFor(() -> Math.abs(map.latitude() - car.state.lat) < 1e-4 && Math.abs(map.longitude() - car.state.lng) < 1e-4);
            screen.finish();
        }
        // Tears down the monitor booted at the start of this test.
        MonitorTest.controller.pause().stop().destroy();
    }

    /** Polygons: two corners are refused by the screen's own check, three are stored. */
    @Test
    public void polygonNeedsThreeCornersOnEachEngine() throws Exception {
        for (int type = 0; type < 4; type++) {
            MapScreens.signIn(server, "zhangsan", type);
            String imei = CARS[type];
            Activity screen = openFence(settings(imei).get());
            String engine = screen.getClass().getSimpleName();
            // Switches the screen to polygon mode, in which taps on the map add corners.
            screen.findViewById(R.id.fence_polygon).performClick();
            MapSurface map = MapScreens.map(screen);
            float w = map.getWidth(), h = map.getHeight();
            // Two taps at different spots give two corners, one fewer than the screen accepts.
            touch(map, w * 0.3f, h * 0.3f, w * 0.3f, h * 0.3f);
            touch(map, w * 0.7f, h * 0.35f, w * 0.7f, h * 0.35f);
            // With two corners the set button must show the minimum-corners toast and leave the
            // screen open.
            screen.findViewById(R.id.set_polygon_fence).performClick();
            assertEquals(engine, "多边形围栏至少需要3个顶点", ShadowToast.getTextOfLatestToast());
            assertTrue(engine, !screen.isFinishing());

            touch(map, w * 0.5f, h * 0.7f, w * 0.5f, h * 0.7f);
            // fromScreen turns the third tap's pixel position into map coordinates; this corner is
            // the last in the stored list.
            double[] third = map.fromScreen(w * 0.5f, h * 0.7f);
            screen.findViewById(R.id.set_polygon_fence).performClick();
            MapScreens.steps(10);
            assertTrue(engine, screen.isFinishing());
            State.Fence stored = server.state.fences.get(imei);
            assertEquals(engine, 2, stored.shapeType);
            // shapeParam holds the corners separated by ';', each as two comma-separated numbers.
            // The first number of the third corner is compared with kept[1], the longitude, so the
            // corners are stored longitude first.
            String[] corners = stored.shapeParam.split(";");
            assertEquals(engine, 3, corners.length);
            double[] kept = type == 0 ? MapMath.bdToGcj(third[0], third[1]) : third;
            assertEquals(engine, kept[1], Double.parseDouble(corners[2].split(",")[0]), 1e-9);
        }
    }

    /** The server refuses a device without fences; the trial account may not change one. */
    @Test
    public void refusedFencesAreTold() throws Exception {
        // The server answers this device with a refusal: the screen must show the server's message
        // naming the device, stay open, and leave no fence stored.
        MapScreens.signIn(server, "zhangsan", 1);
        Activity screen = openFence(settings("868120000000203").get());
        screen.findViewById(R.id.btn_set_fence).performClick();
        MapScreens.steps(10);
        assertEquals("该设备不支持电子围栏: 868120000000203", ShadowToast.getTextOfLatestToast());
        assertTrue(!screen.isFinishing());
        assertNull(server.state.fences.get("868120000000203"));

        // The trial account's refusal comes from the app itself: the toast is checked right after
        // the click with no steps, so no server answer could have produced it.
        MapScreens.signIn(server, "体验用户", 1);
        screen = openFence(settings("868120000000102").get());
        screen.findViewById(R.id.btn_set_fence).performClick();
        assertEquals("体验账号不能修改设置", ShadowToast.getTextOfLatestToast());
        assertNotNull(screen);
    }
}
