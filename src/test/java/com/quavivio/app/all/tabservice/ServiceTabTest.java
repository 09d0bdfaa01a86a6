/*
 * Drives the service tab through its host screen. openTab taps the tab button in TabActionActivity
 * and builds TabServiceActivity from the intent that tap starts. The first test waits for the
 * server's four services, taps three of them and checks which screen each one starts. It then
 * drags a cell to the front and reopens the tab to check that the order survived. The second test
 * points at a closed port and checks that the grid keeps its content. titles reads the adapter,
 * not the child views.
 */
package com.quavivio.app.all.tabservice;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.AppDriver;
import com.quavivio.app.all.R;
import com.quavivio.app.all.StandInTest;
import com.quavivio.app.all.activity.PoiSearchActivity;
import com.quavivio.app.all.activity.TabActionActivity;
import com.quavivio.app.all.activity.TabCommunityActivity;
import com.quavivio.app.all.activity.ThirdServiceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The service tab: the stand-in's services, each opening its screen, and a drag that reorders them for good. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTabTest extends StandInTest {

    @Test
    public void servicesOpenTheirScreensAndADraggedOrderStaysAfterARestart() throws Exception {
        AllOnlineApp.sHost = "127.0.0.1:" + server.port();
        ActivityController<TabServiceActivity> tab = openTab();
        GridView grid = tab.get().findViewById(R.id.localGridView);
        // waitFor fails here if the adapter's titles never match the server's four services in
        // this order within 100 steps.
        waitFor(grid, "[社区, 附近加油站, 车主服务, 违章查询]");

        Class<?>[] opens = {TabCommunityActivity.class, PoiSearchActivity.class, ThirdServiceActivity.class};
        for (int i = 0; i < opens.length; i++) {
            // Position and id are both i; only the first three cells are tapped, and the fourth is
            // not opened.
            grid.performItemClick(grid.getChildAt(i), i, i);
            // getNextStartedActivity consumes the intent, so each pass sees only the screen that
            // its own tap started.
            Intent started = shadowOf(tab.get()).getNextStartedActivity();
            assertEquals(opens[i].getName(), started.getComponent().getClassName());
            if (i == 2) {
                // Only the third service is checked for a url extra, built from the server's base
                // address.
                assertEquals(server.base() + "service/index.html", started.getStringExtra("url"));
            }
        }

        // Dragging from index 2 to 0 puts that cell first and shifts the two before it one place
        // right, as the next assertion expects.
        drag(grid, 2, 0);   // 车主服务 to the front
        assertEquals("[车主服务, 社区, 附近加油站, 违章查询]", titles(grid).toString());
        // The first activity is destroyed before the second opens, so the order seen next cannot
        // come from the first one's adapter.
        tab.pause().stop().destroy();

        ActivityController<TabServiceActivity> again = openTab();
        GridView grid2 = again.get().findViewById(R.id.localGridView);
        // Uses fixed steps rather than waitFor: the list must have time to arrive, and the check
        // is that the dragged order still holds afterwards.
        for (int i = 0; i < 20; i++) {
            AppDriver.step();   // the server's list arrives
        }
        assertEquals("[车主服务, 社区, 附近加油站, 违章查询]", titles(grid2).toString());
        again.get().onBackPressed();   // back to the tab host
        // Pressing back on the tab finishes it rather than staying open.
        assertTrue(again.get().isFinishing());
        again.pause().stop().destroy();
    }

    @Test
    public void withoutTheServerTheTabSaysSoAndKeepsWhatItShows() throws Exception {
        AllOnlineApp.sHost = "127.0.0.1:1";
        ActivityController<TabServiceActivity> tab = openTab();
        GridView grid = tab.get().findViewById(R.id.localGridView);
        // The snapshot is taken before any step, so the comparison shows that the failed request
        // left the adapter unchanged.
        List<String> before = titles(grid);
        for (int i = 0; i < 40 && ShadowToast.getLatestToast() == null; i++) {
            AppDriver.step();
        }
        assertEquals(tab.get().getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        assertEquals(before, titles(grid));
        tab.pause().stop().destroy();
    }

    private static ActivityController<TabServiceActivity> openTab() {
        TabActionActivity host = AppDriver.start(TabActionActivity.class, null).get();
        host.findViewById(R.id.tab_service).performClick();
        // setup() runs the full create, start and resume sequence on the exact intent the host
        // started, so the host's extras reach the tab.
        return Robolectric.buildActivity(TabServiceActivity.class, shadowOf(host).getNextStartedActivity()).setup();
    }

    /** Long-presses the cell at from, moves it over the cell at to and lets go. */
    private static void drag(GridView grid, int from, int to) throws Exception {
        // Cells are taken by child index, which equals adapter position only while the grid is
        // unscrolled with all cells laid out.
        View a = grid.getChildAt(from), b = grid.getChildAt(to);
        long t = SystemClock.uptimeMillis();
        // The centre of each cell is computed in the grid's own coordinates, which is the frame
        // its touch events use.
        float ax = a.getLeft() + a.getWidth() / 2f, ay = a.getTop() + a.getHeight() / 2f;
        // All three events share downTime t, so the grid sees down, move and up as one gesture.
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, ax, ay, 0));
        for (int i = 0; i < 16; i++) {
            AppDriver.step();   // long enough for a long press
        }
        float bx = b.getLeft() + b.getWidth() / 2f, by = b.getTop() + b.getHeight() / 2f;
        grid.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, bx, by, 0));
        for (int i = 0; i < 12; i++) {
            AppDriver.step();   // the cells slide over
        }
        // Lifting at the target cell's centre drops the dragged cell there; the last step lets the
        // drop finish.
        grid.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, bx, by, 0));
        AppDriver.step();
    }

    private static void waitFor(GridView grid, String titles) throws Exception {
        // Compares the string form of the titles on each step, at most 100 times, then asserts so
        // a timeout reports both lists.
        for (int i = 0; i < 100 && !titles.equals(titles(grid).toString()); i++) {
            AppDriver.step();
        }
        assertEquals(titles, titles(grid).toString());
    }

    private static List<String> titles(GridView grid) {
        List<String> titles = new ArrayList<>();
        // Each adapter item is cast to GridViewItem; any other item type throws
        // ClassCastException.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            titles.add(((GridViewItem) grid.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }
}
