package com.quavivio.app.all.ui.audioRecord.newUI;

import android.view.View;

/** A duration of the menu: the device is told to record that long (seconds, -1 until stopped). */
class RecordTimeItemListener implements View.OnClickListener {
    private final AudioListActivity activity;
    private final int duration;

    RecordTimeItemListener(AudioListActivity activity, int duration) {
        this.activity = activity;
        this.duration = duration;
    }

    @Override
    public void onClick(View v) {
        activity.requestRecordState(duration);
    }
}
