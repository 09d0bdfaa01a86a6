/*
 * IM callback that asks AudioListActivity to refresh once any message in a batch is addressed to
 * its groupId. It returns at the first match, so a batch triggers at most one refresh, and it does
 * nothing once the activity is destroyed.
 */
package com.quavivio.app.all.ui.audioRecord.newUI;

import com.goomeim.client.ImClient;

import net.garroria.im.chat.GMMessage;

import java.util.List;

/** A new recording of the device's room: the list shows it. */
class ImMessageListener implements ImClient.Callback {
    private final AudioListActivity activity;

    ImMessageListener(AudioListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onMessageReceived(List<GMMessage> messages) {
        for (GMMessage m : messages) {
            if (m.getTo() == activity.groupId && !activity.isDestroyed()) {
                activity.scheduleAdapterRefresh();
                return;
            }
        }
    }
}
