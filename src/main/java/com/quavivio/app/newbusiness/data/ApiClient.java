package com.quavivio.app.newbusiness.data;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.framework.util.StringUtils;
import com.quavivio.app.newbusiness.model.md.DomainMd;
import com.quavivio.app.newbusiness.model.response.RespActCategory;
import com.quavivio.app.newbusiness.model.response.RespActList;
import com.quavivio.app.newbusiness.model.response.RespBase;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The newer server interface (retrofit): each request is a POST of a JSON object of named
 * parameters to the tracking host, answered with {"code", "msg", "data"}.
 */
public class ApiClient {

    interface Api {
        @POST("forgetSmsCode")
        Observable<RespBase> forgetSmsCode(@Body Map<String, Object> params);

        @POST("resetPassword")
        Observable<RespBase> resetPassword(@Body Map<String, Object> params);

        @POST("act/categories")
        Observable<RespActCategory> actCategories(@Body Map<String, Object> params);

        @POST("act/list")
        Observable<RespActList> actList(@Body Map<String, Object> params);
    }

    private static ApiClient instance;

    private final String baseUrl;
    private final Api api;

    private ApiClient(String baseUrl) {
        this.baseUrl = baseUrl;
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS).build();
        api = new Retrofit.Builder().baseUrl(baseUrl).client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build().create(Api.class);
    }

    /** The client of the tracking host, or of the server the PREF_SERVER setting names. */
    public static synchronized ApiClient getInstance() {
        String server = AllOnlineApp.getServerAddress();
        String base = StringUtils.isEmpty(server) ? DomainMd.getInstance().getCartrackingHost()
                : "http://" + server + "/";
        if (instance == null || !instance.baseUrl.equals(base)) {
            instance = new ApiClient(base);
        }
        return instance;
    }

    /** The server this client talks to ("http://host/"). */
    public String getBaseUrl() {
        return baseUrl;
    }

    /** Has an SMS code sent to the phone of the account, for resetting its password. */
    public Observable<RespBase> getForgetSmsCode(String clientType, String language, String account) {
        return api.forgetSmsCode(params("clientType", clientType, "language", language, "account", account));
    }

    /** Sets a new password for the account, proven by the SMS code. */
    public Observable<RespBase> resetPassword(String clientType, String language, String smsCode,
                                              String newPassword, String account) {
        return api.resetPassword(params("clientType", clientType, "language", language, "smsCode", smsCode,
                "newPassword", newPassword, "account", account));
    }

    /** The event categories of a city ("": of every city). */
    public Observable<RespActCategory> getActCategories(String citycode) {
        return api.actCategories(params("citycode", citycode));
    }

    /**
     * One page of the events of a category (of a city, "": every city), after the readpos of the page
     * before (0 and "0" for the first); type 1 is the community's event list. The token marks the
     * events the user signed up for.
     */
    public Observable<RespActList> getActList(String token, int type, String citycode, int category,
                                              double pointer, String readposId, long size) {
        return api.actList(params("token", token, "type", type, "citycode", citycode, "category", category,
                "pointer", pointer, "readposId", readposId, "size", size));
    }

    private static Map<String, Object> params(Object... nameValues) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            map.put((String) nameValues[i], nameValues[i + 1]);
        }
        return map;
    }
}
