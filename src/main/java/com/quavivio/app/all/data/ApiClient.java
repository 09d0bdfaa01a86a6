/*
 * Builds each card or device request as an ordered name-to-value map and sends it through a
 * retrofit interface made for the resolved tracking host. The card calls go through params, which
 * puts the four common fields cp, account, target and token first and then appends the call's own
 * pairs. The device calls go through named, which takes only the pairs given. getInstance keeps
 * one client and rebuilds it when the base URL changes, so every call goes to the host resolved at
 * that moment. sendCmd first turns its RequestBody back into a plain object so that it can be
 * nested as one field of the map.
 */
package com.quavivio.app.all.data;

import com.google.gson.Gson;
import com.quavivio.app.all.model.response.RespRenewWlCard;
import com.quavivio.app.all.model.response.RespSendCmd;
import com.quavivio.app.all.model.response.RespTypeCmds;
import com.quavivio.app.all.model.response.RespWLCardExpire;
import com.quavivio.app.all.model.response.RespWLCardInfo;
import com.quavivio.app.all.model.response.RespWLCardRecharge;
import com.quavivio.app.framework.app.BaseApiClient;
import com.quavivio.app.newbusiness.model.md.DomainMd;
import com.quavivio.app.newbusiness.model.response.RespBase;

import java.io.IOException;

import java.util.LinkedHashMap;
import java.util.Map;

import io.reactivex.Observable;
import okhttp3.RequestBody;
import okio.Buffer;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The card and device interface (retrofit): each request is a POST of a JSON object of named
 * parameters to the tracking host, naming the client (cp), the account, the target account it looks
 * at and the access token; answered with {"code", "msg", "data"}.
 */
public class ApiClient {

    interface Api {
        @POST("wlcard/expire")
        Observable<RespWLCardExpire> wlCardExpire(@Body Map<String, Object> params);

        @POST("wlcard/records")
        Observable<RespWLCardRecharge> wlCardRecords(@Body Map<String, Object> params);

        @POST("wlcard/info")
        Observable<RespWLCardInfo> wlCardInfo(@Body Map<String, Object> params);

        @POST("wlcard/renew")
        Observable<RespRenewWlCard> renewWlCard(@Body Map<String, Object> params);

        @POST("device/time")
        Observable<RespBase> setDeviceTime(@Body Map<String, Object> params);

        @POST("device/typeCmds")
        Observable<RespTypeCmds> getTypeCmds(@Body Map<String, Object> params);

        @POST("device/sendCmd")
        Observable<RespSendCmd> sendCmd(@Body Map<String, Object> params);
    }

    private static ApiClient instance;

    private final String baseUrl;
    private final Api api;

    private ApiClient(String baseUrl) {
        this.baseUrl = baseUrl;
        api = BaseApiClient.create(baseUrl, Api.class);
    }

    /** The client of the tracking host, or of the server the PREF_SERVER setting names. */
    public static synchronized ApiClient getInstance() {
        String base = BaseApiClient.serverOr(DomainMd.getInstance().getCartrackingHost());
        // Comparing the stored baseUrl with the newly resolved one makes a changed server setting
        // take effect on the next getInstance call without a restart.
        if (instance == null || !instance.baseUrl.equals(base)) {
            instance = new ApiClient(base);
        }
        return instance;
    }

    /**
     * How the SIM cards of target's devices that expired or expire within the months are
     * distributed ("expired-expiring"); range "0-0" takes every card.
     */
    public Observable<RespWLCardExpire> getWlCardExpire(String cp, String account, String target, String token,
                                                        int months, String range) {
        // Example: months 3 and range "0-0" give the body {cp, account, target, token, months: 3,
        // range: "0-0"} in that order.
        return api.wlCardExpire(params(cp, account, target, token, "months", months, "range", range));
    }

    /** A page of those cards with their device, expiry and renewal price; distribute as getWlCardExpire gave it. */
    public Observable<RespWLCardRecharge> getWlCardRecharge(String cp, String account, String target, String token,
                                                            int months, String range, int offset, int size,
                                                            String distribute) {
        return api.wlCardRecords(params(cp, account, target, token, "months", months, "range", range,
                "offset", offset, "size", size, "distribute", distribute));
    }

    /** The SIM card of the device with that phone number. */
    public Observable<RespWLCardInfo> getWlCardInfo(String cp, String account, String target, String token,
                                                    String phone) {
        return api.wlCardInfo(params(cp, account, target, token, "phone", phone));
    }

    /**
     * Makes the order that renews the cards (numbers, comma-separated), to be paid on payPlat in
     * payManner (1, 1: WeChat; 3, 5: the wallet); source names where it was asked ("app").
     */
    public Observable<RespRenewWlCard> renewWlCard(String cp, String account, String target, String token,
                                                   String source, int payPlat, int payManner, String msisdns) {
        return api.renewWlCard(params(cp, account, target, token, "source", source, "pay_plat", payPlat,
                "pay_manner", payManner, "msisdns", msisdns));
    }

    /**
     * Sets the device's working mode settingType (DevMode's modes) to value (its content,
     * URL-encoded); pswd is the device's password, if it has one.
     */
    public Observable<RespBase> setDeviceTime(String token, String imei, String value, int settingType, String pswd,
                                              String devType, String account) {
        // This call goes through named, not params, so it carries neither cp nor target; fields
        // passed as null are still put in the map.
        return api.setDeviceTime(named("token", token, "imei", imei, "value", value, "settingType", settingType,
                "pswd", pswd, "dev_type", devType, "account", account));
    }

    /** The command sets of the device type (type 1: the working-mode commands). */
    public Observable<RespTypeCmds> getTypeCmds(String token, String devType, int type, String account) {
        return api.getTypeCmds(named("token", token, "dev_type", devType, "type", type, "account", account));
    }

    /** Sends the device the commands of cmd (a SendCmd as JSON). */
    public Observable<RespSendCmd> sendCmd(String imei, String token, String account, RequestBody cmd) {
        // The RequestBody is written into an okio Buffer and parsed by Gson into a generic object
        // (a JSON object becomes a map and its numbers become doubles), so that the command can be
        // nested under "cmd" instead of being sent as the whole body.
        Object commands;
        try {
            Buffer buffer = new Buffer();
            cmd.writeTo(buffer);
            commands = new Gson().fromJson(buffer.readUtf8(), Object.class);
        } catch (IOException | RuntimeException e) {
            // A failure to read or parse the body is returned as an error observable, so it
            // reaches the subscriber's onError instead of being thrown at the call site.
            return Observable.error(e);
        }
        return api.sendCmd(named("imei", imei, "token", token, "account", account, "cmd", commands));
    }

    /**
     * Reads the arguments in name and value pairs; an unpaired last argument is ignored, so
     * named("a", 1, "b") gives {a=1}, and a name that is not a String throws ClassCastException.
     */
    private static Map<String, Object> named(Object... nameValues) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            map.put((String) nameValues[i], nameValues[i + 1]);
        }
        return map;
    }

    /**
     * The four common fields are put first; an extra pair with one of their names replaces that
     * value but keeps its position, since a LinkedHashMap keeps the first insertion order.
     */
    private static Map<String, Object> params(String cp, String account, String target, String token,
                                              Object... nameValues) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("cp", cp);
        map.put("account", account);
        map.put("target", target);
        map.put("token", token);
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            map.put((String) nameValues[i], nameValues[i + 1]);
        }
        return map;
    }
}
