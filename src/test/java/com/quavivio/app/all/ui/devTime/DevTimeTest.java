/*
 * Drives a device's working-mode screens against the server. openDisplay signs in, stores the
 * device locally and starts DevTimeDisplayActivity through its own start(). The tests open
 * LocateModeActivity or the DevTimeActivity editor from intents the display starts. They fill in a
 * mode fragment and leave through its back button, then poll the display's devMode for the result.
 * pick walks the date chooser and then the time chooser, feeding each result back by hand, because
 * activities built this way do not hand results to their callers.
 */
package com.quavivio.app.all.ui.devTime;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.Gson;
import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.AppDriver;
import com.quavivio.app.all.DeviceManager;
import com.quavivio.app.all.R;
import com.quavivio.app.all.StandInTest;
import com.quavivio.app.all.bean.Device;
import com.quavivio.app.all.model.bean.DevMode;
import com.quavivio.app.all.model.bean.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Collections;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A device's working mode: shown from the stand-in, set in an editor, then shown as the device took it. */
@RunWith(RobolectricTestRunner.class)
public class DevTimeTest extends StandInTest {
    /**
     * Used to copy one bean into another class through a JSON round trip.
     */
    private static final Gson GSON = new Gson();

    @Test
    public void theTimedModeChosenDayByDayReachesTheDeviceAndTheDisplayShowsIt() throws Exception {
        String imei = "868120000000201";   // online, tracking every 10 minutes
        DevTimeDisplayActivity display = openDisplay(imei);
        // The server reports mode 1 with a 10-minute interval; both the display text and
        // TrackFragment's interval field must show it.
        waitFor(() -> display.devMode.mode == 1);
        assertEquals("每10分钟定位1次", text(display, R.id.track_sub_txt));
        // start is called on the display's own devMode, and the intent it fires is taken from the
        // display's shadow.
        LocateModeActivity.start(display, display.devMode);
        LocateModeActivity locate = (LocateModeActivity) AppDriver.start(LocateModeActivity.class,
                shadowOf(display).getNextStartedActivity()).get();
        assertEquals("10", ((TrackFragment) locate.getSupportFragmentManager()
                .findFragmentById(R.id.locate_mode_frame)).interval.getText().toString());
        locate.onBackPressed();   // unchanged, and nothing to send it to: it just closes
        assertTrue(locate.isFinishing());

        display.findViewById(R.id.actionbar_right_text).performClick();
        DevTimeActivity editor = (DevTimeActivity) AppDriver.start(DevTimeActivity.class,
                shadowOf(display).getNextStartedActivity()).get();
        LoopFragment loop = (LoopFragment) open(editor, R.id.dev_time_loop);
        // Start is tomorrow at 8:00 and end is the day after at 8:00, a window of one day.
        pick(editor, loop.start, 1, 8);
        pick(editor, loop.end, 2, 8);
        loop.span.setText("2000");   // longer than the day between start and end
        loop.topbar.findViewById(R.id.actionbar_back).performClick();
        // An invalid span only raises a toast and opens no dialog; the same back tap below then
        // succeeds with a valid span.
        assertEquals(editor.getString(R.string.spantime_less_than_alive_time), ShadowToast.getTextOfLatestToast());

        loop.span.setText("60");
        loop.topbar.findViewById(R.id.actionbar_back).performClick();
        // With a valid span, leaving asks for confirmation, and the positive button sends the
        // mode.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(editor::isFinishing);
        waitFor(() -> display.devMode.mode == 3);
        // The content is pipe-separated: fields 0 and 2 are compared as text, and fields 1 and 3
        // are times in seconds, multiplied by 1000 for Calendar.
        String[] content = display.devMode.content.split("\\|");
        assertEquals("1|60", content[0] + "|" + content[2]);
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(Long.parseLong(content[1]) * 1000);
        // The start hour is read in the default time zone, the same zone in which pick set 8:00.
        assertEquals(8, start.get(Calendar.HOUR_OF_DAY));
        // a day apart, to the clock's seconds that each pick keeps
        assertEquals(24 * 60 * 60, (double) (Long.parseLong(content[3]) - Long.parseLong(content[1])), 59);
    }

    @Test
    public void aCommandSetDeviceTakesTheIntervalByCommand() throws Exception {
        String imei = "868120000000203";   // GT02, set by command sets
        DevTimeDisplayActivity display = openDisplay(imei);
        waitFor(() -> display.devMode.mode == 4);
        display.findViewById(R.id.actionbar_right_text).performClick();
        DevTimeActivity editor = (DevTimeActivity) AppDriver.start(DevTimeActivity.class,
                shadowOf(display).getNextStartedActivity()).get();
        TrackFragment track = (TrackFragment) open(editor, R.id.dev_time_track);
        AppDriver.step();
        track.interval.setText("45");
        track.topbar.findViewById(R.id.actionbar_back).performClick();
        waitFor(editor::isFinishing);
        waitFor(() -> "45".equals(display.devMode.content));
        // The server keeps the mode content as a JSON string, so "45" arrives as text.
        assertEquals("45", server.service.modes.get(imei).get("content").getAsString());
    }

    /** The display of the device, signed in as zhangsan, opened as its start() opens it. */
    private DevTimeDisplayActivity openDisplay(String imei) throws Exception {
        // Sets the app's static account and token, then registers the token in the server's state
        // while synchronized on that state.
        AllOnlineApp.sAccount = "zhangsan";
        AllOnlineApp.sToken.access_token = "token-zhangsan";
        synchronized (server.state) {
            server.state.tokens.put("token-zhangsan", "zhangsan");
        }
        // A JSON round trip turns the server's device record into the app's Device class, and
        // later into DeviceInfo.
        Device device = GSON.fromJson(GSON.toJson(server.state.devices.get(imei)), Device.class);
        DeviceManager.getInstance().saveDevices(Collections.singletonList(device));
        DevMode known = new DevMode();
        known.imei = imei;
        known.status = 1;
        // Mode 2 is the starting value, so the waits in the tests for mode 1 or 4 pass only after
        // the server's answer replaces it.
        known.mode = 2;
        // A throwaway caller activity for start(); the intent it fires is then read from the
        // application's shadow.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        DevTimeDisplayActivity.start(caller, known, GSON.fromJson(GSON.toJson(device), DeviceInfo.class));
        return (DevTimeDisplayActivity) AppDriver.start(DevTimeDisplayActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).get();
    }

    /** Picks the day daysAhead of today at hour:00 for a date field of the loop editor. */
    private static void pick(FragmentActivity host, TextView field, int daysAhead, int hour) throws Exception {
        field.performClick();
        ShadowActivity.IntentForResult forDate = shadowOf(host).getNextStartedActivityForResult();
        ChooseDateActivity dates = (ChooseDateActivity) AppDriver.start(ChooseDateActivity.class, forDate.intent).get();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, daysAhead);
        // Looks for a day cell whose private day and month fields equal the target's Calendar.DATE
        // and Calendar.MONTH. If none matches, no day is chosen and the chooser is still
        // confirmed.
        for (int i = 0; i < dates.dates.size(); i++) {
            ChooseDateActivity.DateItem d = dates.dates.get(i);
            if (d.type == ChooseDateActivity.DateItem.TYPE_DAY && field(d, "day") == day.get(Calendar.DATE)
                    && field(d, "month") == day.get(Calendar.MONTH)) {
                // Binding a fresh holder and tapping its text runs the same click handler that a
                // real cell would.
                RecyclerView.ViewHolder cell = dates.adapter.createViewHolder(dates.rvList, d.type);
                dates.adapter.bindViewHolder(cell, i);
                ((ChooseDateActivity.DateViewHolder) cell).dateText.performClick();
                break;
            }
        }
        dates.findViewById(R.id.actionbar_right_text).performClick();
        ShadowActivity.IntentForResult forTime = shadowOf(dates).getNextStartedActivityForResult();
        ChooseTimeActivity time = (ChooseTimeActivity) AppDriver.start(ChooseTimeActivity.class, forTime.intent).get();
        TimePicker picker = time.findViewById(R.id.choose_time_picker);
        picker.setHour(hour);
        picker.setMinute(0);
        time.findViewById(R.id.actionbar_right_text).performClick();
        // Results are delivered innermost first: the time goes back to the date chooser, then the
        // date chooser's result goes to the host, so that result already carries the time.
        shadowOf(dates).receiveResult(forTime.intent, shadowOf(time).getResultCode(), shadowOf(time).getResultIntent());
        shadowOf(host).receiveResult(forDate.intent, shadowOf(dates).getResultCode(), shadowOf(dates).getResultIntent());
    }

    private static int field(Object o, String name) throws Exception {
        // Reads a private int field by reflection; a missing field throws NoSuchFieldException.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(o);
    }

    /** Taps a mode until its editor shows, as one taps again while the editor still loads the device's mode. */
    private static Fragment open(FragmentActivity editor, int id) throws Exception {
        // Steps and taps again on each pass, at most 100 times; returns null if no fragment ever
        // shows.
        for (int i = 0; i < 100 && shown(editor) == null; i++) {
            AppDriver.step();
            editor.findViewById(id).performClick();
        }
        return shown(editor);
    }

    private static Fragment shown(FragmentActivity host) {
        // Pending transactions are run first, so a fragment that was committed but not yet
        // attached is found.
        host.getSupportFragmentManager().executePendingTransactions();
        return host.getSupportFragmentManager().findFragmentById(R.id.dev_time_frame);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls at most 100 steps, then asserts once more, so a timeout fails here.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            AppDriver.step();
        }
        assertTrue(condition.call());
    }
}
