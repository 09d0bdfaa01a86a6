/*
 * Writes each debug line to logcat and appends it, with a timestamp and level, to app.log in the
 * app's files directory. Once that file passes the limit it is renamed to app.log.1, replacing any
 * earlier one, and a fresh app.log starts, so at most two files exist.
 */
package com.quavivio.app.all.log;

import android.content.Context;
import android.util.Log;

import com.quavivio.app.all.AllOnlineApp;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's own log: each line goes to Android's log and to a file in the app's private storage,
 * which the About page's log upload sends to the server. The file keeps about the last 256 KB.
 */
public class AppLogger {
    private static final String TAG = "AllOnline";
    /**
     * 262144 bytes, checked before each write, so the file can end slightly past it.
     */
    private static final long MAX_SIZE = 256 * 1024;

    /** The log file of the app. */
    public static File getLogFile(Context context) {
        return new File(context.getFilesDir(), "app.log");
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
        write("D", msg);
    }

    /**
     * Synchronized, so two threads neither interleave their lines nor rotate the file twice.
     */
    private static synchronized void write(String level, String msg) {
        // Before the application object is set, lines reach logcat only.
        if (AllOnlineApp.mApp == null) {
            return;
        }
        File file = getLogFile(AllOnlineApp.mApp);
        if (file.length() > MAX_SIZE) {
            File old = new File(file.getParentFile(), "app.log.1");
            old.delete();
            file.renameTo(old);
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (FileWriter out = new FileWriter(file, true)) {
            out.write(time + " " + level + " " + msg + "\n");
        } catch (IOException e) {
            Log.w(TAG, "log file: " + e);
        }
    }
}
