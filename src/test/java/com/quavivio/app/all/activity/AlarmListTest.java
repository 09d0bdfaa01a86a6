/*
 * Drives the alarm category list screen against the test `server` and checks the counts it shows.
 * `openList` starts `AlarmCategoryListActivity` from an intent and steps the app until
 * `categoryItems` is filled. `counts` turns those items into an ordered name-to-number map, so a
 * whole result compares as one string. The first test reads the counts, the row views and the tab
 * badge, raises an alarm and sends the push broadcast, then signs in as another account. The
 * second test covers a device-type login and a login whose token the server has dropped.
 */
package com.quavivio.app.all.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.AppDriver;
import com.quavivio.app.all.DeviceManager;
import com.quavivio.app.all.R;
import com.quavivio.app.all.StandInTest;
import com.quavivio.app.all.bean.AlarmCategoryListBean;
import com.quavivio.app.all.widget.TabView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;

import standin.server.AlarmPaths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmListTest extends StandInTest {

    /** The category list as the monitor's alarm button opens it. */
    static AlarmCategoryListActivity openList() throws Exception {
        // The no-argument form always passes "FILTER"="user". Callers holding the intent the
        // monitor's alarm button really started use the other overload instead.
        return openList(new Intent(RuntimeEnvironment.getApplication(), AlarmCategoryListActivity.class).putExtra("FILTER", "user"));
    }

    static AlarmCategoryListActivity openList(Intent it) throws Exception {
        AlarmCategoryListActivity list = AppDriver.start(AlarmCategoryListActivity.class, it).get();
        // Polls at most 100 steps. If `categoryItems` never arrives, the screen is still returned,
        // so a failed load shows up as a null `categoryItems` and the test does not hang.
        for (int i = 0; i < 100 && list.categoryItems == null; i++) AppDriver.step();
        // Two further steps after the data is in let the rows lay out, because the first test
        // looks rows up by adapter position.
        MapScreens.steps(2);
        return list;
    }

    static Map<String, Integer> counts(AlarmCategoryListActivity list) {
        // `LinkedHashMap` keeps the items' order, so `toString` checks row order as well as
        // counts. A repeated name would keep its first position but hold the last count.
        Map<String, Integer> m = new LinkedHashMap<String, Integer>();
        for (AlarmCategoryListBean.AlarmCategoryItem i : list.categoryItems) {
            // Alias items are keyed and counted by their alias fields; all other items use the
            // plain type and count.
            m.put(i.isAlias() ? i.getAlarm_type_alias() : i.getAlarm_type(), i.isAlias() ? i.getAlarm_num_alias() : i.getAlarm_num());
        }
        return m;
    }

    /** Rows of each type with their counts, the types without a row merged into "other"; the tab badge shows; a push refreshes. */
    @Test
    public void categoriesAreCountedWithOthersMergedAndBadgeTheTab() throws Exception {
        MapScreens.signIn(server, "zhangsan", 1);
        TabActionActivity tabs = AppDriver.start(TabActionActivity.class, null).get();
        AlarmCategoryListActivity list = openList();
        // Seven rows in a fixed order; the last is the merged row, whose 5 the push below must
        // raise to 6.
        assertEquals("{SOS报警=1, 震动报警=2, 超速报警=18, 出围栏报警=2, 低电报警=1, 区域围栏报警=1, 其他报警=5}", counts(list).toString());
        RecyclerView rows = list.findViewById(R.id.recyclerview);
        // Adapter position 2 is the third row, the one counted 18 in the string above.
        View row = rows.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("超速报警", ((TextView) row.findViewById(R.id.category_name)).getText().toString());
        assertEquals("18", ((TextView) row.findViewById(R.id.category_count)).getText().toString());
        assertTrue(((TabView) tabs.findViewById(R.id.tab_info)).isIconVisible());

        // Raises an alarm with type code 15 on that device. Because the count that moves below is
        // the merged row's, this type has no row of its own.
        AlarmPaths.raise(server, "868120000000221", 15, 22.61, 114.03, 0);
        // The list only learns of the new alarm from this push broadcast. Without it, the server
        // would know about the alarm but the screen would not.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.garroria.gpns.intent.MESSAGE_RECEIVED"));
        // Waits until the merged count leaves 5 (or 100 steps pass), then requires exactly 6, so a
        // double count also fails.
        for (int i = 0; i < 100 && counts(list).get("其他报警") == 5; i++) AppDriver.step();
        assertEquals(6, (int) counts(list).get("其他报警"));

        // Signing in again and opening a fresh list shows the counts follow the current login, not
        // the earlier screen.
        MapScreens.signIn(server, "体验用户", 1);
        assertEquals("{SOS报警=1, 断电报警=1, 超速报警=2}", counts(openList()).toString());
    }

    /** A device login sees its device's alarms only; a login the server no longer knows gets the empty list. */
    @Test
    public void deviceLoginSeesItsDeviceAndAnExpiredLoginNothing() throws Exception {
        MapScreens.signIn(server, "zhangsan_a", 1);
        // A root account with id "3", one saved device and `loginType` "dev" make the list ask for
        // that device's alarms only.
        com.quavivio.app.all.bean.SubAccount root = new com.quavivio.app.all.bean.SubAccount();
        root.id = "3";
        DeviceManager.getInstance().setRootAccount(root);
        DeviceManager.getInstance().saveDevices(java.util.Arrays.asList(MapScreens.device(server, "868120000000212")));
        AllOnlineApp.loginType = "dev";
        assertEquals("{震动报警=2}", counts(openList()).toString());

        // The login type is reset to "user" so the next list takes the account path again.
        AllOnlineApp.loginType = "user";
        // Mutations of `server.state` are made under its lock, as everywhere in these tests.
        synchronized (server.state) {
            // Dropping the current access token leaves the server with no record of this login.
            server.state.tokens.remove(AllOnlineApp.sToken.access_token);
        }
        AlarmCategoryListActivity list = openList();
        // Ten extra steps give the refused request time to return; the items must stay null and
        // the empty layout must show.
        MapScreens.steps(10);
        assertEquals(null, list.categoryItems);
        assertEquals(View.VISIBLE, list.findViewById(R.id.empty_layout).getVisibility());
    }
}
