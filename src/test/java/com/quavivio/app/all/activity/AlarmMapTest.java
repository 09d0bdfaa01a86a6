/*
 * Opens the alarm map screen from the category list for each map engine and checks what it shows.
 * `openAlarm` signs in with a map type, opens a category through `AlarmDeleteTest.openCategory`
 * and clicks the first item. It then starts whatever activity class the click's intent names,
 * keeping the controller in `shown` so it can be recreated later. `assertMarkerAt` looks for a
 * marker at the screen's own alarm coordinates on the `MapScreens` surface. The second test goes
 * from the monitor's alarm button, through the list and the alarm map, back into the tab host.
 */
package com.quavivio.app.all.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.TextView;

import com.quavivio.app.all.AppDriver;
import com.quavivio.app.all.R;
import com.quavivio.app.all.StandInTest;
import com.quavivio.app.all.bean.AlarmCategoryItemListBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.map.MapMath;
import standin.map.MapSurface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmMapTest extends StandInTest {

    /**
     * Holds the controller of the last screen `openAlarm` started; each call overwrites it. The
     * first test recreates it to mimic a rotation.
     */
    private static ActivityController<? extends Activity> shown;

    /** The map screen a tap on the first alarm of a category row opens, on the engine in use. */
    private static AlarmLocationParentActivity openAlarm(int mapType, int categoryRow) throws Exception {
        // `mapType` picks the engine. The first test pairs 2 with `TAlarmLocationActivity`, 1 with
        // `AMapAlarmLocationActivity`, 3 with `GAlarmLocationActivity` and 0 with
        // `BAlarmLocationActivity`.
        MapScreens.signIn(server, "zhangsan", mapType);
        return openAlarm(AlarmListTest.openList(), categoryRow);
    }

    private static AlarmLocationParentActivity openAlarm(AlarmCategoryListActivity list, int categoryRow) throws Exception {
        AlarmCategoryItemListActivity items = AlarmDeleteTest.openCategory(list, categoryRow);
        AlarmDeleteTest.row(items, 0).itemView.findViewById(R.id.item_content_layout).performClick();
        // The click only records a started intent. The test launches the named class itself, so
        // the subclass under test is whichever one the app chose.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        shown = AppDriver.start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        AlarmLocationParentActivity screen = (AlarmLocationParentActivity) shown.get();
        // Fifteen steps let the address lookup and the map drawing finish before anything is read.
        MapScreens.steps(15);
        return screen;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void assertMarkerAt(AlarmLocationParentActivity screen) {
        boolean found = false;
        for (MapSurface.Item m : MapScreens.map(screen).visibleItems(MapSurface.MARKER)) {
            // Matches against `screen.alarm` within 1e-9, so on the `BAlarmLocationActivity`
            // screen the marker must sit at the converted coordinates. `found` ORs over every
            // visible marker, so any single match passes.
            found |= Math.abs(m.lat() - screen.alarm.lat) < 1e-9 && Math.abs(m.lng() - screen.alarm.lng) < 1e-9;
        }
        // The screen's class name is the failure message, which tells which engine lacked the
        // marker.
        assertTrue(screen.getClass().getSimpleName(), found);
    }

    /** Each engine shows the point and its address; overspeed adds the speed, a fence alarm the fence, an area alarm the area. */
    @Test
    public void alarmIsShownOnTheMapOfEachEngine() throws Exception {
        // Category row 2 is the overspeed row seen in the list test, which is why the speed line
        // must show.
        AlarmLocationParentActivity tencent = openAlarm(2, 2);
        assertEquals("TAlarmLocationActivity", tencent.getClass().getSimpleName());
        assertEquals("超速报警", text(tencent, R.id.title_text));
        assertEquals(View.VISIBLE, tencent.findViewById(R.id.alarm_speed_ll).getVisibility());
        assertEquals("80km/h", text(tencent, R.id.alarm_speed));
        // The expected address is whatever the server state gives for the alarm's raw point.
        assertEquals(server.state.address(22.5333, 113.93), text(tencent, R.id.alarm_address));
        assertMarkerAt(tencent);

        AlarmLocationParentActivity amap = openAlarm(1, 3);
        assertEquals("AMapAlarmLocationActivity", amap.getClass().getSimpleName());
        assertEquals(View.GONE, amap.findViewById(R.id.alarm_speed_ll).getVisibility());
        MapSurface.Item circle = MapScreens.map(amap).visibleItems(MapSurface.CIRCLE).get(0);
        assertEquals(500, circle.radius, 0);
        assertEquals(22.5333, circle.lat(), 1e-9);
        // Adding 0.0045° of latitude puts the point about 500 m north of the centre (1° ≈ 111 km),
        // which is the circle's edge. Seeing it proves the camera fits the whole circle, not just
        // the centre.
        assertTrue(MapScreens.map(amap).isVisible(22.5333 + 0.0045, 113.93)); // the whole fence is in view
        assertMarkerAt(amap);

        AlarmLocationParentActivity google = openAlarm(3, 5);
        assertEquals("GAlarmLocationActivity", google.getClass().getSimpleName());
        assertEquals("区域：广东省深圳市龙岗区", text(google, R.id.alarm_area));
        assertMarkerAt(google);

        AlarmLocationParentActivity baidu = openAlarm(0, 0);
        assertEquals("BAlarmLocationActivity", baidu.getClass().getSimpleName());
        assertEquals("张三的货车", text(baidu, R.id.device_name));
        assertEquals("张三的货车", ((TextView) MapScreens.map(baidu).infoWindowView().findViewById(R.id.car_name)).getText().toString());
        assertEquals(server.state.address(22.548, 114.131), text(baidu, R.id.alarm_address));
        // The screen stores the point converted by `MapMath.gcjToBd`, while the address above
        // still comes from the unconverted point.
        assertArrayEquals(MapMath.gcjToBd(22.548, 114.131), new double[]{baidu.alarm.lat, baidu.alarm.lng}, 1e-9); // the truck's place in BD-09
        assertMarkerAt(baidu);
        // `recreate` rebuilds the activity with the same intent. It must step again and show the
        // same converted point and address.
        baidu = (AlarmLocationParentActivity) shown.recreate().get(); // the phone turned: the same place and address
        MapScreens.steps(15);
        assertEquals(server.state.address(22.548, 114.131), text(baidu, R.id.alarm_address));
        assertArrayEquals(MapMath.gcjToBd(22.548, 114.131), new double[]{baidu.alarm.lat, baidu.alarm.lng}, 1e-9);
        assertMarkerAt(baidu);
    }

    /** 去监控 on an alarm's map opens the tab host (it takes fromgoocaralarm://), whose monitor centres the alarm's car: on Google. */
    @Test
    public void gotoMonitorCentresTheMonitorOnTheAlarmsCar() throws Exception {
        TabActionActivity tab = MonitorTest.boot(server, "zhangsan", "123456", 3);
        // Waits for the monitor to show all three of the account's cars before pressing its alarm
        // button.
        Session.waitFor(() -> MonitorTest.markers(tab).size() == 3);
        tab.findViewById(R.id.car_alarm_btn).performClick();
        // The intent the button recorded is passed straight to `openList`, so the list opens
        // exactly as the monitor launches it.
        AlarmLocationParentActivity alarm = openAlarm(AlarmListTest.openList(
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()), 0);
        assertEquals("张三的货车", text(alarm, R.id.device_name));
        MapScreens.map(alarm).infoWindowView().findViewById(R.id.gotoMonitor).performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Resolving through the package manager checks that the tab host declares it handles this
        // intent. A null result becomes a null name, so the failure is a mismatch rather than an
        // exception.
        ResolveInfo host = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(open, 0);
        assertEquals(TabActionActivity.class.getName(), host == null ? null : host.activityInfo.name);
        // Hands the intent to the running tab host through `newIntent` instead of starting another
        // one.
        MonitorTest.controller.newIntent(open);
        MonitorTest.showsCentred(tab, "张三的货车", "868120000000202");
        // Ends the monitor's host so the next test does not inherit it.
        MonitorTest.controller.pause().stop().destroy();
    }
}
