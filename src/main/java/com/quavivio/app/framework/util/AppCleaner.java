/*
 * Holds two unrelated helpers: one asks the VM to collect garbage and run pending finalizers, the
 * other alerts the user with a short vibration and the default notification sound.
 */
package com.quavivio.app.framework.util;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Vibrator;

/**
 * Clean-up after the memory-heavy map screens, and the alert that a followed car started moving.
 */
public class AppCleaner {

    /** Frees what a closed map screen left behind. */
    public static void release() {
        // System.gc is only a request; runFinalization then runs the finalizers of objects already
        // found unreachable.
        System.gc();
        System.runFinalization();
    }

    /** Vibrates and plays the notification sound: the followed car started moving. */
    public static void notifyMoving(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            // Vibrates for 500 ms; a device without a vibrator skips straight to the sound.
            vibrator.vibrate(500);
        }
        Ringtone ringtone = RingtoneManager.getRingtone(context,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // getRingtone returns null when no ringtone can be made for the default URI.
        if (ringtone != null) {
            ringtone.play();
        }
    }
}
