/*
 * Runs a one-shot version check on a named background thread, sending the installed version name
 * to the server's version endpoint and parsing a successful reply into UpdateInfo for later
 * readers.
 */
package com.quavivio.app.all.service;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.update.UpdateInfo;
import com.quavivio.app.framework.app.Result;
import com.quavivio.app.framework.util.DeviceUtils;
import com.quavivio.app.newbusiness.data.ApiClient;

/**
 * Asks the app's server whether a newer version exists (when Bugly's upgrade service is not the
 * one in use); the answer is kept in AllOnlineApp.gUpdateInfo for the About page.
 */
public class CheckVersionService {

    public static void startCheck(Context context) {
        // Read on the caller's thread so that the worker only captures a final string.
        final String version = DeviceUtils.getVersionName(context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Result result = AllOnlineApp.mApiClient.checkVersion(ApiClient.getInstance().getBaseUrl() + "version",
                        version);
                // A failed or empty answer leaves any earlier gUpdateInfo untouched.
                if (result.success && result.mResult != null) {
                    AllOnlineApp.gUpdateInfo = new Gson().fromJson((JsonElement) result.mResult, UpdateInfo.class);
                }
            }
        }, "version-check").start();
    }
}
