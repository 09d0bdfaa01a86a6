/*
 * Builds the request bodies of the device audio and mode commands as ordered maps and hands them
 * to a retrofit interface made for the tracking host. getInstance keeps one client and rebuilds it
 * whenever the resolved base URL differs from the one it was built with. The two recording calls
 * return RxJava 2 observables, while getDevMode wraps its RxJava 2 request in an RxJava 1
 * observable.
 */
package com.quavivio.app.all.data;

import com.quavivio.app.all.model.bean.DevMode;
import com.quavivio.app.all.model.response.RespData;
import com.quavivio.app.framework.app.BaseApiClient;
import com.quavivio.app.newbusiness.model.md.DomainMd;
import com.quavivio.app.newbusiness.model.response.RespBase;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import io.reactivex.Observable;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The device commands of the tracking host (retrofit): each request is a POST of a JSON object of
 * named parameters, answered with {"code", "msg", "data"}. The recordings a device makes on
 * command reach the app as voice messages in the device's voice room.
 */
public class ActApiClient {

    interface Api {
        @POST("audio/record/start")
        Observable<RespBase> startAudioRecord(@Body Map<String, Object> params);

        @POST("audio/record/stop")
        Observable<RespBase> stopAudioRecord(@Body Map<String, Object> params);

        @POST("device/mode")
        Observable<RespData<DevMode>> getDevMode(@Body Map<String, Object> params);
    }

    /**
     * Shared client, replaced by getInstance whenever the resolved base URL changes; synchronized
     * so that concurrent callers never build two at once.
     */
    private static ActApiClient instance;

    private final String baseUrl;
    private final Api api;

    private ActApiClient(String baseUrl) {
        this.baseUrl = baseUrl;
        api = BaseApiClient.create(baseUrl, Api.class);
    }

    /** The client of the tracking host, or of the server the PREF_SERVER setting names. */
    public static synchronized ActApiClient getInstance() {
        String base = BaseApiClient.serverOr(DomainMd.getInstance().getCartrackingHost());
        if (instance == null || !instance.baseUrl.equals(base)) {
            instance = new ActApiClient(base);
        }
        return instance;
    }

    /** Tells the device to record for recordTime seconds (-1: until stopped). */
    public Observable<RespBase> startAudioRecord(String token, String imei, int recordTime, String account) {
        // LinkedHashMap keeps the insertion order, so the body's fields iterate as token, account,
        // imei, record_time.
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("token", token);
        params.put("account", account);
        params.put("imei", imei);
        params.put("record_time", recordTime);
        return api.startAudioRecord(params);
    }

    /** Tells the device to stop recording. */
    public Observable<RespBase> stopAudioRecord(String account, String token, String imei) {
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("token", token);
        params.put("account", account);
        params.put("imei", imei);
        return api.stopAudioRecord(params);
    }

    /** The device's working mode (RxJava 1; the answer's frame, with the DevMode as its data). */
    public rx.Observable<RespData<DevMode>> getDevMode(String token, String imei, String account) {
        final Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("token", token);
        params.put("account", account);
        params.put("imei", imei);
        // fromCallable is lazy: nothing is sent until the RxJava 1 observable is subscribed, and
        // blockingFirst then runs the RxJava 2 request and waits on the subscribing thread, so the
        // subscriber needs a background scheduler such as the RxJava 1 side of
        // RxSchedulers.Schedule. An error of the request comes out of call and reaches the RxJava
        // 1 subscriber's onError.
        return rx.Observable.fromCallable(new Callable<RespData<DevMode>>() {
            @Override
            public RespData<DevMode> call() {
                return api.getDevMode(params).blockingFirst();
            }
        });
    }
}
