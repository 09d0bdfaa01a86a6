/*
 * Sends the action button's click to AudioListActivity.showRecordTimeMenu; the contents of the
 * menu are built there, not here.
 */
package com.quavivio.app.all.ui.audioRecord.newUI;

import android.view.View;

/** The action button: choose how long to record, or stop. */
class ActionButtonListener implements View.OnClickListener {
    private final AudioListActivity activity;

    ActionButtonListener(AudioListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.showRecordTimeMenu();
    }
}
