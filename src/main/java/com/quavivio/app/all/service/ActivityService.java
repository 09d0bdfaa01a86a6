/*
 * Turns each request into a JSON POST built from name, value pairs and runs it on OkHttp's
 * background threads. Public request methods call post, postMap or send with an api code and a URL
 * from url(); each takes its id from nextId before sending and returns it, so listeners can match
 * answers. A Parser fills mResult only when the answer's code is 1, and any failure, whether
 * network or parsing, becomes the same status -10 Result through networkError before deliver hands
 * it on.
 */
package com.quavivio.app.all.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.bean.Adver;
import com.quavivio.app.all.bean.AlarmCategoryItemListBean;
import com.quavivio.app.all.bean.AlarmCategoryListBean;
import com.quavivio.app.all.bean.AreaFence;
import com.quavivio.app.all.bean.CommunityCommentCount;
import com.quavivio.app.all.bean.CommunityComments;
import com.quavivio.app.all.bean.CommunityActDetail;
import com.quavivio.app.all.bean.Device;
import com.quavivio.app.all.bean.DeviceState;
import com.quavivio.app.all.bean.DomainAdd;
import com.quavivio.app.all.bean.MyActivities;
import com.quavivio.app.all.bean.MyActivity;
import com.quavivio.app.all.bean.Paint;
import com.quavivio.app.all.bean.PeopleForActRect;
import com.quavivio.app.all.bean.Fence;
import com.quavivio.app.all.bean.SubAccount;
import com.quavivio.app.all.bean.Token;
import com.quavivio.app.all.bean.TrackPoint;
import com.quavivio.app.all.tabservice.ServiceItem;
import com.quavivio.app.framework.app.BaseApiClient;
import com.quavivio.app.framework.app.Result;
import com.quavivio.app.framework.util.StringUtils;
import com.quavivio.app.newbusiness.model.response.CommunityImageInfo;
import com.quavivio.app.newbusiness.model.response.CommunitySections;
import com.quavivio.app.newbusiness.model.response.CommunityTopics;
import com.quavivio.app.newbusiness.model.response.CommunityUser;
import com.quavivio.app.pay.QuavivioPayRsp;
import com.quavivio.app.redpacket.util.RedPacketInfo;
import com.quavivio.app.util.AppSettings;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends the app's requests to the server. Each request method returns a request id at once; the
 * answer comes later, on the main thread, to every registered callback as callback(id, result).
 */
public class ActivityService {

    /**
     * Listeners tell their answers apart by the id the request method returned; Result.apiCode
     * says which kind of call it was.
     */
    public interface RequestCallback {
        void callback(int requestId, Result result);
    }

    /**
     * Content type of every POST body built in send.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Gson needs these captured TypeTokens to rebuild generic lists; a plain ArrayList.class would
     * give lists of maps instead of beans.
     */
    private static final Type DEVICES = new TypeToken<ArrayList<Device>>() {}.getType();
    private static final Type STATES = new TypeToken<ArrayList<DeviceState>>() {}.getType();
    private static final Type SUB_ACCOUNTS = new TypeToken<ArrayList<SubAccount>>() {}.getType();
    private static final Type ADVERS = new TypeToken<ArrayList<Adver>>() {}.getType();
    private static final Type TRACK = new TypeToken<ArrayList<TrackPoint>>() {}.getType();

    /**
     * Made once by getInstance and kept for the whole process.
     */
    private static ActivityService instance;

    private final Context context;
    /**
     * Shared by all requests so they reuse one connection pool; connecting waits 10 s and reading
     * 20 s before onFailure.
     */
    private final OkHttpClient client = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS).build();
    private final Gson gson = new Gson();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write so deliver can loop over it while a callback adds or removes itself during its
     * own call.
     */
    private final List<RequestCallback> callbacks = new CopyOnWriteArrayList<RequestCallback>();
    /**
     * Starts at 1 and is shared by every request kind, so ids stay unique in a process until the
     * int wraps.
     */
    private final AtomicInteger nextId = new AtomicInteger(1);

    private ActivityService(Context context) {
        // Holds the application context, never an activity's, since the singleton lives as long as
        // the process.
        this.context = context.getApplicationContext();
    }

    public static synchronized ActivityService getInstance(Context context) {
        if (instance == null) {
            instance = new ActivityService(context);
        }
        return instance;
    }

    public void addCallback(RequestCallback callback) {
        // Registering the same callback twice is ignored, so it is called once per answer.
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(RequestCallback callback) {
        callbacks.remove(callback);
    }

    /** Asks the directory server which host serves this app. */
    public int getDomain(int tag, String host) {
        // Builds its base from AllOnlineApp's server address, falling back to host when that is
        // empty, instead of using url(); mResult is a DomainAdd.
        String server = AllOnlineApp.getServerAddress();
        String base = BaseApiClient.buildBaseUrl(0, StringUtils.isEmpty(server) ? host : server);
        return post(2280, base + "domain", DomainAdd.class, "host", host);
    }

    public int requestAdvers(int tag, int width, int height, double lat, double lng, String appId) {
        // The answer's data is parsed as a list of Adver under api code 2570, the same code
        // getAdvers uses.
        return post(2570, url("advers"), ADVERS, "width", width, "height", height, "lat", lat, "lng", lng,
                "appId", appId);
    }

    public int reportAdver(int tag, int adverId, int cityCode, double lat, double lng, String mapType,
                           String coordType, int action) {
        // type null: only the status is parsed and mResult stays unset.
        return post(2572, url("reportAdver"), null, "adverId", adverId, "cityCode", cityCode, "lat", lat,
                "lng", lng, "mapType", mapType, "coordType", coordType, "action", action);
    }

    /** Saves the file at url as the app's private file fileName. */
    public int downloadFile(int tag, String url, final String fileName) {
        // Bypasses send because the answer is a file, not JSON, so it makes its own id and Result
        // with api code 1513.
        final int id = nextId.getAndIncrement();
        final Result result = new Result();
        result.apiCode = 1513;
        try {
            // A malformed url makes the Builder throw at once; the catch below still delivers the
            // error through the main handler, so callers get the same callback path.
            client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    deliver(id, networkError(result, e));
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        // Any non-2xx status becomes an IOException so it takes the same error
                        // route as a dropped connection.
                        if (!response.isSuccessful()) {
                            throw new IOException("HTTP " + response.code());
                        }
                        // MODE_PRIVATE replaces any earlier file of that name; status 1 and
                        // success are set only after the whole body is written.
                        FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                        out.write(response.body().bytes());
                        out.close();
                        result.statusCode = 1;
                        result.success = true;
                        deliver(id, result);
                    } catch (IOException e) {
                        deliver(id, networkError(result, e));
                    } finally {
                        // Closed on every path to free the connection.
                        response.close();
                    }
                }
            });
        } catch (IllegalArgumentException e) {
            deliver(id, networkError(result, e));
        }
        return id;
    }

    public int loginTry(int tag, String account) {
        // api 1023; the answer's data becomes a Token, the same type login and qqLogin give.
        return post(1023, url("loginTry"), Token.class, "account", account);
    }

    public int login(int tag, String account, String password, String loginType, String push, long time) {
        // time is sent as a JSON number; push and loginType go as the strings given.
        return post(1001, url("login"), Token.class, "account", account, "password", password, "loginType",
                loginType, "push", push, "time", time);
    }

    public int qqLogin(int tag, String nickName, String openId) {
        // Sends no password: the nickName and openId pair is all it sends.
        return post(1022, url("qqLogin"), Token.class, "nickName", nickName, "openId", openId);
    }

    /** Binds a QQ openId to the phone's account, proven by the SMS code sent to that phone. */
    public int bindQqAccount(int tag, String phone, String code, String nickName, String openId) {
        // Only the status comes back; failure codes stay in statusCode and msg.
        return post(1021, url("bindQq"), null, "phone", phone, "code", code, "nickName", nickName, "openId", openId);
    }

    /** Logs a community user in (type 0: a test user); mResult is the CommunityUser. */
    public int login(int tag, String account, String password, int type) {
        // Shares the name login with the account sign-in; the int type parameter picks this
        // overload.
        return post(2573, url("community/login"), CommunityUser.class, "account", account, "password", password,
                "type", type);
    }

    /** Asks whether the account's password can be reset by an SMS code. */
    public int forgetPassword(int tag, String account) {
        // Sends only the account; mResult stays unset, so the answer is in statusCode and msg.
        return post(1032, url("forgetPassword"), null, "account", account);
    }

    public int modifyPassword(int tag, String token, String account, String oldPassword, String newPassword) {
        // api code 1004 is also used by getHistory, so listeners must tell these two apart by
        // request id, not apiCode.
        return post(1004, url("modifyPassword"), null, "token", token, "account", account, "oldPassword",
                oldPassword, "newPassword", newPassword);
    }

    /**
     * Devices around a place: those inside the box, or within radius km of lng/lat when the box is
     * all zeros. mResult holds their states, mResultTry the devices.
     */
    public int getNearbyDevices(int tag, double maxLng, double maxLat, double minLng, double minLat, double lng,
                                double lat, double radius, String token) {
        // Uses send directly because the answer carries two lists, data and dataTry, each needing
        // its own type; mapType is AppSettings.mapType as read when the call is made.
        final int id = nextId.getAndIncrement();
        send(id, 1034, url("tryDevices"), new Parser() {
            @Override
            public void parse(JsonObject answer, Result result) {
                // Either list becomes null when its key is missing from the answer.
                result.mResult = gson.fromJson(answer.get("data"), STATES);
                result.mResultTry = gson.fromJson(answer.get("dataTry"), DEVICES);
            }
        }, "maxLng", maxLng, "maxLat", maxLat, "minLng", minLng, "minLat", minLat, "lng", lng, "lat", lat,
                "radius", radius, "token", token, "mapType", AppSettings.mapType);
        return id;
    }

    /** mResult: {"subAccounts": sub-accounts of target, "devices": target's devices}. */
    public int getSubAccounts(int tag, String token, String account, String target) {
        // postMap reads data.subAccounts and data.devices into a HashMap under those same keys.
        return postMap(1002, url("subAccounts"), "subAccounts", SUB_ACCOUNTS, "devices", DEVICES, "token", token,
                "account", account, "target", target);
    }

    public int getDeviceStates(int tag, String account, String target, String token, String mapType) {
        return post(1005, url("deviceStates"), STATES, "account", account, "target", target, "token", token,
                "mapType", mapType);
    }

    /** mResult: {"devices", "states"} of target. */
    public int getDevicesAndStates(int tag, String account, String target, String token, String mapType) {
        // Same map shape as getSubAccounts, keyed devices and states.
        return postMap(1818, url("devicesAndStates"), "devices", DEVICES, "states", STATES, "account", account,
                "target", target, "token", token, "mapType", mapType);
    }

    public int getDeviceStates(int tag, String[] imeis, String account, String token, String mapType) {
        // Overload chosen by the String[] parameter; Gson sends the imeis as a JSON array and
        // mResult is an ArrayList of DeviceState.
        return post(1003, url("deviceStatesByImei"), STATES, "imeis", imeis, "account", account, "token", token,
                "mapType", mapType);
    }

    /**
     * Makes an order that tops the ticket's wallet up by amount fen, paid through payChannel (1:
     * WeChat) in payMode; mResult is the QuavivioPayRsp that pays it.
     */
    public int requestRecharge(int tag, String ticket, long amount, int payChannel, int payMode) {
        return post(2605, url("community/wallet/recharge"), QuavivioPayRsp.class, "ticket", ticket, "amount", amount,
                "payChannel", payChannel, "payMode", payMode);
    }

    /** Withdraws amount fen from the ticket's wallet to the WeChat id; mResult the Error (0: done, 10002: balance too low). */
    public int withdraw(int tag, String ticket, String wxid, long amount) {
        return post(2602, url("community/wallet/withdraw"), Error.class, "ticket", ticket, "wxid", wxid, "amount",
                amount);
    }

    public int bindChannel(int tag, String token, String channelId, String account) {
        // Links a push channel id to the account; only the status is reported.
        return post(1019, url("bindChannel"), null, "token", token, "channelId", channelId, "account", account);
    }

    /**
     * Sets (onOff 1) or deletes (0) a device's fence: type 1 a circle, param "lat,lng,radius"; type 2
     * a polygon, param "lng,lat;lng,lat;...".
     */
    public int updateFence(int tag, String token, int type, String param, int onOff, String account, String mapType,
                           String imei) {
        // The same endpoint both sets and deletes, told apart by onOff; mResult stays unset either
        // way.
        return post(1009, url("fence"), null, "token", token, "type", type, "param", param, "onOff", onOff,
                "account", account, "mapType", mapType, "imei", imei);
    }

    /** Turns the fence on (flag 1) or off (0). mResult: the Fence. */
    public int switchFence(int tag, String token, String fenceId, int flag, String account, String mapType, String imei) {
        return post(1015, url("fenceSwitch"), Fence.class, "token", token, "fenceId", fenceId, "flag", flag,
                "account", account, "mapType", mapType, "imei", imei);
    }

    /** mResult: the device's Fence, or null when it has none. */
    public int getFence(int tag, String token, String account, String mapType, String imei, String[] ids) {
        // ids goes as a JSON array; a JSON null data gives mResult null, since Gson parses null to
        // null.
        return post(1008, url("fenceQuery"), Fence.class, "token", token, "account", account, "mapType", mapType,
                "imei", imei, "ids", ids);
    }

    /**
     * mResult: the device's history points from begin to end (seconds, both included), oldest
     * first, at most limit of them.
     */
    public int getHistory(int tag, String token, String account, String imei, long begin, long end, int limit,
                          String mapType) {
        // data is parsed as an ArrayList of TrackPoint; begin and end go as plain numbers.
        return post(1004, url("history"), TRACK, "token", token, "account", account, "imei", imei, "begin", begin,
                "end", end, "limit", limit, "mapType", mapType);
    }

    /** mResult: the address of the position. */
    public int getAddress(int tag, String token, double lng, double lat, String account, String coordType) {
        // data is read as a String, so a JSON object there would fail parsing and be reported as
        // status -10.
        return post(1006, url("address"), String.class, "token", token, "lng", lng, "lat", lat, "account", account,
                "coordType", coordType);
    }

    /**
     * Logs the signed-in account (accessToken) in to the community, under the given name; mResult is
     * the CommunityUser, who from then on is AllOnlineApp's community user.
     */
    public int loginCommunity(int tag, String accessToken, String channelId, String name) {
        // Needs its own Parser instead of post so it can store the user as a side effect.
        final int id = nextId.getAndIncrement();
        send(id, 2571, url("community/account"), new Parser() {
            @Override
            public void parse(JsonObject answer, Result result) {
                CommunityUser user = gson.fromJson(answer.get("data"), CommunityUser.class);
                result.mResult = user;
                // Runs on the OkHttp thread before deliver posts to the main thread, so the user
                // is already in AllOnlineApp when listeners are called.
                AllOnlineApp.setCommunityUser(user);
            }
        }, "token", accessToken, "channelId", channelId, "name", name);
        return id;
    }

    /**
     * mResult: CommunityTopics, a page (pageSize) of the city's square ("广场", cursor type "1"), newest
     * first, after pointer/readId (0, "0": the first page); tabType is the asking tab.
     */
    public int getSquareTopics(int tag, String accessToken, String querycity, String cursorType, double pointer,
                               String readId, int tabType, int pageSize) {
        // The JSON keys differ from the parameter names: cursorType goes as type, readId as
        // readposId, tabType as tab and pageSize as size.
        return post(2556, url("community/topics/square"), CommunityTopics.class, "token", accessToken, "querycity",
                querycity, "type", cursorType, "pointer", pointer, "readposId", readId, "tab", tabType, "size", pageSize);
    }

    /**
     * mResult: CommunityTopics, a page of the city's recommended topics; queryTime (the first page's
     * readpos) keeps later pages in the same list.
     */
    public int getRecommendTopics(int tag, String accessToken, String querycity, String cursorType, long appStartTime,
                                  double pointer, String readId, int tabType, int pageSize, int pageNo, long queryTime) {
        // appStartTime goes as start and queryTime as querytime; pageNo is sent alongside the
        // pointer and readposId pair.
        return post(2543, url("community/topics/recommend"), CommunityTopics.class, "token", accessToken, "querycity",
                querycity, "type", cursorType, "start", appStartTime, "pointer", pointer, "readposId", readId, "tab",
                tabType, "size", pageSize, "pageno", pageNo, "querytime", queryTime);
    }

    /** mResult: CommunityTopics, a page of the section's essence topics. */
    public int requestEssenceTopics(int tag, String token, String sectionId, int sectionType, double pointer,
                                    String readId, int pageSize) {
        return post(2555, url("community/topics/essence"), CommunityTopics.class, "token", token, "sectionId",
                sectionId, "sectionType", sectionType, "pointer", pointer, "readposId", readId, "size", pageSize);
    }

    /** mResult: CommunityTopics, a page of the topics the user (uid) posted. */
    public int requestUserTopics(int tag, String userId, double pointer, String readId, int pageSize, String token) {
        return post(2540, url("community/topics/user"), CommunityTopics.class, "uid", userId, "pointer", pointer,
                "readposId", readId, "size", pageSize, "token", token);
    }

    /** mResult: CommunitySections, the sections (boards) of the city, from order/id on. */
    public int requestSectionList(int tag, String ticket, String querycity, double fromOrder, String fromId,
                                  long time) {
        // fromOrder and fromId go out under the same pointer and readposId keys the topic pages
        // use.
        return post(2557, url("community/sections"), CommunitySections.class, "ticket", ticket, "querycity",
                querycity, "pointer", fromOrder, "readposId", fromId, "time", time);
    }

    /** mResult: the list of Adver of the community home (the square's first row) for the city and place. */
    public int getAdvers(int tag, int width, int height, double lat, double lng, String querycity) {
        // Same api 2570 and advers URL as requestAdvers, but sends querycity as cityCode, so
        // listeners cannot tell the two apart by apiCode.
        return post(2570, url("advers"), ADVERS, "width", width, "height", height, "lat", lat, "lng", lng,
                "cityCode", querycity);
    }

    /**
     * mResult: CommunityComments, a page (pageSize) of the comments and praises others gave the ticket's
     * user's topics, from pos on (rev: 1 older, 0 newer); latest 1 asks the unread ones first, and
     * marks them read.
     */
    public int requestCommentList(int tag, String ticket, double pos, double rev, int pageSize, int latest) {
        // rev is a double, so Gson sends it as 1.0 or 0.0.
        return post(2541, url("community/comments"), CommunityComments.class, "ticket", ticket, "pointer", pos,
                "rev", rev, "size", pageSize, "latest", latest);
    }

    /** mResult: the CommunityActDetail of the event, as the ticket's user sees it (signed or not). */
    public int requestActDetail(int tag, String ticket, int activityId) {
        return post(2561, url("act/detail"), CommunityActDetail.class, "ticket", ticket, "activityId", activityId);
    }

    /** mResult: MyActivities, a page (size) of the ticket user's sign-ups after pointer/readposId (0, "0": the first). */
    public int requestMyActivities(int tag, String ticket, double pointer, String readposId, long size) {
        // size is a long here, unlike the int page sizes of the other lists.
        return post(2609, url("act/mine"), MyActivities.class, "ticket", ticket, "pointer", pointer, "readposId",
                readposId, "size", size);
    }

    /**
     * Signs the ticket's user up for an event: who (name, phone), how many people, and the extra
     * fields the event asks for. mResult: the sign-up (MyActivity), with its order if it is paid.
     */
    public int registerActivity(int tag, String ticket, int activityId, String name, String phone, int people,
                                Map<String, String> extra) {
        // extra is serialized as a JSON object of string keys to string values, nested in the
        // body.
        return post(2606, url("act/register"), MyActivity.class, "ticket", ticket, "activityId", activityId,
                "name", name, "phone", phone, "people", people, "extra", extra);
    }

    /** mResult: the ticket user's sign-up (MyActivity) for the event, with its order. */
    public int requestOrderInfo(int tag, String ticket, int activityId, long orderId) {
        // Parses into the same MyActivity type as registerActivity; orderId goes as a number.
        return post(2607, url("act/order"), MyActivity.class, "ticket", ticket, "activityId", activityId,
                "orderId", orderId);
    }

    /** mResult: the QuavivioPayRsp that pays an event order through the channel (1 WeChat). */
    public int requestActPay(int tag, String ticket, long orderId, int payChannel) {
        return post(2608, url("act/pay"), QuavivioPayRsp.class, "ticket", ticket, "orderId", orderId, "payChannel",
                payChannel);
    }

    /** Ends the login: the token is no longer valid. */
    public int logout(int tag, String token, String account) {
        // The token goes in the JSON body like every other parameter, not in a header.
        return post(1007, url("logout"), null, "token", token, "account", account);
    }

    /** Ends the community login of the ticket; the channel stops getting the community's pushes. */
    public int logoutCommunity(int tag, String ticket, String channelId) {
        return post(2574, url("community/logout"), null, "ticket", ticket, "channelId", channelId);
    }

    /** Unbinds the QQ openId from the account: QQ no longer logs in to it. */
    public int unbindQq(int tag, String openId, String account, String token) {
        return post(1084, url("unbindQq"), null, "openId", openId, "account", account, "token", token);
    }

    /**
     * Binds a mobile number to the account. Without a code the server sends one to the phone by
     * SMS (and answers that it did); with the code it binds the number.
     */
    public int bindPhoneNum(int tag, String token, String account, String phone, String code) {
        // Both steps use this one call; which one runs depends on whether code holds a value.
        return post(1085, url("bindPhone"), null, "token", token, "account", account, "phone", phone, "code", code);
    }

    /**
     * Saves a device's details. isdelremark 1 says the service provider's remark (remark) was
     * changed, 0 the user's own (deviceremark).
     */
    public int updateDevice(int tag, String token, String name, String phone, String number, String owner, String tel,
                            String imei, String account, String remark, String deviceremark, int isdelremark) {
        // remark and deviceremark are both sent every time; isdelremark tells which of them was
        // edited.
        return post(1020, url("updateDevice"), null, "token", token, "name", name, "phone", phone, "number", number,
                "owner", owner, "tel", tel, "imei", imei, "account", account, "remark", remark, "deviceremark",
                deviceremark, "isdelremark", isdelremark);
    }

    /**
     * mResult: the alarm categories (AlarmCategoryListBean) of the account ("user"), or of the
     * device deviceId ("dev"); time 0 counts every alarm kept.
     */
    public int queryCategories(int tag, String token, String account, long time, String deviceId, String accountType,
                               String source) {
        // source and accountType go through unchanged; time 0 is sent as 0, not left out.
        return post(2575, url("alarm/categories"), AlarmCategoryListBean.class, "token", token, "account", account,
                "time", time, "deviceId", deviceId, "accountType", accountType, "source", source);
    }

    /**
     * mResult: a page (AlarmCategoryItemListBean) of pageSize alarms of a type (-1: the types without
     * a row of their own), newest first: "next" those after time (seconds; 0: the newest page),
     * "pre" those before it.
     */
    public int queryAlarms(int tag, String token, String account, long time, String direction, int pageSize,
                           int typeId, String imei, String loginType, String source) {
        // direction is the string "next" or "pre", sent as is; typeId -1 goes as a negative
        // number.
        return post(2576, url("alarm/list"), AlarmCategoryItemListBean.class, "token", token, "account", account,
                "time", time, "direction", direction, "pageSize", pageSize, "typeId", typeId, "imei", imei,
                "loginType", loginType, "source", source);
    }

    /**
     * Deletes alarms of a type ("" for the types without a row of their own): all "false" deletes
     * the alarms ids; all "true" deletes the type's alarms up to time (seconds) but keeps ids.
     */
    public int deleteAlarms(int tag, String token, String loginType, String account, String imei,
                            ArrayList<String> ids, Long time, String all, String typeId) {
        // time is a boxed Long, so it can be null when deleting by ids; all goes as the string
        // "true" or "false", not a JSON boolean.
        return post(1017, url("alarm/delete"), null, "token", token, "loginType", loginType, "account", account,
                "imei", imei, "ids", ids, "time", time, "all", all, "typeId", typeId);
    }

    /** mResult: the AreaFence (province, city, district) an area-fence alarm is about. */
    public int requestAreaFence(int tag, String imei, String account, String token, String alarmId) {
        return post(1069, url("alarm/areaFence"), AreaFence.class, "imei", imei, "account", account, "token", token,
                "alarmId", alarmId);
    }

    /** mResult: the CommunityCommentCount of unread system messages of the community user. */
    public int requestSystemMessageCount(int tag, String ticket) {
        return post(2536, url("community/noticeCount"), CommunityCommentCount.class, "ticket", ticket);
    }

    /** mResult: the DeviceState of one device of the account or its sub-accounts. */
    public int requestSingleState(int tag, String imei, String account, String token, String mapType) {
        // Reuses the deviceStatesByImei endpoint with a one-element array, but under its own api
        // code 1819 so listeners can tell it from getDeviceStates (1003), and keeps only the first
        // state.
        final int id = nextId.getAndIncrement();
        send(id, 1819, url("deviceStatesByImei"), new Parser() {
            @Override
            public void parse(JsonObject answer, Result result) {
                ArrayList<DeviceState> list = gson.fromJson(answer.get("data"), STATES);
                // A null or empty list gives mResult null instead of throwing.
                result.mResult = list == null || list.isEmpty() ? null : list.get(0);
            }
        }, "imeis", new String[]{imei}, "account", account, "token", token, "mapType", mapType);
        return id;
    }

    /** mResult: the AuthPages of the token's account (which of its pages and functions it may use). */
    public int requestAuthPages(int tag, String token) {
        // mResult is one AuthPages object, not a list.
        return post(1073, url("authPages"), com.quavivio.app.all.bean.AuthPages.class, "token", token);
    }

    /** mResult: the List of ServiceItem the service tab shows, in the server's order. */
    public int requestServiceList(int tag, String version) {
        return post(2587, url("service/list"), new TypeToken<List<ServiceItem>>() {}.getType(), "version", version);
    }

    /** mResult: the Paint, the people of the table (e.g. "t_autopartscorp", the installers). */
    public int requestPaint(int tag, String table, String mapType) {
        // Sends no token, only the table name and mapType.
        return post(2588, url("service/paint"), Paint.class, "table", table, "mapType", mapType);
    }

    /** mResult: the PeopleForActRect, the size people of the category nearest to lat/lng. */
    public int requestNearbyPeople(int tag, String category, String mapType, double lat, double lng, int size) {
        // Sends no token; lat, lng and size go as numbers beside the two strings.
        return post(2589, url("service/nearby"), PeopleForActRect.class, "category", category, "mapType", mapType,
                "lat", lat, "lng", lng, "size", size);
    }

    /**
     * Changes the community profile: params hold the ticket and the fields to change (name, sex,
     * label, img, background), their text URL-encoded. Status 3011: the name is taken; 3015: the
     * name is not allowed.
     */
    public int updateAccountInfo(int tag, HashMap<String, Object> params) {
        // Flattens the map into name, value pairs so post can take it; pair order follows HashMap
        // iteration, which a JSON object does not depend on.
        Object[] pairs = new Object[params.size() * 2];
        int i = 0;
        for (Map.Entry<String, Object> e : params.entrySet()) {
            pairs[i++] = e.getKey();
            pairs[i++] = e.getValue();
        }
        // Sent with type null, so only the status code comes back, e.g. 3011 or 3015.
        return post(2537, url("community/user/update"), null, pairs);
    }

    /** Uploads the picture at localPath (named imageName) for the community user; mResult: CommunityImageInfo. */
    public int uploadImage(int tag, String ticket, String localPath, String imageName) {
        String content;
        try {
            // Reads the whole file into memory and encodes it as one unwrapped Base64 string
            // inside the JSON body.
            content = android.util.Base64.encodeToString(java.nio.file.Files.readAllBytes(
                    new java.io.File(localPath).toPath()), android.util.Base64.NO_WRAP);
        } catch (IOException e) {
            // A file that cannot be read still sends the request, with content empty.
            content = "";
        }
        return post(2559, url("community/user/image"), CommunityImageInfo.class, "ticket", ticket, "name", imageName,
                "content", content);
    }

    /** The first step of binding a phone; mResult: the String token that the SMS request then shows. */
    public int validatePhone(int tag) {
        // Sends an empty JSON object as the body: there are no parameters.
        return post(2577, url("community/phone/check"), String.class);
    }

    /** Sends an SMS code to phone, token being validatePhone's answer. */
    public int requestSmsCode(int tag, String phone, String token) {
        return post(2584, url("community/phone/smscode"), null, "phone", phone, "token", token);
    }

    /**
     * Binds phone to the community user with the SMS code it received. Status 3006: wrong code;
     * 3039: the phone is bound to another user, which channelChecked (the user agreed) moves here.
     */
    public int bindPhone(int tag, String accessToken, String ticket, String channelId, String phone, String code,
                         boolean channelChecked) {
        // channelChecked goes out as a JSON boolean.
        return post(2585, url("community/phone/bind"), null, "token", accessToken, "ticket", ticket, "channelId",
                channelId, "phone", phone, "code", code, "channelChecked", channelChecked);
    }

    /** Binds the community user to another phone (rebind). Status 3006: wrong code; 3039: the phone is bound already. */
    public int bindPhone(int tag, String accessToken, String ticket, String phone, String code) {
        // Same method name as the bind overload; leaving out channelId and channelChecked picks
        // this rebind call with api 2586.
        return post(2586, url("community/phone/rebind"), null, "token", accessToken, "ticket", ticket, "phone", phone,
                "code", code);
    }

    /**
     * Makes a red packet of amount fen in num shares, seen as displayType says (1 a chat room, 2 a
     * topic, 3 the user specifiedId, 4 a reply); mResult: the unpaid RedPacketInfo with its payment.
     */
    public int createRedPacket(int tag, String ticket, long amount, int num, int displayType, String specifiedId,
                               String helloWords) {
        // The keys here are snake_case (display_type, specified_id, hello_words), unlike most
        // requests in this class.
        return post(2591, url("community/redpacket/create"), RedPacketInfo.class, "ticket", ticket, "amount", amount,
                "num", num, "display_type", displayType, "specified_id", specifiedId, "hello_words", helloWords);
    }

    /**
     * mResult: the RedPacketInfo of redpacketId with a page (pageSize) of the shares taken after
     * createPos (0: the first page), allocOffset shares being already held; lat, lng, citycode: where
     * the asking user is (null: unknown).
     */
    public int requestRedPacketDetail(int tag, String token, String redpacketId, double createPos, int pageSize,
                                      String lat, String lng, String citycode, int allocOffset) {
        // lat and lng are strings here, unlike the doubles elsewhere, so they go out as JSON
        // strings.
        return post(2592, url("community/redpacket/detail"), RedPacketInfo.class, "token", token, "redpacket_id",
                redpacketId, "pointer", createPos, "size", pageSize, "lat", lat, "lng", lng, "citycode", citycode,
                "offset", allocOffset);
    }

    /** The address of a path on the app's own server. */
    public static String url(String path) {
        // Read on every call, so a change to AllOnlineApp.sHost or sHttps applies to the next
        // request.
        return BaseApiClient.buildBaseUrl(AllOnlineApp.sHttps, AllOnlineApp.sHost) + path;
    }

    /**
     * Sends one request whose "data" is parsed as type (none when null) into mResult.
     * params are name, value pairs.
     */
    public int post(int apiCode, String url, final Type type, Object... params) {
        // The id is taken before send runs; since deliver always posts to the main handler, a
        // main-thread caller gets this return before any callback for it.
        int id = nextId.getAndIncrement();
        send(id, apiCode, url, new Parser() {
            @Override
            public void parse(JsonObject answer, Result result) {
                // type null means only the status is wanted; data is then not parsed at all.
                if (type != null) {
                    result.mResult = gson.fromJson(answer.get("data"), type);
                }
            }
        }, params);
        return id;
    }

    /** Sends one request whose "data" is an object of two lists, parsed into a HashMap. */
    private int postMap(int apiCode, String url, final String key1, final Type type1, final String key2,
                        final Type type2, Object... params) {
        int id = nextId.getAndIncrement();
        send(id, apiCode, url, new Parser() {
            @Override
            public void parse(JsonObject answer, Result result) {
                // A missing or non-object data throws here; send catches it and reports status
                // -10.
                JsonObject data = answer.getAsJsonObject("data");
                HashMap<String, Object> map = new HashMap<String, Object>();
                // A list missing from data is stored as null under its key.
                map.put(key1, gson.fromJson(data.get(key1), type1));
                map.put(key2, gson.fromJson(data.get(key2), type2));
                result.mResult = map;
            }
        }, params);
        return id;
    }

    private interface Parser {
        void parse(JsonObject answer, Result result);
    }

    private void send(final int id, int apiCode, String url, final Parser parser, Object... params) {
        // One Result per request, filled in by the code below and finally handed to deliver.
        final Result result = new Result();
        result.apiCode = apiCode;
        JsonObject body = new JsonObject();
        // Params are read two at a time as key then value; an odd last entry is dropped, and a
        // non-String key throws ClassCastException straight out to the caller.
        for (int i = 0; i + 1 < params.length; i += 2) {
            // toJsonTree serializes each value by its runtime type, so arrays and lists become
            // JSON arrays and maps become objects.
            body.add((String) params[i], gson.toJsonTree(params[i + 1]));
        }
        Request request;
        try {
            // OkHttp rejects a malformed url with IllegalArgumentException; that is reported like
            // a network failure, and no call is made.
            request = new Request.Builder().url(url).post(RequestBody.create(JSON, body.toString())).build();
        } catch (IllegalArgumentException e) {
            deliver(id, networkError(result, e));
            return;
        }
        // enqueue runs the call on OkHttp's threads, so both methods below run off the main thread
        // and hand over through deliver.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(id, networkError(result, e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // Any body that is not a JSON object with an integer code throws and falls
                    // into the catch below.
                    JsonElement json = new JsonParser().parse(response.body().string());
                    JsonObject answer = json.getAsJsonObject();
                    result.statusCode = answer.get("code").getAsInt();
                    // statusCode and errcode always hold the same code, as errorMessage and msg
                    // hold the same text, so readers of either field see the answer.
                    result.errcode = result.statusCode;
                    // Only code 1 counts as success; other codes stay in statusCode, e.g. 3006 for
                    // a wrong SMS code.
                    result.success = result.statusCode == 1;
                    if (answer.has("msg") && !answer.get("msg").isJsonNull()) {
                        result.errorMessage = answer.get("msg").getAsString();
                        result.msg = result.errorMessage;
                    }
                    // The Parser runs only on success, so mResult stays null for any failed
                    // answer.
                    if (result.success) {
                        parser.parse(answer, result);
                    }
                } catch (Exception e) {
                    // A parse error replaces the server's code with -10, so a malformed answer
                    // looks the same as a lost connection.
                    networkError(result, e);
                } finally {
                    response.close();
                }
                // Delivered after the body is closed, on every path through the try.
                deliver(id, result);
            }
        });
    }

    private static Result networkError(Result result, Exception e) {
        // -10 marks a failure found on the client side: no answer, an HTTP error on a download, or
        // an unreadable body; the message is a fixed user-facing text.
        result.statusCode = -10;
        result.errcode = -10;
        result.success = false;
        result.errorMessage = "网络连接失败，请检查网络";
        // Returns the same Result so callers can pass it straight to deliver.
        return result;
    }

    private void deliver(final int id, final Result result) {
        // Posting to the main looper keeps all callbacks on the UI thread, and always after the
        // request method has returned to a main-thread caller.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Callbacks run one after another in registration order, each getting the same
                // Result object.
                for (RequestCallback c : callbacks) {
                    c.callback(id, result);
                }
            }
        });
    }
}
