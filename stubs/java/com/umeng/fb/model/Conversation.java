/*
 * Stands in for the Umeng feedback SDK (com.umeng.fb, not served): the feedback conversation of
 * this install. It is kept in the app's preferences; sync() sends the replies not yet sent to the
 * feedback server and brings back the support staff's replies. The feedback server is Umeng's
 * host, or the server the app's server setting (AllOnlineApp.PREF_SERVER) names, which every host
 * of the app follows.
 */
package com.umeng.fb.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.quavivio.app.all.AllOnlineApp;
import com.umeng.fb.SyncListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class Conversation {
    private static final String HOST = "fb.umeng.com";
    private static final String PREFS = "umeng_feedback";

    private final SharedPreferences prefs;
    private final String id;
    private final List<Reply> replies;
    private final Gson gson = new Gson();
    private final Handler main = new Handler(Looper.getMainLooper());

    private Conversation(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String saved = prefs.getString("id", null);
        if (saved == null) {
            saved = UUID.randomUUID().toString();
            prefs.edit().putString("id", saved).apply();
        }
        id = saved;
        List<Reply> list = gson.fromJson(prefs.getString("replies", "[]"), new TypeToken<List<Reply>>() {}.getType());
        replies = list;
    }

    /** The conversation as the phone keeps it. */
    public static Conversation load(Context context) {
        return new Conversation(context);
    }

    public String getId() {
        return id;
    }

    /** The messages, oldest first (the list itself: it changes as replies are added and synced). */
    public List<Reply> getReplyList() {
        return replies;
    }

    /** Adds the user's message; the next sync sends it. Call on the main thread. */
    public void addUserReply(String content) {
        Reply r = new Reply();
        r.reply_id = UUID.randomUUID().toString();
        r.content = content;
        r.type = Reply.TYPE_USER_REPLY;
        r.created_at = System.currentTimeMillis();
        r.status = Reply.STATUS_NOT_SENT;
        replies.add(r);
        save();
    }

    /** Sends the unsent messages and fetches new staff replies; the listener hears on the main thread. */
    public void sync(final SyncListener listener) {
        final List<Reply> unsent = new ArrayList<Reply>();
        long since = 0;
        for (Reply r : replies) {
            if (Reply.TYPE_USER_REPLY.equals(r.type) && !Reply.STATUS_SENT.equals(r.status)) {
                unsent.add(r);
            } else if (Reply.TYPE_DEV_REPLY.equals(r.type)) {
                since = Math.max(since, r.created_at);
            }
        }
        final JsonObject body = new JsonObject();
        body.addProperty("uid", id);
        body.add("replies", gson.toJsonTree(unsent));
        body.addProperty("since", since);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<Reply> devReplies = new ArrayList<Reply>();
                final List<String> taken = new ArrayList<String>();
                try {
                    JsonObject data = post(body);
                    for (com.google.gson.JsonElement e : data.getAsJsonArray("sent")) {
                        taken.add(e.getAsString());
                    }
                    JsonArray dev = data.getAsJsonArray("devReplies");
                    for (com.google.gson.JsonElement e : dev) {
                        Reply r = gson.fromJson(e, Reply.class);
                        r.type = Reply.TYPE_DEV_REPLY;
                        r.status = Reply.STATUS_SENT;
                        devReplies.add(r);
                    }
                } catch (Exception e) {
                    // no feedback server: nothing sent, nothing received
                }
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        List<Reply> sent = new ArrayList<Reply>();
                        for (Reply r : unsent) {
                            if (taken.contains(r.reply_id)) {
                                r.status = Reply.STATUS_SENT;
                                sent.add(r);
                            }
                        }
                        List<Reply> fresh = new ArrayList<Reply>();
                        for (Reply r : devReplies) {
                            if (!has(r.reply_id)) {
                                replies.add(r);
                                fresh.add(r);
                            }
                        }
                        Collections.sort(replies, new Comparator<Reply>() {
                            @Override
                            public int compare(Reply a, Reply b) {
                                return Long.compare(a.created_at, b.created_at);
                            }
                        });
                        save();
                        if (listener != null) {
                            listener.onSendUserReply(sent);
                            listener.onReceiveDevReply(fresh);
                        }
                    }
                });
            }
        }, "umeng-fb-sync").start();
    }

    private boolean has(String replyId) {
        for (Reply r : replies) {
            if (r.reply_id.equals(replyId)) {
                return true;
            }
        }
        return false;
    }

    private void save() {
        prefs.edit().putString("replies", gson.toJson(replies)).apply();
    }

    private static JsonObject post(JsonObject body) throws Exception {
        String server = AllOnlineApp.getServerAddress();
        String url = "http://" + (server == null || server.isEmpty() ? HOST : server) + "/feedback/sync";
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).build();
        Request request = new Request.Builder().url(url)
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString())).build();
        try (Response response = client.newCall(request).execute()) {
            JsonObject answer = new JsonParser().parse(response.body().string()).getAsJsonObject();
            if (answer.get("code").getAsInt() != 1) {
                throw new IllegalStateException(answer.get("msg").getAsString());
            }
            return answer.getAsJsonObject("data");
        }
    }
}
