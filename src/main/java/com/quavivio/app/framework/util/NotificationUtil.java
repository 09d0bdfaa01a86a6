/*
 * Posts two kinds of notification through one helper that fetches the notification manager and, on
 * Android 8 and later, creates the named channel at high importance the first time it is needed.
 * The unread count always uses the one fixed id, so each call replaces or cancels the previous
 * count, and the comment count is saved to preferences before anything is shown. A pushed message
 * goes on the alarm channel under the caller's id, its look taken from the builder and its tap
 * action from GpnsClient.
 */
package com.quavivio.app.framework.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.garroria.gpns.GpnsClient;
import com.quavivio.app.all.R;
import com.quavivio.app.all.bean.BasicGPNSNotificationBuilder;
import com.quavivio.app.all.bean.CommunityCommentCount;

/**
 * The app's notifications: one per pushed message, and one that keeps the count of unread
 * community messages.
 */
public class NotificationUtil {
    private static final String CHANNEL_ALARM = "alarm";
    private static final String CHANNEL_MESSAGE = "message";
    /**
     * One fixed id means count updates replace a single notification instead of stacking new ones.
     */
    private static final int MESSAGE_COUNT_ID = 1;

    /** Shows the unread counts; with none left the notification goes away. */
    public static void showMessageCount(Context context, CommunityCommentCount count) {
        // the community's new-comment banner shows the same count
        PrefsUtil.putLong("unread_num_comment", count == null ? 0 : count.getCount());
        NotificationManager manager = manager(context, CHANNEL_MESSAGE, R.string.notify_channel_message);
        // A null count or a total of zero or less cancels: 0 comments and 0 private messages
        // remove the notification, while 2 and 1 show a badge of 3.
        if (count == null || count.getCount() + count.getPmCnt() <= 0) {
            manager.cancel(MESSAGE_COUNT_ID);
            return;
        }
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // FLAG_IMMUTABLE exists from API 23 and newer Android versions require a mutability flag,
        // so it is added wherever it exists; FLAG_UPDATE_CURRENT refreshes an existing pending
        // intent instead of keeping stale extras.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        // The long counts are cast to int for the text and the badge; setOnlyAlertOnce keeps an
        // update from sounding again while the notification is still shown.
        NotificationCompat.Builder b = new NotificationCompat.Builder(context, CHANNEL_MESSAGE)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(context.getString(R.string.notify_message_title))
                .setContentText(context.getString(R.string.notify_message_count, (int) count.getCount(),
                        (int) count.getPmCnt()))
                .setNumber((int) (count.getCount() + count.getPmCnt()))
                .setOnlyAlertOnce(true);
        // The launch intent is null when the package has no launcher activity, and then the
        // notification has no tap action.
        if (open != null) {
            b.setContentIntent(PendingIntent.getActivity(context, 0, open, flags));
        }
        manager.notify(MESSAGE_COUNT_ID, b.build());
    }

    /** Shows a pushed message as the builder describes it; a tap reports it opened to the push receiver. */
    public static void showPush(Context context, int id, BasicGPNSNotificationBuilder builder, String pushMsg,
                                String content) {
        NotificationManager manager = manager(context, CHANNEL_ALARM, R.string.notify_channel_alarm);
        // A push with the same id as one still shown replaces it; setAutoCancel removes it on tap,
        // and the big text shows when it is expanded.
        manager.notify(id, new NotificationCompat.Builder(context, CHANNEL_ALARM)
                .setSmallIcon(builder.iconId)
                .setContentTitle(builder.appName)
                .setContentText(builder.pushMsgInfo)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(builder.pushMsgInfoToMax))
                .setDefaults(builder.notificationDefaults)
                .setAutoCancel(true)
                .setContentIntent(GpnsClient.openedIntent(context, id, pushMsg, content))
                .build());
    }

    private static NotificationManager manager(Context context, String channel, int name) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; the lookup makes creation happen once, and the
        // importance given here applies only when the channel is first created.
        if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(channel) == null) {
            manager.createNotificationChannel(new NotificationChannel(channel, context.getString(name),
                    NotificationManager.IMPORTANCE_HIGH));
        }
        return manager;
    }
}
