package com.quavivio.app.framework.app;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.framework.util.StringUtils;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds server addresses from the host handed out by the domain lookup.
 */
public class BaseApiClient {

    public static String buildBaseUrl(int httpsFlag, String host) {
        if (host == null) {
            return null;
        }
        if (host.startsWith("http://") || host.startsWith("https://")) {
            return host.endsWith("/") ? host : host + "/";
        }
        return (httpsFlag == 1 ? "https://" : "http://") + host + "/";
    }

    /** The base URL of a named host ("http://host/"), or of the server the PREF_SERVER setting names instead. */
    public static String serverOr(String namedHostUrl) {
        String server = AllOnlineApp.getServerAddress();
        return StringUtils.isEmpty(server) ? namedHostUrl : "http://" + server + "/";
    }

    /** A retrofit service at the base URL: JSON requests, JSON answers as Rx Observables. */
    public static <T> T create(String baseUrl, Class<T> service) {
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS).build();
        return new Retrofit.Builder().baseUrl(baseUrl).client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build().create(service);
    }
}
