/*
 * Test helper that drives the app under Robolectric against a StandInServer. reset clears the
 * statics, services and singletons an earlier test left, and useServer writes the server address
 * into the app's settings. step is the heartbeat: it runs the services the app started or stopped,
 * then moves real time and the main looper's clock forward together. runUntilStarted,
 * notifications and notifiedAlarms loop over step with bounded counts.
 */
package com.quavivio.app.all;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.quavivio.app.framework.util.PrefsUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.server.AlarmPaths;
import standin.server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the backend stand-in: points the app's server setting
 * at it, and moves the main looper along in step with real time so network answers and the
 * app's timers both arrive.
 */
public class AppDriver {
    /** The services the app started, by class, as Android keeps them: one each, until it stops itself. */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The latest start id each service was given, compared with its stopSelf ids to decide whether
     * it stopped for its last start.
     */
    private static final Map<String, Integer> lastStartIds = new HashMap<>();
    /**
     * One counter for all services, never reset, so start ids are unique across the whole test
     * process and begin at 1.
     */
    private static int startId;

    /** Forgets what an earlier test left in the process: the login, the devices and the singletons. */
    public static void reset() throws Exception {
        // A push bind an earlier test started may still wait for its answer: it would set this test's channel.
        awaitPushBinds();
        AllOnlineApp.sToken = new com.quavivio.app.all.bean.Token();
        AllOnlineApp.sAccount = "";
        AllOnlineApp.sTarget = "";
        AllOnlineApp.sHost = "";
        AllOnlineApp.sTime = 0;
        AllOnlineApp.sDomainAdd = null;
        AllOnlineApp.isBindGpns = false;
        com.garroria.gpns.GpnsClient.stop();
        // Destroying runs each service's onDestroy, and clearing the map makes the next
        // runServices create fresh ones; old lastStartIds entries only matter for services in the
        // map.
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        services.clear();
        giveAndroidId();
        AppState.currentDeviceIndex = 0;
        AppState.advers = null;
        com.quavivio.app.all.activity.TabActionActivity.accountDialog = null;
        com.quavivio.app.all.activity.TabActionActivity.alive = false; // a tab host a test opened is never closed
        AllOnlineApp.setCommunityUser(null); // a community login an earlier test left
        AllOnlineApp.advers = null; // the community's adverts, asked for where a start was
        AllOnlineApp.adLat = AllOnlineApp.adLng = 0;
        // Cleared, not replaced: a receiver Robolectric made from the manifest may already hold it (WidgetProvider does).
        DeviceManager.getInstance().reset();
        // Sets each class's private static instance field to null by reflection; getDeclaredField
        // throws NoSuchFieldException if a class has no field of that name.
        for (Class<?> c : new Class<?>[]{com.quavivio.app.all.service.ActivityService.class,
                com.quavivio.app.util.AppSettings.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** Waits (at most 10 s) until no thread is in a push bind (GpnsBinder). */
    public static void awaitPushBinds() throws InterruptedException {
        // Checks every thread's stack every 50 ms, at most 200 times, and returns early once no
        // frame belongs to GpnsBinder. After the limit it returns without failing, and frames of
        // GpnsBinder's inner classes carry other names, so they do not count.
        for (int i = 0; i < 200 && Thread.getAllStackTraces().values().stream().anyMatch(stack -> java.util.Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().equals(com.quavivio.app.all.service.GpnsBinder.class.getName()))); i++) {
            Thread.sleep(50);
        }
    }

    /**
     * Gives Robolectric's phone the Android id every phone has (Robolectric leaves it unset). The app
     * reads it when it is created, which Robolectric does before a test can set it: it is read again.
     */
    public static void giveAndroidId() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        AllOnlineApp.sUniqueID = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Runs the services the app started (Robolectric only records them) as Android would: a service
     * is created at its first start, gets each start, and is destroyed once it stopped itself.
     */
    public static void runServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // getNextStartedService removes each intent it returns, so every start is handled once, in
        // the order the app made them.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = serviceName(app, intent);
            ServiceController<? extends Service> service = services.get(name);
            // One instance per class, created at its first start; later starts reuse it.
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, service);
            }
            // Example: a service started twice, with nothing else started between, gets ids 1 and
            // 2, and lastStartIds holds 2.
            lastStartIds.put(name, ++startId);
            service.withIntent(intent).startCommand(0, startId);
        }
        // An explicit stopService destroys the service whatever its start ids are; a stop for a
        // service that is not running is ignored.
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> stopped = services.remove(serviceName(app, intent));
            if (stopped != null) {
                stopped.destroy();
            }
        }
        for (java.util.Iterator<Map.Entry<String, ServiceController<? extends Service>>> it = services.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, ServiceController<? extends Service>> running = it.next();
            ShadowService shadow = shadowOf(running.getValue().get());
            int last = lastStartIds.get(running.getKey());
            // A self-stop counts only if stopSelf(id) or stopSelfResult(id) named the latest
            // start, or if neither was called with an id (both still 0). Example: with ids 3 and 5
            // given, stopSelf(3) gives 3, which differs from 5, and a sum of 3, so the service
            // keeps running.
            if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() == last || shadow.getStopSelfResultId() == last
                    || shadow.getStopSelfId() + shadow.getStopSelfResultId() == 0)) {
                running.getValue().destroy();
                it.remove();
            }
        }
    }

    private static String serviceName(Application app, Intent intent) {
        // An explicit component names the class. Otherwise the manifest is searched, and if
        // nothing matches, resolveService returns null and the next access throws
        // NullPointerException.
        return intent.getComponent() != null ? intent.getComponent().getClassName()
                : app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
    }

    /** Points the app at the stand-in ("host:port"). */
    public static void useServer(StandInServer server) {
        PrefsUtil.init(RuntimeEnvironment.getApplication());
        PrefsUtil.put(AllOnlineApp.PREF_SERVER, server == null ? "127.0.0.1:1" : "127.0.0.1:" + server.port());
    }

    /** Runs the main looper until an activity of the given class is started, or the time runs out. */
    public static Intent runUntilStarted(Class<? extends Activity> target, long maxMillis) throws InterruptedException {
        // The deadline is wall-clock time, and each pass takes at least 50 ms, so 1000 ms allows
        // about 20 steps.
        long end = System.currentTimeMillis() + maxMillis;
        while (System.currentTimeMillis() < end) {
            // Each started activity is taken off the queue here, so ones of other classes are
            // dropped and are no longer there for the caller.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(target.getName())) {
                return next;
            }
            step();
        }
        return null;
    }

    /** Lets 50 ms pass, on the clock and on the app's timers. */
    public static void step() throws InterruptedException {
        // Services go first, so what the last round started runs before time moves; checked
        // failures are wrapped so callers declare only InterruptedException.
        try {
            runServices();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // The real sleep lets network threads deliver answers, then idleFor advances the looper's
        // clock by the same 50 ms and runs the tasks due by then.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Once the app's push channel carries the account's pushes (or the time is up), raises an SOS alarm on
     * each car in turn and waits for a notification: the texts of those shown.
     */
    public static List<String> notifiedAlarms(StandInServer server, String account, String... imeis) throws Exception {
        // Waits up to 200 steps for the server's binding of the app's channel id to equal the
        // account, then goes on either way.
        for (int i = 0; i < 200 && !account.equals(server.state.gpnsBindings.get(AllOnlineApp.sChannelID)); i++) {
            step();
        }
        for (String imei : imeis) {
            AlarmPaths.raise(server, imei, 1, 22.5, 113.9, 0);
        }
        List<String> texts = new ArrayList<>();
        // Waits for only one notification, so with several cars the list can hold fewer texts than
        // there are IMEIs.
        for (Notification n : notifications(1)) {
            texts.add(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
        return texts;
    }

    /** Lets the push service the receiver starts for each message run until that many notifications are there. */
    public static List<Notification> notifications(int expected) throws InterruptedException {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Up to 100 steps, about 5 s; the returned list can hold fewer notifications than
        // expected, so the test must check its size.
        for (int i = 0; i < 100 && shadowOf(nm).getAllNotifications().size() < expected; i++) {
            step();
        }
        return shadowOf(nm).getAllNotifications();
    }

    /** Saves a login as LoginActivity does (password encrypted). */
    public static void saveAccount(String account, String password) {
        com.quavivio.app.all.bean.Account a = new com.quavivio.app.all.bean.Account();
        a.account = account;
        a.password = new com.quavivio.app.framework.util.CryptoUtils2().encrypt("PASSWORD_KEY_PLACEHOLDER", password);
        a.time = "2026-12-01 08:00:00";
        AllOnlineApp.mDb.saveAccount(a);
    }

    /** Types texts into a screen's (or dialog's) fields, given as id, text pairs, and clicks the button. */
    public static void enter(android.view.View root, int button, Object... idAndText) {
        // Walks the pairs while both halves exist, so a trailing id without a text is ignored.
        // Example: (idA, "x", idB, "y") fills two fields; a view that is not a TextView fails the
        // cast.
        for (int i = 0; i + 1 < idAndText.length; i += 2) {
            ((android.widget.TextView) root.findViewById((Integer) idAndText[i])).setText((String) idAndText[i + 1]);
        }
        root.findViewById(button).performClick();
    }

    /** Drags across the pattern view's grid points (0 to 8, row by row). */
    public static void draw(android.view.View view, int... points) {
        // The grid is three square cells across the shorter side, centred in the view. Example: a
        // 300 × 450 view has 100-px cells and a y offset of 75, so point 5 (column 2, row 1) is
        // touched at (250, 225).
        float cell = Math.min(view.getWidth(), view.getHeight()) / 3f;
        for (int i = 0; i < points.length; i++) {
            float x = (points[i] % 3 + 0.5f) * cell + (view.getWidth() - 3 * cell) / 2;
            float y = (points[i] / 3 + 0.5f) * cell + (view.getHeight() - 3 * cell) / 2;
            // The events go straight to onTouchEvent, not through dispatch: the first point
            // presses down and the rest move.
            view.onTouchEvent(android.view.MotionEvent.obtain(0, 0,
                    i == 0 ? android.view.MotionEvent.ACTION_DOWN : android.view.MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
    }

    public static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup();
    }
}
