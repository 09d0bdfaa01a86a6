/*
 * Reuses the alarm category list unchanged and only shows the back button once the views are
 * bound, because this screen is opened on its own.
 */
package com.quavivio.app.all.activity;

import android.view.View;

/**
 * The alarm list reached from a push notification: the alarm categories as the monitor shows
 * them, as a screen of its own with a way back.
 */
public class AlarmListActivity extends AlarmCategoryListActivity {

    @Override
    protected void onViewsBound() {
        super.onViewsBound();
        backButton.setVisibility(View.VISIBLE);
    }
}
