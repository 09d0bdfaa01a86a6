/*
 * Fetches the conversation for the activity's groupId and conversationType and sets its first load
 * to PAGE messages. It then stores the conversation on the activity and asks for a list refresh.
 */
package com.quavivio.app.all.ui.audioRecord.newUI;

import net.garroria.im.chat.GMClient;
import net.garroria.im.chat.GMConversation;

/** Loads the device's voice room conversation and its latest page of recordings, off the main thread. */
class RecordThread implements Runnable {
    /**
     * Page size shared with RefreshRunnable, so each pull for older clips loads as many messages
     * as the first load.
     */
    static final int PAGE = 20;
    private final AudioListActivity activity;

    RecordThread(AudioListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        GMConversation conversation = GMClient.getInstance().chatManager()
                .getConversation(String.valueOf(activity.groupId), activity.conversationType, true);
        if (conversation != null) {
            // The latest page, read when nothing of the room is held yet.
            conversation.setFirtLoadCount(PAGE);
            // The result is discarded; the call is made for its effect of loading the first page
            // into the conversation.
            conversation.getAllMessages();
        }
        // Stored even when null, before the refresh is scheduled.
        activity.conversation = conversation;
        activity.scheduleAdapterRefresh();
    }
}
