/*
 * Finishes AudioListActivity directly when the back button is clicked.
 */
package com.quavivio.app.all.ui.audioRecord.newUI;

import android.view.View;

class BackButtonListener implements View.OnClickListener {
    private final AudioListActivity activity;

    BackButtonListener(AudioListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
