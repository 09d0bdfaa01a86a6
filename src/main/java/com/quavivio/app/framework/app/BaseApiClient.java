/*
 * Gives two ways to reach the server: static helpers that build base URLs and retrofit services
 * for Rx calls, and instance methods that post a JSON body through a shared OkHttp client and
 * block until the reply is parsed into a Result. Each public request method builds its body, tags
 * it with its own apiCode and goes through post, which turns the server's code, msg and data
 * fields, or any exception, into the Result the caller reads.
 */
package com.quavivio.app.framework.app;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.log.LogUploadInfo;
import com.quavivio.app.all.service.ActivityService;
import com.quavivio.app.framework.util.StringUtils;
import com.quavivio.app.newbusiness.model.response.CommunityUser;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds server addresses from the host handed out by the domain lookup, and sends the requests
 * whose answer the caller waits for (AllOnlineApp.mApiClient): each blocks, so call it off the
 * main thread.
 */
public class BaseApiClient {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * One client for all of this instance's posts: 10 seconds to connect, 30 to read.
     */
    private final OkHttpClient client = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS).build();
    private final Gson gson = new Gson();

    /** The base URL of a named host ("http://host/"), or of the server the PREF_SERVER setting names instead. */
    public static String serverOr(String namedHostUrl) {
        String server = AllOnlineApp.getServerAddress();
        return StringUtils.isEmpty(server) ? namedHostUrl : "http://" + server + "/";
    }

    /** A retrofit service at the base URL: JSON requests, JSON answers as Rx Observables. */
    public static <T> T create(String baseUrl, Class<T> service) {
        // Each service gets its own client, with a 20-second read timeout rather than the 30 of
        // the shared client.
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS).build();
        return new Retrofit.Builder().baseUrl(baseUrl).client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build().create(service);
    }

    public static String buildBaseUrl(int httpsFlag, String host) {
        if (host == null) {
            return null;
        }
        if (host.startsWith("http://") || host.startsWith("https://")) {
            return host.endsWith("/") ? host : host + "/";
        }
        return (httpsFlag == 1 ? "https://" : "http://") + host + "/";
    }

    /** Sends the app's log and the phone's details to the server: statusCode 1 sent, -1 not sent. */
    public Result uploadLog(LogUploadInfo info) {
        return post(1040, ActivityService.url("log/upload"), gson.toJsonTree(info).getAsJsonObject());
    }

    /**
     * Logs the signed-in account (accessToken) in to the community again, so its community user
     * (wallet, WeChat binding) is current; on success mResult is that user, now the app's.
     */
    public Result syncUserInfo(String accessToken, String channelId, String account) {
        JsonObject body = new JsonObject();
        body.addProperty("token", accessToken);
        body.addProperty("channelId", channelId);
        body.addProperty("name", account);
        Result result = post(1042, ActivityService.url("community/account"), body);
        if (result.success) {
            // post leaves the data field as a JsonElement in mResult; it is parsed, stored
            // app-wide and then put back into the result in place of the raw JSON.
            CommunityUser user = gson.fromJson((JsonElement) result.mResult, CommunityUser.class);
            AllOnlineApp.setCommunityUser(user);
            result.mResult = user;
        }
        return result;
    }

    /** Asks the version check at url whether a version newer than versionName exists. */
    public Result checkVersion(String url, String versionName) {
        JsonObject body = new JsonObject();
        body.addProperty("version", versionName);
        body.addProperty("platform", "android");
        return post(1041, url, body);
    }

    /**
     * Posts the body and waits for the answer. A server's refusal keeps its code and message; no
     * answer at all gives statusCode -1. mResult is the answer's "data".
     */
    protected Result post(int apiCode, String url, JsonObject body) {
        Result result = new Result();
        result.apiCode = apiCode;
        try {
            Request request = new Request.Builder().url(url).post(RequestBody.create(JSON, body.toString())).build();
            // try-with-resources closes the response, and with it the body, even when parsing
            // fails.
            try (Response response = client.newCall(request).execute()) {
                // Any HTTP status is parsed the same way; a body that is not a JSON object, or
                // lacks code, throws and ends in the catch below.
                JsonObject answer = new JsonParser().parse(response.body().string()).getAsJsonObject();
                result.statusCode = answer.get("code").getAsInt();
                result.errcode = result.statusCode;
                result.success = result.statusCode == 1;
                JsonElement msg = answer.get("msg");
                if (msg != null && !msg.isJsonNull()) {
                    result.errorMessage = msg.getAsString();
                    result.msg = result.errorMessage;
                }
                // Null when the answer has no data field.
                result.mResult = answer.get("data");
            }
        } catch (Exception e) {
            result.statusCode = -1;
            result.success = false;
            // On failure errcode and msg stay at their defaults of 0 and null; only errorMessage
            // describes the exception.
            result.errorMessage = e.toString();
        }
        return result;
    }
}
