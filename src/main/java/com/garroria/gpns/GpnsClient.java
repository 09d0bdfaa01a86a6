/*
 * Polls a push server for one channel's messages and rebroadcasts each one inside this app.
 * start() keeps a single running client in a static field, guarded by the class lock. It stops any
 * client of another channel or URL, announces a channel this install has not seen before, and
 * starts a daemon thread. That thread loops run() → poll() → sleep until stop() sets the flag.
 * poll() posts the last seen id and turns each returned message into a package-limited broadcast
 * through send().
 */
package com.garroria.gpns;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The GPNS push client. Once the app has registered a channel with the push server, the client
 * fetches the channel's waiting messages every {@link #POLL_INTERVAL_MS} on a thread of its own
 * and hands each to the app as a {@link #ACTION_MESSAGE_RECEIVED} broadcast (extras
 * {@link #EXTRA_PUSH_MSG}: the message as JSON, {@link #EXTRA_CONTENT}: its text). A channel new to
 * this install is announced once with {@link #ACTION_CHANNEL_ID} (extra {@link #EXTRA_CHANNEL_ID}).
 */
public final class GpnsClient implements Runnable {
    public static final String ACTION_CHANNEL_ID = "com.garroria.gpns.intent.CHANNEL_ID";
    public static final String ACTION_MESSAGE_RECEIVED = "com.garroria.gpns.intent.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "com.garroria.gpns.intent.NOTIFICATION_OPENED";
    public static final String EXTRA_CHANNEL_ID = "channelId";
    public static final String EXTRA_PUSH_MSG = "gnpsPushMsg";
    public static final String EXTRA_CONTENT = "content";
    /**
     * The sleep follows each poll, so the real period is the poll's own duration plus this value.
     */
    public static final long POLL_INTERVAL_MS = 1000;

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * The one live client, read and replaced only inside the synchronized start() and stop().
     */
    private static GpnsClient running;

    private final Context context;
    private final String pollUrl;
    private final String channelId;
    private final OkHttpClient http = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS).build();
    /**
     * Volatile because stop() writes it on the caller's thread while the poll thread reads it.
     */
    private volatile boolean stopped;
    /**
     * Highest message id handed out so far, sent as "after". Only the poll thread touches it, and
     * each new client starts again from 0.
     */
    private long lastId;

    private GpnsClient(Context context, String pollUrl, String channelId) {
        // The application context is kept because the client lives on in a static field after the
        // calling screen is gone.
        this.context = context.getApplicationContext();
        this.pollUrl = pollUrl;
        this.channelId = channelId;
    }

    /** Receives the messages of the channel from the push server at pollUrl; a running client of another channel stops. */
    public static synchronized void start(Context context, String pollUrl, String channelId) {
        // Same channel and same URL means the current client keeps running; any other pair
        // replaces it.
        if (running != null && running.channelId.equals(channelId) && running.pollUrl.equals(pollUrl)) {
            return;
        }
        // stop() only sets a flag, so the old thread may finish its current request or sleep
        // before it exits.
        stop();
        running = new GpnsClient(context, pollUrl, channelId);
        // Remembers the last announced channel, so ACTION_CHANNEL_ID fires only when the channel
        // differs from the stored one. This happens, for example, on the first start or after a
        // channel change.
        SharedPreferences prefs = context.getSharedPreferences("gpns_client", Context.MODE_PRIVATE);
        if (!channelId.equals(prefs.getString("channel", null))) {
            prefs.edit().putString("channel", channelId).apply();
            running.send(new Intent(ACTION_CHANNEL_ID).putExtra(EXTRA_CHANNEL_ID, channelId));
        }
        // As a daemon the thread does not keep the process's JVM alive.
        Thread t = new Thread(running, "gpns-client");
        t.setDaemon(true);
        t.start();
    }

    public static synchronized void stop() {
        if (running != null) {
            running.stopped = true;
            running = null;
        }
    }

    /** What a tap on the notification of a message fires: {@link #ACTION_NOTIFICATION_OPENED} with the message. */
    public static PendingIntent openedIntent(Context context, int requestCode, String pushMsg, String content) {
        Intent intent = new Intent(ACTION_NOTIFICATION_OPENED).setPackage(context.getPackageName())
                .putExtra(EXTRA_PUSH_MSG, pushMsg).putExtra(EXTRA_CONTENT, content);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // requestCode. Two notifications sharing a requestCode would therefore both open the later
        // message.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        return PendingIntent.getBroadcast(context, requestCode, intent, flags);
    }

    @Override
    public void run() {
        // Any failure in poll(), including a missing body or malformed JSON, is swallowed and
        // retried after the sleep. An interrupt ends the thread for good.
        while (!stopped) {
            try {
                poll();
            } catch (Exception e) {
                // the server is out of reach: try again later
            }
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void poll() throws Exception {
        // For example {"channelId":"abc","after":0} on the first poll of a client.
        JSONObject body = new JSONObject().put("channelId", channelId).put("after", lastId);
        Request request = new Request.Builder().url(pollUrl).post(RequestBody.create(JSON, body.toString())).build();
        try (Response response = http.newCall(request).execute()) {
            JSONObject answer = new JSONObject(response.body().string());
            // Any code but 1 delivers nothing and leaves lastId as it was.
            if (answer.getInt("code") != 1) {
                return;
            }
            JSONArray messages = answer.getJSONArray("data");
            // Checking stopped here lets a stopped client quit in the middle of a batch. Messages
            // left over are not broadcast by this client.
            for (int i = 0; i < messages.length() && !stopped; i++) {
                JSONObject m = messages.getJSONObject(i);
                // max() keeps lastId from moving back if the server lists ids out of order.
                lastId = Math.max(lastId, m.getLong("id"));
                send(new Intent(ACTION_MESSAGE_RECEIVED).putExtra(EXTRA_PUSH_MSG, m.getString("message"))
                        .putExtra(EXTRA_CONTENT, m.getString("content")));
            }
        }
    }

    private void send(Intent intent) {
        // setPackage restricts delivery to this app's own receivers.
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }
}
