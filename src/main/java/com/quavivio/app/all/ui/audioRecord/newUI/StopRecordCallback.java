/*
 * Handles the reply to the stop-recording request. Success moves the state to STATE_CLOSING and
 * updates the views, unless the close broadcast has already set STATE_CLOSED. On an HTTP error the
 * progress dialog is dismissed and the message shown as a toast, with the state left unchanged.
 */
package com.quavivio.app.all.ui.audioRecord.newUI;

import android.widget.Toast;

import com.quavivio.app.all.data.ExceptionHandle;
import com.quavivio.app.all.data.RxObserver;
import com.quavivio.app.newbusiness.model.response.RespBase;

/** The device took the stop command: it is closing (the room's close broadcast says when it stopped). */
class StopRecordCallback extends RxObserver<RespBase> {
    private final AudioListActivity activity;

    StopRecordCallback(AudioListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onNext(RespBase resp) {
        if (activity.recordState != AudioListActivity.STATE_CLOSED) {
            activity.recordState = AudioListActivity.STATE_CLOSING;
            activity.updateStateViews();
        }
    }

    @Override
    public void onHttpError(ExceptionHandle.ResponeThrowable e) {
        activity.dismissProgressDialog();
        Toast.makeText(activity, e.getErrCodeMessage(), Toast.LENGTH_SHORT).show();
    }
}
