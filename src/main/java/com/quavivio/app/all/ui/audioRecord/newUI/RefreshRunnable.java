/*
 * Asks the conversation for the next older page from its database, anchored at the first loaded
 * message. It then goes to the UI thread to end the pull and refresh the list.
 * activity.conversation must already be set when this runs.
 */
package com.quavivio.app.all.ui.audioRecord.newUI;

import net.garroria.im.chat.GMMessage;

import java.util.List;

/** Loads the page of recordings older than those shown, then ends the pull. */
class RefreshRunnable implements Runnable {
    private final AudioListActivity activity;

    RefreshRunnable(AudioListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        List<GMMessage> shown = activity.conversation.getAllMessages();
        // With nothing loaded, Long.MAX_VALUE is passed as the anchor, a value no message id
        // exceeds.
        long oldest = shown.isEmpty() ? Long.MAX_VALUE : shown.get(0).getMsgId();
        activity.conversation.loadMoreMsgFromDB(oldest, RecordThread.PAGE);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // onRefreshComplete and the refresh touch views, hence the post to the UI thread.
                activity.mRecyclerViewWrapper.onRefreshComplete();
                activity.scheduleAdapterRefresh();
            }
        });
    }
}
