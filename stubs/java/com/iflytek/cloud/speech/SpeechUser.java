// Stand-in for the iflytek speech SDK (not served here): the app's login to the speech service.
package com.iflytek.cloud.speech;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * The login checks that the parameters name an app id ("appid=..."); its end is told to the
 * listener on the main thread, as the SDK does.
 */
public class SpeechUser {
    public static final int ERROR_NO_APPID = 10105;
    private static final SpeechUser USER = new SpeechUser();
    private boolean loggedIn;

    public static SpeechUser getUser() {
        return USER;
    }

    public boolean login(Context context, String user, String password, String params, final SpeechListener listener) {
        String appId = "";
        for (String pair : (params == null ? "" : params).split(",")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && kv[0].trim().equals("appid")) {
                appId = kv[1].trim();
            }
        }
        // Only params decides here; context, user and password are ignored and no server is asked,
        // unlike the iflytek SDK.
        loggedIn = !appId.isEmpty();
        final SpeechError error = loggedIn ? null : new SpeechError(ERROR_NO_APPID, "缺少 appid");
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onCompleted(error);
                }
            });
        }
        return loggedIn;
    }
}
