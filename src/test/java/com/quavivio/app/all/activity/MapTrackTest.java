/*
 * Exercises the live track screens of all four map types against a local StandInServer whose car
 * keeps moving while the app polls it. openTrack signs in, sets the poll interval to 1 and starts
 * the screen picked by AppSettings.openHistoryTrace. Tests then pump steps and check the car
 * marker, the green route, the red line to the phone and the distance text. Others cover poll
 * pacing and failures, the distance after switching map type in the settings, and AMap's guidance
 * screen with its settings round trip.
 */
package com.quavivio.app.all.activity;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviView;
import com.amap.api.navi.model.NaviLatLng;
import com.quavivio.app.all.AppDriver;
import com.quavivio.app.all.R;
import com.quavivio.app.all.bean.Device;
import com.quavivio.app.all.map.amap.NaviCustomActivity;
import com.quavivio.app.all.map.amap.NaviSettingActivity;
import com.quavivio.app.util.AppSettings;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

import standin.map.MapSurface;
import standin.server.StandInServer;
import standin.server.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapTrackTest {
    private static final String CAR = "868120000000201";
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static TrackParentActivity openTrack(int mapType, final Device car) throws Exception {
        MapScreens.signIn(server, "zhangsan", mapType);
        // Interval 1 makes polls frequent enough for the step counts in these tests to see the car
        // move.
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setMonitorInterval(1);
        Class<?>[] screens = {BMapTrackActivity.class, AMapTrackActivity.class, TMapTrackActivity.class, GTrackActivity.class};
        return MapScreens.open(screens[mapType].asSubclass(TrackParentActivity.class), new MapScreens.Opener() {
            public void open(android.app.Activity caller) {
                AppSettings.getInstance(caller).openHistoryTrace(caller, car);
            }
        });
    }

    /** On each engine the car and its green route move with the stand-in, and the phone gets a red line. */
    @Test
    public void trackFollowsTheMovingCarOnEachEngine() throws Exception {
        for (int type : new int[]{1, 0, 2, 3}) {
            // The phone's fix is set before opening so the screen has a point for its red line.
            MapScreens.phoneAt(22.5405, 113.9345);
            Device car = MapScreens.device(server, CAR);
            double startLng = car.state.lng;
            TrackParentActivity track = openTrack(type, car);
            // Seventy steps allow several polls, so the car's longitude must differ from the value
            // captured before opening.
            MapScreens.steps(70);
            String engine = track.getClass().getSimpleName();
            assertNotEquals(engine, startLng, track.device.state.lng, 1e-6);
            MapSurface map = MapScreens.map(track);
            List<MapSurface.Item> route = MapScreens.lines(map, Color.argb(255, 0, 255, 0));
            assertFalse(engine, route.isEmpty());
            MapSurface.Item last = route.get(route.size() - 1);
            // The newest route vertex must equal the device's latest longitude within 1e-9, and a
            // marker must sit exactly on its position, so both follow every poll.
            assertEquals(engine, track.device.state.lng, last.lngs[last.lngs.length - 1], 1e-9);
            boolean carShown = false;
            for (MapSurface.Item m : map.visibleItems(MapSurface.MARKER)) {
                carShown |= m.lat() == track.device.state.lat && m.lng() == track.device.state.lng;
            }
            assertTrue(engine, carShown);
            assertEquals(engine, 1, MapScreens.lines(map, Color.RED).size());
            // The distance text has one decimal and ends in the unit for metres or kilometres.
            assertTrue(engine, track.distanceView.getText().toString().matches("\\d+\\.\\d(米|公里)"));
            assertEquals("张三的轿车", track.devNameView.getText().toString());

            track.findViewById(R.id.navigationBtn).performClick();
            // With no map app installed on the Robolectric device, the navigation button only
            // shows a toast.
            assertEquals("手机没有安装地图App", ShadowToast.getTextOfLatestToast());
            track.finish();
        }
    }

    /** Before the phone's first fix the Baidu track draws no line from the car to it. */
    @Test
    public void baiduTrackDrawsNoPhoneLineBeforeTheFirstFix() throws Exception {
        // Map type 0 with no fix set in this test; after twenty steps no red polyline may appear.
        TrackParentActivity track = openTrack(0, MapScreens.device(server, CAR));
        MapScreens.steps(20);
        assertTrue(MapScreens.lines(MapScreens.map(track), Color.RED).isEmpty());
    }

    /** The interval setting paces the polls; 0 stops them. A failed poll says so; no state, no screen. */
    @Test
    public void intervalPacesThePollsAndFailuresAreShown() throws Exception {
        TrackParentActivity track = openTrack(1, MapScreens.device(server, CAR));
        // Growth of the car's track list on the server is used to count polls: 80 steps must add
        // at least two points.
        int before = server.state.tracks.get(CAR).size();
        MapScreens.steps(80);
        assertTrue(server.state.tracks.get(CAR).size() >= before + 2);

        // Interval 0 takes effect on the next pause and resume, after which 50 steps must add no
        // track points.
        AppSettings.getInstance(track).setMonitorInterval(0);
        track.onPause();
        track.onResume();
        int paused = server.state.tracks.get(CAR).size();
        MapScreens.steps(50);
        assertEquals(paused, server.state.tracks.get(CAR).size());

        AppSettings.getInstance(track).setMonitorInterval(1);
        // With the tokens cleared every poll is rejected, and the screen must show the
        // request_fail string.
        synchronized (server.state) {
            server.state.tokens.clear();
        }
        track.onPause();
        track.onResume();
        MapScreens.steps(20);
        assertEquals(track.getString(R.string.request_fail), ShadowToast.getTextOfLatestToast());

        // A device with null state makes the screen finish at once, checked here on map type 0.
        Device noState = MapScreens.device(server, CAR);
        noState.state = null;
        assertTrue(openTrack(0, noState).isFinishing());
    }

    /** From the start: on Baidu, chosen in the settings, the stopped car is as far from the phone as on AMap, at the same address. */
    @Test
    public void baiduTrackShowsTheDistanceAMapShows() throws Exception {
        MapScreens.phoneAt(22.5470, 114.1220); // some 570 m from the stopped 张三的货车
        // Boots the monitor on map type 1 and measures, then picks the setting_map_baidu option
        // and resumes the monitor so it runs with the new type; the two distances must agree
        // within 5 metres.
        TabActionActivity tab = MonitorTest.boot(server, "zhangsan", "123456", 1);
        double amap = distanceToTruck(tab);
        tab.findViewById(R.id.tv_setting).performClick();
        SettingActivity setting = AppDriver.start(SettingActivity.class, shadowOf(tab).getNextStartedActivity()).get();
        ((android.widget.RadioButton) setting.findViewById(R.id.setting_map_baidu)).setChecked(true);
        setting.finish();
        MonitorTest.controller.pause().resume();
        assertEquals(amap, distanceToTruck(tab), 5);
        MonitorTest.controller.pause().stop().destroy();
    }

    /**
     * The metres to the phone that the track screen of 张三的货车, opened from the monitor's panel, shows; the
     * panel first shows the address of the car's place, looked up from the position in the map's coordinates.
     */
    private static double distanceToTruck(TabActionActivity tab) throws Exception {
        Session.waitFor(() -> MonitorTest.markers(tab).size() == 3);
        MapScreens.steps(10); // the monitor has focused its first car
        // One right-arrow click from the first car is expected to reach the truck, which the wait
        // confirms by its panel name.
        tab.findViewById(R.id.nav_right).performClick();
        Session.waitFor(() -> MonitorTest.text(tab, R.id.pop_name).equals("张三的货车"));
        State.DeviceState truck = server.state.states.get("868120000000202");
        MapScreens.steps(10); // the panel's own lookup of the address has its answer
        // The panel's address must start with the server's address for the truck's stored latitude
        // and longitude, on either map type.
        assertTrue(MonitorTest.text(tab, R.id.pop_address).startsWith(server.state.address(truck.lat, truck.lng)));
        tab.findViewById(R.id.location_trace_btn).performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        TrackParentActivity track = (TrackParentActivity) AppDriver.start(
                Class.forName(open.getComponent().getClassName()).asSubclass(android.app.Activity.class), open).get();
        // Only a reading in metres parses below, which is why the phone is placed a few hundred
        // metres from the truck; the value is read after finish, from the view's last text.
        Session.waitFor(() -> track.distanceView.getText().toString().endsWith("米"));
        MapScreens.steps(10); // the screen's own state request has its answer
        track.finish();
        return Double.parseDouble(track.distanceView.getText().toString().replace("米", ""));
    }

    /** A drive planned to the car opens AMap's guidance; its settings come back to it. */
    @Test
    public void routeOpensGuidanceAndItsSettingsComeBack() throws Exception {
        MapScreens.phoneAt(22.5405, 113.9345);
        Device car = MapScreens.device(server, CAR);
        // Opens map type 1, then asks AMapNavi directly for a drive route from the phone's
        // position to the car.
        openTrack(1, car);
        AMapNavi.getInstance(RuntimeEnvironment.getApplication()).calculateDriveRoute(
                Collections.singletonList(new NaviLatLng(22.5405, 113.9345)),
                Collections.singletonList(new NaviLatLng(car.state.lat, car.state.lng)), null, AMapNavi.DrivingDefault);
        // The route calculation must start NaviCustomActivity, whose activityindex extra must be
        // 2; night mode starts off.
        Intent guide = AppDriver.runUntilStarted(NaviCustomActivity.class, 1000);
        assertEquals(2, guide.getIntExtra("activityindex", 0));
        ActivityController<NaviCustomActivity> navi = Robolectric.buildActivity(NaviCustomActivity.class, guide).setup();
        AMapNaviView view = navi.get().findViewById(R.id.navi_view);
        assertFalse(view.getViewOptions().isNaviNight());

        // The settings button is found by its label, searching the navi view's tree.
        button(view, "设置").performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NaviSettingActivity.class.getName(), open.getComponent().getClassName());
        NaviSettingActivity settings = AppDriver.start(NaviSettingActivity.class, open).get();
        // Chooses night mode and no recalculation for traffic jams, then goes back, which starts
        // an intent carrying the choices and finishes the settings screen.
        settings.findViewById(R.id.nightradio).performClick();
        settings.findViewById(R.id.jam_no_radio).performClick();
        settings.findViewById(R.id.setting_back_image).performClick();
        Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(settings.isFinishing());

        // Delivering that intent to the running guidance screen with newIntent must apply it:
        // night on, jam recalculation off, and recalculation on leaving the route still on.
        navi.newIntent(back);
        assertTrue(view.getViewOptions().isNaviNight());
        assertFalse(view.getViewOptions().isReCalculateRouteForTrafficJam());
        assertTrue(view.getViewOptions().isReCalculateRouteForYaw());
    }

    private static Button button(View v, String text) {
        // Depth-first search for the first Button whose text equals the label; returns null when
        // none matches, so the caller's performClick needs it present.
        if (v instanceof Button && text.contentEquals(((Button) v).getText())) return (Button) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = button(((ViewGroup) v).getChildAt(i), text);
                if (b != null) return b;
            }
        }
        return null;
    }
}
