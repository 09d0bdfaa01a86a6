package com.quavivio.app.all.service;

import android.content.Context;

import com.tencent.bugly.beta.Beta;

/**
 * Looks for a newer version of the app through Bugly's upgrade service.
 */
public class CheckVersionService {

    public static void startCheck(Context context) {
        Beta.checkUpgrade(false, true);
    }
}
