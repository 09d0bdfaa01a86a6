/*
 * Wraps JSON POSTs to server paths resolved by ActivityService.url. The private call sends a body
 * and turns the answer's code, msg and data into a Result. Each public method builds its body,
 * calls it and reshapes data into the type its caller expects. bind must succeed before the push
 * client runs, since it supplies the channel id that goes to AllOnlineApp.sChannelID and
 * preferences and then to GpnsClient.start.
 */
package com.quavivio.app.all.service;

import android.content.Context;

import com.garroria.gpns.GpnsClient;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.Gson;
import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.framework.app.Result;
import com.quavivio.app.framework.util.PrefsUtil;
import com.quavivio.app.newbusiness.model.response.CommunityImageInfo;

import java.io.File;
import java.nio.file.Files;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Registers this install for push messages of an account and starts the push client on the channel
 * it gets, and posts community topics and their pictures. Each call blocks: call it off the main thread.
 */
public class GpnsBinder {
    private final Context context;

    public GpnsBinder(Context context) {
        // Keeps the application context so that a passed Activity is not held beyond its life.
        this.context = context.getApplicationContext();
    }

    /** The new-user guide, a page of the app's server. */
    public static String getNewUserIndicationUrl() {
        return ActivityService.url("newuser/index.html");
    }

    /** The vehicle violation query, a page of the app's server. */
    public static String getUrl() {
        return ActivityService.url("weizhang/index.html");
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
        Result result = call("gpns/bind", body);
        if (result == null || !result.success) {
            return false;
        }
        // A successful answer's data must be an object holding channelId. The id is set globally
        // first, then persisted, then used to start polling.
        AllOnlineApp.sChannelID = ((JsonObject) result.mResult).get("channelId").getAsString();
        PrefsUtil.init(context);
        PrefsUtil.put("channel_id", AllOnlineApp.sChannelID);
        // Polling starts only after the channel is stored, against the server's gpns/poll path.
        GpnsClient.start(context, ActivityService.url("gpns/poll"), AllOnlineApp.sChannelID);
        return true;
    }

    /** Binds this phone (its id) to the push channel; remembers the channel bound. */
    public boolean bindChannel(String imei, String channelId) {
        JsonObject body = new JsonObject();
        body.addProperty("imei", imei);
        body.addProperty("channelId", channelId);
        Result result = call("gpns/bindChannel", body);
        if (result == null || !result.success) {
            return false;
        }
        PrefsUtil.init(context);
        // Kept under its own key, separate from the channel_id that bind stores.
        PrefsUtil.put("gpns_bound_channel", channelId);
        return true;
    }

    /**
     * Posts a topic of the ticket's user to section sid (pid, toid "0" for a new topic); picsStr are
     * its uploaded pictures "img_path,w,h|...". mResult: the new topic's id. Null when the server
     * could not be reached (the caller tries again); else errcode tells a refusal (3003 and 3016
     * the ticket in use on another device, 3005 posting too often, 3021 a bad picture).
     */
    public Result addTopic(String ticket, String pid, String sid, String toid, String citycode, String content,
                           String picsStr, String redpacketId) {
        JsonObject body = new JsonObject();
        body.addProperty("ticket", ticket);
        body.addProperty("pid", pid);
        body.addProperty("sid", sid);
        body.addProperty("toid", toid);
        body.addProperty("citycode", citycode);
        body.addProperty("content", content);
        body.addProperty("pics", picsStr);
        body.addProperty("redpacketId", redpacketId);
        Result result = call("community/topic/add", body);
        if (result != null && result.success) {
            // On success the topic id replaces the raw JSON element, so data "123" becomes the
            // String "123". A refusal keeps mResult null, with errcode from the server.
            result.mResult = ((com.google.gson.JsonElement) result.mResult).getAsString();
        }
        return result;
    }

    /**
     * Uploads the picture at localPath under fileName. mResult: its CommunityImageInfo (domain and
     * img_path on the server). Null when the file cannot be read or the server not reached.
     */
    public Result uploadTopicImage(String ticket, String localPath, String fileName) {
        JsonObject body = new JsonObject();
        body.addProperty("ticket", ticket);
        body.addProperty("name", fileName);
        try {
            // The whole file is read into memory and sent as Base64 without line breaks inside the
            // JSON body, so the payload is about a third larger than the file.
            body.addProperty("content", android.util.Base64.encodeToString(
                    Files.readAllBytes(new File(localPath).toPath()), android.util.Base64.NO_WRAP));
        } catch (Exception e) {
            // Any read failure, such as a missing file, returns null before a request is made, the
            // same as an unreachable server.
            return null;
        }
        Result result = call("community/topic/image", body);
        if (result != null && result.success) {
            result.mResult = new Gson().fromJson((com.google.gson.JsonElement) result.mResult, CommunityImageInfo.class);
        }
        return result;
    }

    /** Posts body to the path; mResult is the answer's data as JSON text. Null when no answer came. */
    private Result call(String path, JsonObject body) {
        // A new client is built for each call with a 10 second connect timeout; read and write
        // timeouts keep OkHttp's defaults.
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).build();
        Request request = new Request.Builder().url(ActivityService.url(path))
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString())).build();
        try (Response response = client.newCall(request).execute()) {
            // The reply must be a JSON object with a numeric code; any parse or field error lands
            // in the catch and yields null.
            JsonObject answer = new JsonParser().parse(response.body().string()).getAsJsonObject();
            Result result = new Result();
            result.statusCode = answer.get("code").getAsInt();
            result.errcode = result.statusCode;
            // Only code 1 is success. errcode and statusCode both hold the raw code, for example
            // 3005 for posting too often.
            result.success = result.statusCode == 1;
            if (answer.has("msg") && !answer.get("msg").isJsonNull()) {
                result.errorMessage = answer.get("msg").getAsString();
            }
            if (result.success) {
                // data is set only on success, so a failed Result carries mResult null.
                result.mResult = answer.get("data");
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }
}
