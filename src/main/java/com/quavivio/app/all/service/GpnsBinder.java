package com.quavivio.app.all.service;

import android.content.Context;

import com.garroria.gpns.GpnsClient;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.framework.util.PrefsUtil;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Registers this install for push messages of an account and starts the push client on the
 * channel it gets. bind() and bindChannel() block: call them off the main thread.
 */
public class GpnsBinder {
    private final Context context;

    public GpnsBinder(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The new-user guide, a page of the app's server. */
    public static String getNewUserIndicationUrl() {
        return ActivityService.url("newuser/index.html");
    }

    /** Returns true when the server registered the install; its channel id is then kept. */
    public boolean bind(String account, String password, String loginType, String uniqueId, String push, long time) {
        JsonObject body = new JsonObject();
        body.addProperty("account", account);
        body.addProperty("password", password);
        body.addProperty("loginType", loginType);
        body.addProperty("uniqueId", uniqueId);
        body.addProperty("push", push);
        body.addProperty("time", time);
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).build();
        Request request = new Request.Builder().url(ActivityService.url("gpns/bind"))
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString())).build();
        try (Response response = client.newCall(request).execute()) {
            JsonObject answer = new JsonParser().parse(response.body().string()).getAsJsonObject();
            if (answer.get("code").getAsInt() != 1) {
                return false;
            }
            AllOnlineApp.sChannelID = answer.getAsJsonObject("data").get("channelId").getAsString();
            PrefsUtil.init(context);
            PrefsUtil.put("channel_id", AllOnlineApp.sChannelID);
            GpnsClient.start(context, ActivityService.url("gpns/poll"), AllOnlineApp.sChannelID);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Binds this phone (its id) to the push channel; remembers the channel bound. */
    public boolean bindChannel(String imei, String channelId) {
        JsonObject body = new JsonObject();
        body.addProperty("imei", imei);
        body.addProperty("channelId", channelId);
        if (!post("gpns/bindChannel", body)) {
            return false;
        }
        PrefsUtil.init(context);
        PrefsUtil.put("gpns_bound_channel", channelId);
        return true;
    }

    private static boolean post(String path, JsonObject body) {
        Request request = new Request.Builder().url(ActivityService.url(path))
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString())).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return new JsonParser().parse(response.body().string()).getAsJsonObject().get("code").getAsInt() == 1;
        } catch (Exception e) {
            return false;
        }
    }
}
