/*
 * Turns each incoming push intent into a broadcast for this app's own package, copying only the
 * alert string extra, then passes the original intent to
 * GMGCMBroadcastReceiver.completeWakefulIntent.
 */
package net.garroria.im.chat;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Intent;

/**
 * GCM消息监听类
 */
@SuppressLint("Registered")
public class GMGCMListenerService extends IntentService {

    public static final String TAG = "EMGcmListenerService";

    public GMGCMListenerService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        //收到GCM消息后解析出其中的参数后发广播出去
        Intent msgIntent = new Intent();
        msgIntent.setAction("com.hyphenate.sdk.push");
        // Category and package both use the app's package name, so only receivers in this app
        // match.
        msgIntent.addCategory(GMClient.getInstance().getContext().getPackageName());
        msgIntent.setPackage(GMClient.getInstance().getContext().getPackageName());
        // A missing alert key is copied through as null.
        msgIntent.putExtra("alert", intent.getExtras().getString("alert"));
        sendBroadcast(msgIntent);
        GMGCMBroadcastReceiver.completeWakefulIntent(intent);
    }
}
