/*
 * Handles the reply to the start-recording request. On success the state becomes STATE_OPENING and
 * the views update, unless the state is already STATE_RECORDING, so an open broadcast that came
 * before the reply is not overwritten. An HTTP error shows its message as a toast and leaves the
 * state unchanged.
 */
package com.quavivio.app.all.ui.audioRecord.newUI;

import android.widget.Toast;

import com.quavivio.app.all.data.ExceptionHandle;
import com.quavivio.app.all.data.RxObserver;
import com.quavivio.app.newbusiness.model.response.RespBase;

/** The device took the start command: it is opening (the room's open broadcast says when it records). */
class StartRecordCallback extends RxObserver<RespBase> {
    private final AudioListActivity activity;

    StartRecordCallback(AudioListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onNext(RespBase resp) {
        if (activity.recordState != AudioListActivity.STATE_RECORDING) {
            activity.recordState = AudioListActivity.STATE_OPENING;
            activity.updateStateViews();
        }
    }

    @Override
    public void onHttpError(ExceptionHandle.ResponeThrowable e) {
        Toast.makeText(activity, e.getErrCodeMessage(), Toast.LENGTH_SHORT).show();
    }
}
