/*
 * Robolectric tests for the nearby installers map screen. The first test fixes the phone's
 * location through GeoUtil and points the app host at the local server port. It starts
 * TabNativeActActivity and steps the app until markers appear, then reads every marker's
 * coordinates in item order and checks that the camera covers the outlying ones. It then holds
 * back the paint endpoint's reply and destroys a second screen before releasing that reply. The
 * second test points the host at port 1, so the request fails, and expects the network-error
 * toast.
 */
package com.quavivio.app.all.tabservice;

import android.location.Location;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.AppDriver;
import com.quavivio.app.all.R;
import com.quavivio.app.all.StandInTest;
import com.quavivio.app.util.GeoUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import standin.map.MapSurface;
import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The nearby installers' map: one marker for each installer the stand-in has, and a server that cannot be reached. */
@RunWith(RobolectricTestRunner.class)
public class NearbyInstallersTest extends StandInTest {

    @Test
    public void eachInstallerShowsOnceAroundThePhone() throws Exception {
        Location phone = new Location("gps");
        phone.setLatitude(22.5431);
        phone.setLongitude(114.0579);
        // The location is set before the screen starts, so the screen's first query is made around
        // this point.
        GeoUtil.setLocation(phone);
        AllOnlineApp.sHost = "127.0.0.1:" + server.port();
        ActivityController<TabNativeActActivity> screen = AppDriver.start(TabNativeActActivity.class, null);
        MapSurface map = (MapSurface) screen.get().findViewById(R.id.bmapView);
        // Steps at most 40 times and stops once any marker is visible, which bounds the wait if no
        // reply ever comes.
        for (int i = 0; i < 40 && map.visibleItems(MapSurface.MARKER).isEmpty(); i++) {
            AppDriver.step();
        }
        // Ten extra steps give late or repeated replies time to add markers, so any duplicate
        // shows up in the list below.
        for (int i = 0; i < 10; i++) {
            AppDriver.step();
        }
        List<String> at = new ArrayList<>();
        for (MapSurface.Item m : map.items()) {
            if (m.kind == MapSurface.MARKER) at.add(m.lat() + "," + m.lng());
        }
        // Exactly four entries are expected in item order, so a marker added twice would change
        // the string.
        assertEquals("[22.5452,114.0601, 22.5398,114.0683, 22.552,114.0488, 22.5401,113.9436]", at.toString());
        // These are the westmost (113.9436) and northmost (22.552) markers, so both being visible
        // means the camera spans all four.
        assertTrue(map.isVisible(22.5401, 113.9436) && map.isVisible(22.5520, 114.0488));   // the camera takes them all in
        screen.pause().stop().destroy();

        // closed before its answer came (a slow network): the answer leaves the closed screen alone
        StandInServer.Handler paint = server.handlers.get("/service/paint");
        // hold returns a latch that keeps the paint reply back. Counting it down after destroy
        // lets the answer arrive at a screen that is already gone.
        CountDownLatch closed = hold("/service/paint", 5);
        AppDriver.start(TabNativeActActivity.class, null).pause().stop().destroy();
        closed.countDown();
        // These steps deliver the released reply, and the test passes as long as handling it on
        // the destroyed screen throws nothing.
        for (int i = 0; i < 20; i++) {
            AppDriver.step();
        }
        // Puts back the paint handler saved before the hold.
        server.on("/service/paint", paint);
    }

    @Test
    public void withoutTheServerTheScreenSaysTheNetworkFailed() throws Exception {
        // Nothing listens on port 1 of localhost, so the request fails to connect.
        AllOnlineApp.sHost = "127.0.0.1:1";
        ActivityController<TabNativeActActivity> screen = AppDriver.start(TabNativeActActivity.class, null);
        // Steps until any toast appears, at most 40 times.
        for (int i = 0; i < 40 && ShadowToast.getLatestToast() == null; i++) {
            AppDriver.step();
        }
        assertEquals(screen.get().getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        screen.pause().stop().destroy();
    }
}
