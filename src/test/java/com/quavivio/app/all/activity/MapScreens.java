/*
 * Helpers shared by the map tests. They point the app at a StandInServer, copy device records out
 * of its state, start screens through AppSettings openers, set the phone's GPS fix, and find the
 * shown MapSurface and its lines. Everything is static and writes global state (AllOnlineApp's
 * host, account and token, AppDriver, the app's settings). signIn must therefore run before a
 * screen is opened, and each call replaces the sign-in before it.
 */
package com.quavivio.app.all.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.AppDriver;
import com.quavivio.app.all.bean.Device;
import com.quavivio.app.all.bean.DeviceState;
import com.quavivio.app.util.AppSettings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.map.MapSurface;
import standin.server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/** What the map tests share: a signed-in account, a device as the monitor holds it, the map of a screen. */
class MapScreens {
    static final Gson GSON = new Gson();

    /** Signs in as the account (a token the stand-in knows) with the server as the app's host. */
    static void signIn(StandInServer server, String account, int mapType) throws Exception {
        AppDriver.reset();
        AppDriver.useServer(server);
        AllOnlineApp.sHost = "127.0.0.1:" + server.port();
        AllOnlineApp.sAccount = account;
        // The token is written both into the app and into the server's token table, the latter
        // under the server's lock, so the server maps requests carrying it back to the account.
        AllOnlineApp.sToken.access_token = "token-" + account;
        synchronized (server.state) {
            server.state.tokens.put(AllOnlineApp.sToken.access_token, account);
        }
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setMapType(mapType);
    }

    /** The device with its state, as the monitor's device list holds it. */
    static Device device(StandInServer server, String imei) {
        synchronized (server.state) {
            // A Gson round trip turns the server's records into the app's Device and DeviceState
            // beans as new objects, so a caller may change its copy, as MapTrackTest does by
            // nulling state.
            Device d = GSON.fromJson(GSON.toJson(server.state.devices.get(imei)), Device.class);
            d.state = GSON.fromJson(GSON.toJson(server.state.states.get(imei)), DeviceState.class);
            return d;
        }
    }

    /** The screen an AppSettings opener starts from an activity, started in turn. */
    static <T extends Activity> T open(Class<T> type, Opener opener) throws Exception {
        // A bare activity acts as caller, and the intent the opener starts is taken from the
        // application's queue of started activities.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        opener.open(caller);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Fails with the started class name when the opener chose another screen than expected.
        if (!intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("started " + intent.getComponent().getClassName());
        }
        return AppDriver.start(type, intent).get();
    }

    interface Opener {
        void open(Activity caller);
    }

    /** The phone is at lat/lng (WGS-84) by GPS. */
    static void phoneAt(double lat, double lng) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Enables the GPS provider and pushes one fix through Robolectric's LocationManager
        // shadow, with 20 m accuracy and the current time.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(20);
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(l);
    }

    /** The map on the screen that is shown. */
    static MapSurface map(Activity activity) {
        List<MapSurface> found = new ArrayList<MapSurface>();
        // Searches the whole view tree and returns the first MapSurface that is shown; maps that
        // are hidden are skipped.
        collect(activity.getWindow().getDecorView(), found);
        for (MapSurface m : found) {
            if (m.isShown()) return m;
        }
        throw new AssertionError("no map shown");
    }

    private static void collect(View v, List<MapSurface> out) {
        // Collects every MapSurface in the tree, including nested ones.
        if (v instanceof MapSurface) out.add((MapSurface) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Visible lines of a colour. */
    static List<MapSurface.Item> lines(MapSurface map, int color) {
        List<MapSurface.Item> out = new ArrayList<MapSurface.Item>();
        // Compares the colour exactly, alpha included, so callers pass the full ARGB value.
        for (MapSurface.Item i : map.visibleItems(MapSurface.POLYLINE)) if (i.color == color) out.add(i);
        return out;
    }

    /**
     * Tests use counts of AppDriver steps as their way of letting posted work and server answers
     * arrive.
     */
    static void steps(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) AppDriver.step();
    }
}
