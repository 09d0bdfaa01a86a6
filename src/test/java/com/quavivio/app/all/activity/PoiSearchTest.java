/*
 * Opens PoiSearchActivity with the phone placed between two stations, then waits until the map
 * shows at least two markers. Each marker is tapped in turn to open its info window, and the
 * station names and the last phone number are read from it. Pressing the window's navigation
 * button raises a dialog, and a tap on empty map closes the window. Taps are made as down and up
 * touch events at a marker's projected screen point, so the screen size set by the qualifiers
 * decides which stations are visible.
 */
package com.quavivio.app.all.activity;

import android.app.AlertDialog;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.quavivio.app.all.AppDriver;
import com.quavivio.app.all.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.map.MapSurface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The nearby gas stations: the stations around the phone, a station's info window, and navigation without the Baidu app. */
@RunWith(RobolectricTestRunner.class)
public class PoiSearchTest {

    @Test
    public void stationsNearThePhoneShowAndNavigationSaysTheMapAppIsMissing() throws Exception {
        AppDriver.reset();
        RuntimeEnvironment.setQualifiers("w640dp-h800dp");   // wide enough for two Futian stations
        MapScreens.phoneAt(22.5390, 114.0520);   // Futian, between them
        ActivityController<PoiSearchActivity> screen = AppDriver.start(PoiSearchActivity.class, null);
        PoiSearchActivity poi = screen.get();
        MapSurface map = MapScreens.map(poi);
        // Markers appear only after the search answers, so the app is stepped until two are
        // visible instead of reading them at once.
        Session.waitFor(() -> map.visibleItems(MapSurface.MARKER).size() >= 2);

        List<String> names = new ArrayList<>();
        for (MapSurface.Item station : map.visibleItems(MapSurface.MARKER)) {
            // Each tap replaces the info window, so the name is read right after the tap, while
            // the window still shows that station.
            tap(map, station.lat(), station.lng());
            names.add(((TextView) map.infoWindowView().findViewById(R.id.nameTv)).getText().toString());
        }
        // The names follow the order of visibleItems, so the expected string also fixes the
        // markers' order.
        assertEquals("[中国石化福田加油站, 中国石油深南加油站]", names.toString());
        View window = map.infoWindowView();
        // After the loop the window still shows the last station tapped, and that station's phone
        // is checked.
        assertEquals("0755-83000002", ((TextView) window.findViewById(R.id.phoneTv)).getText().toString());

        window.findViewById(R.id.poi_navi).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The navigation button shows a message dialog instead of starting navigation.
        assertEquals(poi.getString(R.string.baidu_navi_message), shadowOf(dialog).getMessage().toString());
        tap(map, 22.5300, 114.0700);   // the map beside the stations closes the window
        assertNull(map.infoWindowView());
        screen.pause().stop().destroy();
    }

    private static void tap(MapSurface map, double lat, double lng) {
        PointF at = map.toScreen(lat, lng);
        // A down and an up at the same point make the tap, 4 pixels above the projected
        // coordinate; the event times are zero because the test reads only the position.
        map.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at.x, at.y - 4, 0));
        map.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at.x, at.y - 4, 0));
    }
}
