/*
 * Changes the locale of the given context's resources in place, so that later string lookups
 * through that context use the new locale.
 */
package com.quavivio.app.all.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Applies the app's settings to the screen of a session (the sign-in screen).
 */
public class SessionHelper {
    private final Context context;

    public SessionHelper(Context context) {
        this.context = context;
    }

    /** Shows the screen's texts in the given locale; null keeps the device's. */
    public void setLocale(Locale locale) {
        if (locale == null) {
            return;
        }
        Resources res = context.getResources();
        Configuration config = res.getConfiguration();
        // Skips the configuration update when the resources already use this locale.
        if (!locale.equals(config.locale)) {
            config.setLocale(locale);
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
    }
}
