/*
 * Checks the route playback screens of all four map types against a local StandInServer that
 * already holds track points for one device. openHistory signs in and starts the screen chosen by
 * AppSettings.openRoutePlayback. seededDay works out from server state which day the screen should
 * show, so the assertions compare the screen's fields with the server's own points. Playback,
 * seeking and new queries are driven by clicks and MapScreens.steps; the second test covers the
 * screen's refusals and error toasts.
 */
package com.quavivio.app.all.activity;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quavivio.app.all.R;
import com.quavivio.app.all.bean.Device;
import com.quavivio.app.all.bean.TrackPoint;
import com.quavivio.app.all.ui.history.GHistoryActivity;
import com.quavivio.app.framework.util.TimeFormatUtil;
import com.quavivio.app.util.AppSettings;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import standin.map.MapSurface;
import standin.server.State;
import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapHistoryTest {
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

    private static HistoryParentActivity openHistory(int mapType, final Device car) throws Exception {
        MapScreens.signIn(server, "zhangsan", mapType);
        // Indexed by map type; MapScreens.open fails unless the opener starts exactly this class.
        Class<?>[] screens = {BHistoryActivity.class, AMapHistoryActivity.class, THistoryActivity.class, GHistoryActivity.class};
        return MapScreens.open(screens[mapType].asSubclass(HistoryParentActivity.class), new MapScreens.Opener() {
            public void open(Activity caller) {
                AppSettings.getInstance(caller).openRoutePlayback(caller, car);
            }
        });
    }

    /** The seeded points of the calendar day (today, or the day before if it holds more of them). */
    private static List<State.TrackPoint> seededDay(boolean[] yesterday) {
        // Midnight today in the default time zone; points in the 86400000 ms before it count as
        // yesterday, and older points are ignored.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long today = c.getTimeInMillis();
        List<State.TrackPoint> before = new ArrayList<State.TrackPoint>(), after = new ArrayList<State.TrackPoint>();
        for (State.TrackPoint t : server.state.tracks.get(CAR)) {
            if (t.time >= today) after.add(t);
            else if (t.time >= today - 86400000L) before.add(t);
        }
        // Picks the fuller day, with ties going to today, and reports the choice through the
        // one-element array so the caller knows to step the screen back a day. For example, 300
        // points before midnight and 120 after returns the 300 and sets yesterday[0].
        yesterday[0] = before.size() > after.size();
        return yesterday[0] ? before : after;
    }

    private static int drawnPoints(MapSurface map) {
        int n = 0;
        // Counts the vertices of the opaque green polylines, the colour the route is drawn in, so
        // the drawing of one query can be compared with another's.
        for (MapSurface.Item line : MapScreens.lines(map, Color.argb(255, 0, 255, 0))) n += line.lats.length;
        return n;
    }

    /** On each engine the day's points load a page at a time and play to the end; a seek jumps; a new query draws its own points only. */
    @Test
    public void playbackLoadsTheDayPageByPageAndPlaysIt() throws Exception {
        // Each pass signs in fresh and opens a new screen.
        for (int type : new int[]{1, 0, 2, 3}) {
            HistoryParentActivity history = openHistory(type, MapScreens.device(server, CAR));
            String engine = history.getClass().getSimpleName();
            boolean[] yesterday = new boolean[1];
            List<State.TrackPoint> day = seededDay(yesterday);
            if (yesterday[0]) history.findViewById(R.id.history_prev_day).performClick();
            history.findViewById(R.id.history_query).performClick();
            // Polls up to 200 single steps until the screen has selected a point; the checks below
            // expect it to be the day's last point at progress 100.
            for (int i = 0; i < 200 && history.selectedPoint == null; i++) MapScreens.steps(1);

            // The day must span more than one page, so an exact count match with the server's list
            // shows that every page was loaded.
            assertTrue(engine, day.size() > HistoryParentActivity.PAGE_SIZE);
            assertEquals(engine, day.size(), history.trackPoints.size());
            State.TrackPoint last = day.get(day.size() - 1);
            // gps_time is in seconds and the server's time in milliseconds, hence the division by
            // 1000.
            assertEquals(engine, last.time / 1000, history.selectedPoint.gps_time);
            assertEquals(engine, 100, history.progressBar.getProgress());
            assertEquals(engine, TimeFormatUtil.formatDateTime(last.time), history.timeView.getText().toString());
            assertTrue(engine, history.mileageView.getText().toString().matches("里程：[\\d.]+(米|公里)"));
            assertTrue(engine, history.mileage > 5000);
            assertTrue(engine, history.pauseCount > 0);
            MapSurface map = MapScreens.map(history);
            assertFalse(engine, MapScreens.lines(map, Color.argb(255, 0, 255, 0)).isEmpty());
            int drawn = drawnPoints(map);

            // Setting 50 and releasing the bar must move playbackIndex to half the point count by
            // integer division; for example, 301 points give index 150.
            history.progressBar.setProgress(50);
            shadowOf(history.progressBar).getOnSeekBarChangeListener().onStopTrackingTouch(history.progressBar);
            assertEquals(engine, day.size() / 2, history.playbackIndex);
            // The first play click runs playback on from there; the second pauses it, and six
            // further steps must leave the index unchanged.
            history.findViewById(R.id.history_play).performClick();
            MapScreens.steps(6);
            assertTrue(engine, history.playbackIndex > day.size() / 2);
            history.findViewById(R.id.history_play).performClick();
            int paused = history.playbackIndex;
            MapScreens.steps(6);
            assertEquals(engine, paused, history.playbackIndex);
            // Querying the same day again must draw the same number of points, so the first route
            // is not left on the map beside the new one.
            history.findViewById(R.id.history_query).performClick();
            for (int i = 0; i < 200 && history.selectedPoint == null; i++) MapScreens.steps(1);
            assertEquals(engine, drawn, drawnPoints(map));
            history.finish();
        }
    }

    /** A span that does not run forward is refused; an empty one and a failed one say so. */
    @Test
    public void emptyWrongAndFailedSpansAreTold() throws Exception {
        // A start of 23:59 on the same day no longer comes before the end, so the query is refused
        // with a toast that is checked without any steps.
        HistoryParentActivity history = openHistory(1, MapScreens.device(server, CAR));
        history.findViewById(R.id.history_start).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(23, 59);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("23:59", ((TextView) history.findViewById(R.id.history_start)).getText().toString());
        history.findViewById(R.id.history_query).performClick();
        assertEquals("开始时间应早于结束时间", ShadowToast.getTextOfLatestToast());

        // Resets the start to 00:00 and moves to the next day, a span with no seeded points, so
        // the server's empty answer gives its toast and an empty trackPoints.
        history.findViewById(R.id.history_start).performClick();
        picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(0, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        history.findViewById(R.id.history_next_day).performClick();
        history.findViewById(R.id.history_query).performClick();
        MapScreens.steps(10);
        assertEquals("该时间段内没有轨迹", ShadowToast.getTextOfLatestToast());
        assertTrue(history.trackPoints.isEmpty());

        // Clearing the server's tokens makes the app's token unknown, so the same query now fails
        // with the expired-login toast.
        synchronized (server.state) {
            server.state.tokens.clear();
        }
        history.findViewById(R.id.history_query).performClick();
        MapScreens.steps(10);
        assertEquals("登录已过期，请重新登录", ShadowToast.getTextOfLatestToast());
    }
}
