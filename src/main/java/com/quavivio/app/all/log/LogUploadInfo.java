/*
 * Gathers, at construction, everything a log upload carries: the signed-in account and access
 * token, app and device identity, the network type, the current time and the full text of app.log.
 * Each value is read once, so an object keeps whatever the app held when it was made.
 */
package com.quavivio.app.all.log;

import android.content.Context;
import android.os.Build;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.framework.util.DeviceUtils;
import com.quavivio.app.framework.util.NetworkUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * What a log upload sends: who and what the phone is, and the app's log file (AppLogger).
 */
public class LogUploadInfo {
    public String account;
    public String token;
    public String uniqueId;
    public String channelId;
    public String appVersion;
    public String buildDate;
    public String model;
    public String osVersion;
    public int networkType;
    public long time;
    public String log;

    public LogUploadInfo(Context context) {
        account = AllOnlineApp.sAccount;
        // No token object gives a null token rather than a failure.
        token = AllOnlineApp.sToken == null ? null : AllOnlineApp.sToken.access_token;
        uniqueId = AllOnlineApp.sUniqueID;
        channelId = AllOnlineApp.channelId(context);
        appVersion = DeviceUtils.getVersionName(context);
        buildDate = DeviceUtils.getBuildDate(context);
        model = Build.MANUFACTURER + " " + Build.MODEL;
        osVersion = "Android " + Build.VERSION.RELEASE;
        networkType = NetworkUtil.getNetworkType(context);
        // Milliseconds since the epoch.
        time = System.currentTimeMillis();
        // Only the current app.log is read; app.log.1, where AppLogger moves older lines, is not
        // included.
        log = read(AppLogger.getLogFile(context));
    }

    private static String read(File file) {
        if (!file.exists()) {
            return "";
        }
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // read returns -1 at end of file, which ends the loop.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            // Decoded as UTF-8; any read error yields an empty log rather than failing
            // construction.
            return out.toString("UTF-8");
        } catch (IOException e) {
            return "";
        }
    }
}
