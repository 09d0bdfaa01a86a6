/*
 * Exercises the alarm push path from registration to screen. `registerPush` signs in with map type
 * 1 and binds the push client through `GpnsBinder`, after which the server records the phone under
 * its channel. The first test then follows one alarm through the posted notification, its reading
 * aloud by `WarmPushActivity` through `TextToSpeech`, and the notification tap. That tap goes to
 * `FilterActivity`, which forwards to the alarm map, or to the alarm list for a repeated message
 * or an empty speed. The other tests cover per-type switching in `AlarmSettingActivity` and the
 * periodic message count of `NotificationTraceService`.
 */
package com.quavivio.app.all.activity;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.AppDriver;
import com.quavivio.app.all.R;
import com.quavivio.app.all.StandInTest;
import com.quavivio.app.all.service.GpnsBinder;
import com.quavivio.app.all.service.NotificationTraceService;
import com.quavivio.app.newbusiness.model.response.CommunityUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.List;

import standin.server.AlarmPaths;
import standin.server.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmPushTest extends StandInTest {
    private static final Application APP = RuntimeEnvironment.getApplication();

    /** Signs in and registers for pushes as the start does (GpnsBinder.bind); the push client then runs. */
    private static void registerPush() throws Exception {
        MapScreens.signIn(server, "zhangsan", 1);
        // The same `sTime` is stored in the app and passed to `bind`, so both hold one
        // registration time.
        AllOnlineApp.sTime = System.currentTimeMillis();
        assertTrue(new GpnsBinder(APP).bind("zhangsan", "123456", "account", AllOnlineApp.sUniqueID, "gpns", AllOnlineApp.sTime));
    }

    private static String text(Notification n) {
        // Reads the body text; a notification without `EXTRA_TEXT` throws here.
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** A pushed alarm notifies and is read aloud; its tap goes through FilterActivity to the alarm map. */
    @Test
    public void pushedAlarmNotifiesSpeaksAndOpensTheMap() throws Exception {
        registerPush();
        MapScreens.steps(4);
        // After four steps, the registration id saved under "GPNS_REG_ID" must equal the channel
        // id the app holds.
        assertEquals(AllOnlineApp.sChannelID, APP.getSharedPreferences("GPNS_REG_ID", 0).getString("GPNS_REG_ID", null));
        // Waits up to 40 steps for the server to map that channel to this phone's unique id.
        for (int i = 0; i < 40 && !server.state.gpnsPhones.containsKey(AllOnlineApp.sChannelID); i++) AppDriver.step();
        assertEquals(AllOnlineApp.sUniqueID, server.state.gpnsPhones.get(AllOnlineApp.sChannelID));

        AlarmSettingActivity settings = AppDriver.start(AlarmSettingActivity.class, null).get();
        // Turns on reading alarms aloud; the speech check below depends on it.
        settings.findViewById(R.id.alarm_setting_sound).performClick(); // read alarms aloud
        // Type code 5 with speed 96 on the first car; both the notification and the spoken text
        // must carry them.
        AlarmPaths.raise(server, "868120000000201", 5, 22.52, 113.91, 96);
        List<Notification> shown = AppDriver.notifications(1);
        assertEquals(1, shown.size());
        String content = text(shown.get(0));
        assertTrue(content, content.startsWith("张三的轿车 超速报警"));

        // The speech arrives as a started `WarmPushActivity`, which the test runs itself; it must
        // finish once it has spoken.
        Intent speak = shadowOf(APP).getNextStartedActivity();
        assertEquals(WarmPushActivity.class.getName(), speak.getComponent().getClassName());
        WarmPushActivity warm = AppDriver.start(WarmPushActivity.class, speak).get();
        MapScreens.steps(6);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertTrue(shadowOf(tts).getLastSpokenText().contains("发生超速报警（96km/h）"));
        assertTrue(warm.isFinishing());

        // Firing the content intent must start `FilterActivity` within 2000; the test then starts
        // it with that intent.
        shown.get(0).contentIntent.send();
        Intent filter = AppDriver.runUntilStarted(FilterActivity.class, 2000);
        assertNotNull(filter);
        AppDriver.start(FilterActivity.class, filter);
        Intent map = shadowOf(APP).getNextStartedActivity();
        // `AMapAlarmLocationActivity` is started because `registerPush` signed in with map type 1.
        // The screen must carry the pushed type, the speed 96 and the point.
        AlarmLocationParentActivity screen = AppDriver.start(AMapAlarmLocationActivity.class, map).get();
        MapScreens.steps(10);
        assertEquals("超速报警", screen.alarm.alarm_type);
        assertEquals(96, screen.alarm.speed);
        assertEquals(22.52, screen.alarm.lat, 1e-9);

        // a message the user has seen already opens the alarm list
        AppDriver.start(FilterActivity.class, new Intent(filter).putExtra("same_msg", filter.getStringExtra("gnps_msg")));
        assertEquals(AlarmListActivity.class.getName(), shadowOf(APP).getNextStartedActivity().getComponent().getClassName());

        // an alarm pushed with an empty speed opens the alarm list too
        synchronized (server.state) {
            // The alarm is raised with speed 7, and its queued push is rewritten from ",7,<id>,"
            // to ",,<id>,", leaving the speed field empty. Both happen under one lock, so no other
            // holder of that lock sees the push with the speed still in it.
            State.Alarm sos = AlarmPaths.raise(server, "868120000000202", 1, 22.548, 114.131, 7);
            for (State.Push push : server.state.pushes) push.message = push.message.replace(",7," + sos.id + ",", ",," + sos.id + ",");
        }
        // Two notifications exist now; only the one for the second car is tapped, picked by its
        // text prefix.
        for (Notification n : AppDriver.notifications(2)) if (text(n).startsWith("张三的货车")) n.contentIntent.send();
        Intent noSpeed = AppDriver.runUntilStarted(FilterActivity.class, 2000);
        assertNotNull(noSpeed);
        AppDriver.start(FilterActivity.class, noSpeed);
        assertNotNull(AppDriver.runUntilStarted(AlarmListActivity.class, 2000));
    }

    /** A type switched off in the alarm settings no longer notifies; the others still do; other accounts' devices never. */
    @Test
    public void typeSwitchedOffDoesNotNotify() throws Exception {
        registerPush();
        AlarmSettingActivity settings = AppDriver.start(AlarmSettingActivity.class, null).get();
        LinearLayout types = settings.findViewById(R.id.alarm_setting_types);
        // Walks the type checkboxes and clicks the one labelled with the overspeed type, switching
        // it off.
        for (int i = 0; i < types.getChildCount(); i++) {
            if (types.getChildAt(i) instanceof CheckBox && ((CheckBox) types.getChildAt(i)).getText().toString().equals("超速报警")) {
                types.getChildAt(i).performClick();
            }
        }
        // Three alarms follow: an overspeed on the first car, which is switched off; an SOS on the
        // second car; and one on another account's car. Only the SOS may notify.
        AlarmPaths.raise(server, "868120000000201", 5, 22.52, 113.91, 96);
        AlarmPaths.raise(server, "868120000000202", 1, 22.548, 114.131, 0);
        AlarmPaths.raise(server, "868120000000301", 1, 23.106, 113.324, 0); // lisi's car: not for zhangsan
        List<Notification> shown = AppDriver.notifications(2);
        assertEquals(1, shown.size());
        assertTrue(text(shown.get(0)), text(shown.get(0)).startsWith("张三的货车 SOS报警"));
    }

    /** The trace service asks for the community message count every minute and keeps it in a notification. */
    @Test
    public void traceServiceKeepsTheMessageCount() throws Exception {
        // Points the service's requests at the test server's port.
        AllOnlineApp.sHost = "127.0.0.1:" + server.port();
        // The server maps ticket "ct-test" to the account, so the counts below belong to that
        // account.
        AllOnlineApp.setCommunityUser(new Gson().fromJson("{\"uid\":\"2\",\"ticket\":\"ct-test\"}", CommunityUser.class));
        synchronized (server.state) {
            server.state.tickets.put("ct-test", "zhangsan");
        }
        // `startTrace` only starts the service; `runServices` runs it.
        NotificationTraceService.startTrace(APP);
        AppDriver.runServices();
        NotificationManager nm = (NotificationManager) APP.getSystemService(Context.NOTIFICATION_SERVICE);
        // Advancing the main looper by 60 s triggers one poll, and the steps let its answer land
        // in notification id 1.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        MapScreens.steps(10);
        assertEquals("2条新消息，1条新私信", text(shadowOf(nm).getNotification(1)));
        // One new private message should move the second count from 1 to 2 after the next minute.
        AlarmPaths.notice(server, "zhangsan", "pm", "王五：你好");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        MapScreens.steps(10);
        assertEquals("2条新消息，2条新私信", text(shadowOf(nm).getNotification(1)));
    }
}
