package com.quavivio.app.all.service;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.framework.app.Result;
import com.quavivio.app.newbusiness.model.response.CommunityUser;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The app's requests that wait for their answer, for work already on a background thread; the
 * answer is returned as a Result (statusCode -10: no network).
 */
public class SyncApiClient {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private final OkHttpClient client = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS).build();

    /**
     * Logs the signed-in account (accessToken) in to the community again, so its community user
     * (wallet, WeChat binding) is current; on success mResult is that user, now the app's.
     */
    public Result syncUserInfo(String accessToken, String channelId, String account) {
        Result result = new Result();
        JsonObject body = new JsonObject();
        body.addProperty("token", accessToken);
        body.addProperty("channelId", channelId);
        body.addProperty("name", account);
        Request request = new Request.Builder().url(ActivityService.url("community/account"))
                .post(RequestBody.create(JSON, body.toString())).build();
        try (Response response = client.newCall(request).execute()) {
            JsonObject answer = new JsonParser().parse(response.body().string()).getAsJsonObject();
            result.statusCode = answer.get("code").getAsInt();
            result.success = result.statusCode == 1;
            if (result.success) {
                CommunityUser user = new Gson().fromJson(answer.get("data"), CommunityUser.class);
                AllOnlineApp.setCommunityUser(user);
                result.mResult = user;
            }
        } catch (IOException | RuntimeException e) {
            result.statusCode = -10;
        }
        return result;
    }
}
