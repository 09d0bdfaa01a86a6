/*
 * The static start copies a push broadcast's extras into an intent for this IntentService. Its
 * worker thread parses the message JSON, filters out switched-off alarms, then builds and posts a
 * notification. Alarm settings are loaded again for each message, so a change applies from the
 * next push.
 */
package com.quavivio.app.all.service;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.garroria.gpns.GpnsClient;
import com.quavivio.app.all.R;
import com.quavivio.app.all.activity.AlarmSettingActivity;
import com.quavivio.app.all.activity.WarmPushActivity;
import com.quavivio.app.all.bean.BasicGPNSNotificationBuilder;
import com.quavivio.app.all.bean.PushSetting;
import com.quavivio.app.framework.util.NotificationUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles a pushed message off the main thread: an alarm of a type the alarm settings switch off
 * is dropped; any other message is shown as a notification, and an alarm is read aloud
 * (WarmPushActivity) when the settings ask for it.
 */
public class GPNSIntentService extends IntentService {

    public GPNSIntentService() {
        super("GPNSIntentService");
    }

    /** Hands the received message (a MESSAGE_RECEIVED broadcast) to the service. */
    public static void start(Context context, Intent message) {
        Intent intent = new Intent(context, GPNSIntentService.class);
        // Extras are copied only when present; an intent without them reaches onHandleIntent with
        // no push fields and is dropped there.
        if (message.getExtras() != null) {
            intent.putExtras(message.getExtras());
        }
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String pushMsg = intent.getStringExtra(GpnsClient.EXTRA_PUSH_MSG);
        String content = intent.getStringExtra(GpnsClient.EXTRA_CONTENT);
        JSONObject message;
        // A missing push message makes the JSONObject constructor throw NullPointerException,
        // which is why it is caught with malformed JSON; either way the message is dropped
        // silently.
        try {
            message = new JSONObject(pushMsg);
        } catch (JSONException | NullPointerException e) {
            return;
        }
        JSONObject extras = message.optJSONObject("extras");
        // Only extras.type 1 counts as an alarm; a message without extras is never filtered by the
        // alarm settings.
        boolean alarm = extras != null && extras.optInt("type") == 1;
        if (alarm && !AlarmSettingActivity.notifies(this, extras.optInt("alarm_type_id"))) {
            return;
        }
        PushSetting setting = AlarmSettingActivity.load(this);
        BasicGPNSNotificationBuilder builder = new BasicGPNSNotificationBuilder(this);
        builder.appName = getString(R.string.app_name);
        builder.iconId = R.drawable.ic_notify;
        // The title falls back to the raw content when the message has no title field, and the
        // full content becomes the expanded text.
        builder.pushMsgInfo = message.optString("title", content);
        builder.pushMsgInfoToMax = content;
        boolean speak = alarm && setting.sound;
        // a spoken alarm needs no notification sound of its own
        builder.notificationDefaults = Notification.DEFAULT_LIGHTS | (setting.shake ? Notification.DEFAULT_VIBRATE : 0)
                | (speak ? 0 : Notification.DEFAULT_SOUND);
        // The id is the message's id, else the hash of the content, else 0, so repeats of the same
        // content without an id reuse one id.
        NotificationUtil.showPush(this, (int) message.optLong("id", content == null ? 0 : content.hashCode()), builder,
                pushMsg, content);
        if (speak) {
            // NEW_TASK is required because a service starts the activity without an activity
            // context.
            startActivity(new Intent(this, WarmPushActivity.class).putExtra("push_mContent", content)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
