/*
 * Runs a started service that turns IMNotificationModel objects into system notifications and app
 * icon badge counts. Callers either start it with startIMService or pass a model in the start
 * Intent with sendNotification. onStartCommand takes the model out of the Intent, and
 * showNotification builds the notification, sets the badge and posts it. notificationManager is
 * set in onCreate, which Android runs before any onStartCommand. A counter gives each posted
 * notification its own id for as long as this service instance lives.
 */
package net.garroria.im_sdk;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import me.leolin.shortcutbadger.ShortcutBadger;

public class IMService extends Service {

    public static String logTag = IMService.class.getSimpleName();
    /**
     * Both static helpers send this action with setPackage set to the caller's own package, so the
     * Intent resolves only inside the app.
     */
    public static String serviceAction = "net.garroria.im_service";

    private NotificationManagerCompat notificationManager;
    /**
     * Resets to 0 whenever the service is recreated, so new notifications can reuse ids and
     * replace ones that are still shown.
     */
    private int notificationCounter = 0;

    public static void startIMService(Context context) {
        Intent intent = new Intent();
        intent.setAction(serviceAction);
        intent.setPackage(context.getPackageName());
        context.startService(intent);
    }

    public static void sendNotification(Context context, IMNotificationModel model) {
        Intent intent = new Intent();
        intent.setAction(serviceAction);
        intent.setPackage(context.getPackageName());
        intent.putExtra(IMNotificationModel.TAG, model);
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = NotificationManagerCompat.from(getBaseContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(logTag, "IM Service started!");

        // With START_STICKY the system may restart the service with a null Intent, so the extra is
        // only read when an Intent exists.
        if (intent != null) {
            try {
                IMNotificationModel model = intent.getParcelableExtra(IMNotificationModel.TAG);
                if (model != null) {
                    showNotification(model);
                }
            } catch (Exception e) {
                // A failure is logged and swallowed, so one bad model does not stop the service.
                Log.d(logTag, String.valueOf(e.getMessage()), e);
            }
        }
        // Asks the system to recreate the service if it is killed.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only the started path is supported; binding returns null.
        return null;
    }

    private void showNotification(IMNotificationModel model) {
        //通知
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getBaseContext())
                .setContentTitle(model.getTitle())
                .setContentText(model.getConatentText())
                .setSmallIcon(model.getSmallIconID())
                .setDefaults(model.getNotificationDefault())
                .setLargeIcon(model.getLargeIcon())
                .setWhen(model.getCurrentTimeInMillSecond())
                .setAutoCancel(model.isAutoCancel());

        //角标
        if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
            // On Xiaomi the badge count is attached to a Notification built at this point, before
            // the content intent is added; on other devices the count is applied to the launcher
            // directly.
            ShortcutBadger.applyNotification(getBaseContext(), builder.build(), model.getBadgerNum());
        } else {
            ShortcutBadger.applyCount(getApplicationContext(), model.getBadgerNum());
        }

        //通知intent跳转
        PendingIntent pendingIntent = model.getPendingIntent();
        // setContentIntent is only called when the model carries a PendingIntent.
        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent);
        }

        // Post-increment: the first notification gets id 0, the next 1, and so on, so earlier ones
        // are not replaced.
        notificationManager.notify(notificationCounter++, builder.build());
    }
}
