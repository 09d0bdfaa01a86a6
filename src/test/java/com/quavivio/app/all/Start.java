/*
 * A runnable entry point, not a test. It starts StandInServer, runs the app from BootActivity
 * through to the tab host, writes a PNG of the boot screen and of the tab host under
 * target/screens, and prints the activity on top with the account and its device count. Native
 * graphics mode makes the drawn bitmaps hold real pixels.
 */
package com.quavivio.app.all;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.quavivio.app.all.activity.BootActivity;
import com.quavivio.app.all.activity.TabActionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.server.StandInServer;

/**
 * The start (README): runs the backend stand-in on 127.0.0.1, points the app at it, launches
 * BootActivity and lets it run to the tab host, printing the activity on top and writing a PNG
 * of each screen it passed to target/screens/. Not a test: surefire's default run skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void run() throws Exception {
        StandInServer server = StandInServer.start(0);
        try {
            AppDriver.giveAndroidId();
            AppDriver.useServer(server);
            BootActivity boot = AppDriver.start(BootActivity.class, null).get();
            View ad = boot.findViewById(R.id.ad_rl);
            // Waits, at most 100 steps, until the advert view is visible before the extra steps
            // and the first screenshot.
            for (int i = 0; i < 100 && ad.getVisibility() != View.VISIBLE; i++) {
                AppDriver.step();
            }
            for (int i = 0; i < 10; i++) { // the advert image loads in the background
                AppDriver.step();
            }
            screenshot(boot, "1-boot");
            // Up to 15 seconds for the boot flow to reach the tab host. The Intent it returns
            // starts that activity for the second screenshot.
            Intent next = AppDriver.runUntilStarted(TabActionActivity.class, 15000);
            Activity top = AppDriver.start(TabActionActivity.class, next).get();
            for (int i = 0; i < 40; i++) { // the monitor map asks for the devices and their addresses
                AppDriver.step();
            }
            screenshot(top, "2-tab-host");
            System.out.println("Activity on top: " + top.getClass().getName() + " (account " + AllOnlineApp.sAccount
                    + ", " + DeviceManager.getInstance().getDeviceCount() + " devices)");
        } finally {
            // Runs even when a step throws, so the server is always stopped.
            server.stop();
        }
    }

    private static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Width and height are at least 1, because createBitmap rejects a zero size, which a view
        // not yet laid out reports.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // Creates target/screens on first use. The result is ignored because the directory may
        // already exist.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // The quality of 100 has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + activity.getClass().getSimpleName() + " -> target/screens/" + name + ".png");
    }
}
