/*
 * Posts a single notification counting the messages that arrived since the last reset. A room
 * muted in its settings adds nothing to the count. Every call that raises the count rebuilds the
 * same notification, with the same id, showing the running total. reset() sets the count back to
 * zero and removes the notification. Both methods are synchronized, because messages arrive on IM
 * threads while reset comes from a screen.
 */
package com.goomeim.session;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.quavivio.app.all.R;
import com.quavivio.app.framework.util.PrefsUtil;

import net.garroria.im.chat.GMClient;
import net.garroria.im.chat.GMMessage;

import java.util.List;

/**
 * Tells of messages that arrive while no chat screen is open: one notification with the number of
 * new messages, cleared by {@link #reset()} when a chat screen shows them.
 */
public class ChatNotifier {
    /**
     * One fixed id, so each new notification replaces the previous one instead of adding another.
     */
    static final int NOTIFICATION_ID = 0x1a1;
    private static final String CHANNEL = "im_messages";

    private final Context context;
    /**
     * Running total since the last reset(), not the size of one batch. For example, two batches of
     * 2 and 3 messages, with one of the 3 in a muted room, leave a count of 4.
     */
    private int count;

    public ChatNotifier(Context context) {
        this.context = context.getApplicationContext();
    }

    public synchronized void onNewMessages(List<GMMessage> messages) {
        int before = count;
        for (GMMessage message : messages) {
            // A room muted in its settings (屏蔽群消息, stored as GmChatSettingsActivity does) counts none.
            if (!PrefsUtil.getBoolean("group_msg_unnotify" + GMClient.getInstance().getCurrentUserId()
                    + message.getConversationId(), false)) {
                count++;
            }
        }
        // If every message was muted, the existing notification is left as it was instead of being
        // posted again.
        if (count == before) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // From API 26 a notification needs a channel. Creating a channel that already exists is a
        // no-op, so the call is safe to repeat.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    context.getString(R.string.im_new_messages_channel), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(R.drawable.ease_default_avatar)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.im_new_messages, count))
                .setAutoCancel(true);
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    /** The new messages are seen: the count starts again and the notification goes. */
    public synchronized void reset() {
        count = 0;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(NOTIFICATION_ID);
    }
}
