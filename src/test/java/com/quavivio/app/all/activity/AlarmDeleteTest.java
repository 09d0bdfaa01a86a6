/*
 * Robolectric tests for paging and deleting alarms in one category's item list, opened from the
 * category list the way a row tap opens it. openCategory starts the item screen and steps the
 * looper until its rows are bound. tick and delete drive edit mode and the confirm dialog.
 * onServer and ids compare the server's remaining alarms with the rows still shown. At the end,
 * the item screen's result is handed back to the category list by hand to check the count it
 * shows.
 */
package com.quavivio.app.all.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshRecyclerView;
import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.AppDriver;
import com.quavivio.app.all.R;
import com.quavivio.app.all.StandInTest;
import com.quavivio.app.all.bean.AlarmCategoryItemListBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.server.AlarmPaths;
import standin.server.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test signs in through MapScreens.signIn and opens the category list with
 * AlarmListTest.openList, so the alarms come from the server's seeded state plus any raised in the
 * test.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmDeleteTest extends StandInTest {

    /** The alarms of the category at a row of the list, as a tap on the row opens them. */
    static AlarmCategoryItemListActivity openCategory(AlarmCategoryListActivity list, int row) throws Exception {
        ((RecyclerView) list.findViewById(R.id.recyclerview)).findViewHolderForAdapterPosition(row).itemView.performClick();
        // The tap starts the item screen for a result; the intent is taken from the shadow and
        // started by hand, because Robolectric does not launch it.
        Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
        AlarmCategoryItemListActivity items = AppDriver.start(AlarmCategoryItemListActivity.class, intent).get();
        // Steps up to 100 times until the first page has loaded, then two more so the rows are
        // bound and findViewHolderForAdapterPosition returns holders.
        for (int i = 0; i < 100 && items.alarmItems == null; i++) AppDriver.step();
        MapScreens.steps(2);
        return items;
    }

    static RecyclerView.ViewHolder row(AlarmCategoryItemListActivity items, int i) {
        PullToRefreshRecyclerView wrap = items.findViewById(R.id.recycler_view_wrap);
        // Returns null for a position that is not bound, so callers only use rows on screen.
        return wrap.getRefreshableView().findViewHolderForAdapterPosition(i);
    }

    private static void tick(AlarmCategoryItemListActivity items, int... rows) {
        // Each click toggles a row's checkbox, so ticking a row that select-all already ticked
        // unticks it.
        for (int r : rows) row(items, r).itemView.findViewById(R.id.cbSelect).performClick();
    }

    /** Confirms the delete dialog and waits for the answer; returns the dialog's question. */
    private static String delete(AlarmCategoryItemListActivity items) throws Exception {
        // With nothing ticked no dialog opens, and the latest-dialog lookup below would find none.
        items.findViewById(R.id.delete_btn).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // The question is read before confirming, because the confirm click dismisses the dialog.
        String text = ((TextView) d.findViewById(R.id.message1)).getText().toString();
        d.findViewById(R.id.ensureBtn).performClick();
        // Ten steps give the delete request and the list's refresh time to finish.
        MapScreens.steps(10);
        return text;
    }

    private static int onServer(int type) {
        int n = 0;
        synchronized (server.state) {
            // Counts alarms of the given type whose imei starts with the prefix, under the same
            // lock the tests use when changing server.state.
            for (State.Alarm a : server.state.alarms) if (a.type == type && a.imei.startsWith("8681200000002")) n++;
        }
        return n;
    }

    /**
     * Ids in display order, which lets whole lists be compared as strings.
     */
    private static List<String> ids(AlarmCategoryItemListActivity items) {
        List<String> out = new ArrayList<String>();
        for (AlarmCategoryItemListBean.AlarmCategoryItemData d : items.alarmItems) out.add(d.getId());
        return out;
    }

    /** 15 a page, older and newer by pulling; edit mode deletes one, several, or all but one; the count goes back to the list. */
    @Test
    public void alarmsArePagedAndDeleted() throws Exception {
        MapScreens.signIn(server, "zhangsan", 1);
        AlarmCategoryListActivity list = AlarmListTest.openList();
        // Row 2 of the category list opens the speeding alarms; the first page holds 15, starting
        // with a1.
        AlarmCategoryItemListActivity items = openCategory(list, 2);
        assertEquals("超速报警", ((TextView) items.findViewById(R.id.header_title)).getText().toString());
        assertEquals(15, items.alarmItems.size());
        assertEquals("a1", items.alarmItems.get(0).getId());

        items.findViewById(R.id.header_option).performClick(); // edit mode
        items.findViewById(R.id.delete_btn).performClick();    // nothing ticked: nothing asked
        assertNull(ShadowDialog.getLatestDialog());

        // select all, leave edit mode, come back and untick the first: only the 14 ticked go
        items.findViewById(R.id.all_item_selector).performClick();
        items.findViewById(R.id.header_option).performClick();
        items.findViewById(R.id.header_option).performClick();
        MapScreens.steps(2);
        tick(items, 0);
        // Of the 18 on the server, 14 go and 4 remain: a1, which is still shown, and a16 to a18,
        // which are not loaded yet.
        assertEquals("确定删除这14条报警吗？", delete(items));
        assertEquals(4, onServer(5));
        assertEquals("[a1]", ids(items).toString());

        // Pulling up appends the next page after a1; pulling down after raising an alarm puts that
        // new alarm first.
        items.onPullUpToRefresh(null);
        MapScreens.steps(10);
        assertEquals("[a1, a16, a17, a18]", ids(items).toString());
        State.Alarm fresh = AlarmPaths.raise(server, "868120000000201", 5, 22.52, 113.9, 99);
        items.onPullDownToRefresh(null);
        MapScreens.steps(10);
        assertEquals("[" + fresh.id + ", a1, a16, a17, a18]", ids(items).toString());

        items.findViewById(R.id.header_option).performClick();
        MapScreens.steps(2);
        tick(items, 0);
        assertEquals("确定删除这1条报警吗？", delete(items));
        items.findViewById(R.id.header_option).performClick();
        MapScreens.steps(2);
        // Rows 1 and 2 of the alarm list with a1, a16, a17 and a18 are a16 and a17. The server
        // goes from 5 (4 plus the raised one) down to 2 after deleting 1 and then 2.
        tick(items, 1, 2);
        assertEquals("确定删除这2条报警吗？", delete(items));
        assertEquals("[a1, a18]", ids(items).toString());
        assertEquals(2, onServer(5));

        items.finish();
        // The category list gets the item screen's result by hand here, since Robolectric does not
        // deliver it.
        list.onActivityResult(5, Activity.RESULT_OK, shadowOf(items).getResultIntent());
        assertEquals(1, (int) AlarmListTest.counts(list).get("超速报警")); // 18 less the 17 deleted here
    }

    /** The "other" row lists each alarm with its own type; a refused delete keeps the rows; select all deletes them all. */
    @Test
    public void otherTypesAreListedAndDeletedTogether() throws Exception {
        MapScreens.signIn(server, "zhangsan", 1);
        // Row 6 is the mixed row; each of its items shows its own type name instead of the row's
        // title.
        AlarmCategoryItemListActivity items = openCategory(AlarmListTest.openList(), 6);
        assertEquals(5, items.alarmItems.size());
        assertEquals("拆除报警", ((TextView) row(items, 0).itemView.findViewById(R.id.item_alarm_type_name)).getText().toString());
        assertEquals("疲劳驾驶报警", ((TextView) row(items, 1).itemView.findViewById(R.id.item_alarm_type_name)).getText().toString());

        synchronized (server.state) {
            // Without the token the server refuses the delete with the expired toast, and all five
            // rows are kept.
            server.state.tokens.remove(AllOnlineApp.sToken.access_token);
        }
        items.findViewById(R.id.header_option).performClick();
        MapScreens.steps(2);
        tick(items, 0);
        delete(items);
        assertEquals("登录已过期，请重新登录", ShadowToast.getTextOfLatestToast());
        assertEquals(5, items.alarmItems.size());

        synchronized (server.state) {
            server.state.tokens.put(AllOnlineApp.sToken.access_token, "zhangsan");
        }
        items.findViewById(R.id.all_item_selector).performClick();
        assertEquals("确定删除这5条报警吗？", delete(items));
        // Both types that the mixed row listed are now gone from the server, and the empty view
        // shows.
        assertEquals(0, onServer(12) + onServer(15));
        assertEquals(View.VISIBLE, items.findViewById(R.id.empty_layout).getVisibility());
    }

    /** Select all deletes the alarms not loaded too: the list's count drops to 0, also after a second select-all in the same visit. */
    @Test
    public void selectAllCountsTheAlarmsNotLoaded() throws Exception {
        for (int i = 0; i < 16; i++) AlarmPaths.raise(server, "868120000000301", 1, 23.106, 113.324, 0); // a page is 15
        MapScreens.signIn(server, "lisi", 1);
        AlarmCategoryListActivity list = AlarmListTest.openList();
        // The row is found by the label's position among the counts keys, which relies on those
        // keys coming in row order.
        AlarmCategoryItemListActivity items = openCategory(list, new ArrayList<>(AlarmListTest.counts(list).keySet()).indexOf("SOS报警"));
        assertEquals(15, items.alarmItems.size());
        items.findViewById(R.id.header_option).performClick();
        items.findViewById(R.id.all_item_selector).performClick();
        MapScreens.steps(2);
        tick(items, 0);
        // Select all counts every alarm in the category, not only the 15 loaded, so unticking one
        // leaves a question for 15, one fewer than the category holds.
        assertEquals("确定删除这15条报警吗？", delete(items));
        items.findViewById(R.id.header_option).performClick();
        // A second select-all in the same visit takes the one alarm left, so the category empties.
        items.findViewById(R.id.all_item_selector).performClick();
        delete(items);
        assertEquals(View.VISIBLE, items.findViewById(R.id.empty_layout).getVisibility());

        items.finish();
        list.onActivityResult(5, Activity.RESULT_OK, shadowOf(items).getResultIntent());
        assertEquals(0, (int) AlarmListTest.counts(list).get("SOS报警"));
    }
}
