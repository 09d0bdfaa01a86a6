/*
 * Starts the advert's link as an ACTION_VIEW intent. When the advert comes from launch, it first
 * starts the main tab screen with the fromBoot flag.
 */
package com.quavivio.app.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.quavivio.app.all.activity.TabActionActivity;
import com.quavivio.app.all.bean.Adver;

/**
 * Opens the page an advert leads to; from the launch advert the main screen opens beneath it.
 */
public class AdverJumpUtil {

    public static void open(Activity activity, Adver adver, boolean fromLaunch) {
        if (fromLaunch) {
            Intent main = new Intent(activity, TabActionActivity.class);
            main.putExtra("fromBoot", true);
            // Started first, so it lies beneath the advert page and the user lands on it when
            // leaving the advert.
            activity.startActivity(main);
        }
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(adver.adverJpumpUrl)));
    }
}
