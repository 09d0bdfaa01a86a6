/*
 * Keeps one shared instance whose write joins tag and message as "tag: msg" and passes it to
 * AppLogger.d, so it reaches logcat and the log file.
 */
package com.quavivio.app.all.log;

/** Writes a line of a place (tag) to the app's own log (AppLogger), which the log upload sends. */
public class LogUtil {
    private static LogUtil instance;

    public static synchronized LogUtil getInstance() {
        if (instance == null) {
            instance = new LogUtil();
        }
        return instance;
    }

    public void write(String tag, String msg) {
        AppLogger.d(tag + ": " + msg);
    }
}
