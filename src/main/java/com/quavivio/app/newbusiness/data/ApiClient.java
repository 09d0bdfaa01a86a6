/*
 * Builds the JSON parameter maps of the newer server interface and hands them to the retrofit Api,
 * returning each call's Observable to the caller. getInstance keeps one client per base address
 * and replaces it when the resolved server changes. The three call groups (CommunityApi,
 * UploadApi, UserApi) are fields of that instance and are reached through getApi, getUploadApi and
 * getCommunityApi. Every call goes through params, which turns name-value pairs into an ordered
 * map. The multipart helpers pull text or a file out of a form, so it travels inside that JSON map
 * instead of as a multipart body.
 */
package com.quavivio.app.newbusiness.data;

import com.quavivio.app.framework.app.BaseApiClient;
import com.quavivio.app.newbusiness.model.md.DomainMd;
import com.quavivio.app.newbusiness.model.request.ReqRenewOrder;
import com.quavivio.app.newbusiness.model.response.RespBalance;
import com.quavivio.app.newbusiness.model.response.RespCommunitySection;
import com.quavivio.app.newbusiness.model.response.RespCommunitySections;
import com.quavivio.app.newbusiness.model.response.RespCommunityTopics;
import com.quavivio.app.newbusiness.model.response.RespActCategory;
import com.quavivio.app.newbusiness.model.response.RespActList;
import com.quavivio.app.newbusiness.model.response.RespAuthPage;
import com.quavivio.app.newbusiness.model.response.RespBase;
import com.quavivio.app.newbusiness.model.response.RespCommunityImageInfo;
import com.quavivio.app.newbusiness.model.response.RespCommunityUser;
import com.quavivio.app.newbusiness.model.response.RespCommunityReplys;
import com.quavivio.app.newbusiness.model.response.RespCommunityTopic;
import com.quavivio.app.newbusiness.model.response.RespPraiseUsers;
import com.quavivio.app.newbusiness.model.response.RespReply;
import com.quavivio.app.newbusiness.model.response.RespLastedWithdrawInfo;
import com.quavivio.app.newbusiness.model.response.RespPlatDevList;
import com.quavivio.app.newbusiness.model.response.RespPlatOrder;
import com.quavivio.app.newbusiness.model.response.RespRecharge;
import com.quavivio.app.newbusiness.model.response.RespTradeHistory;
import com.quavivio.app.newbusiness.model.response.RespWalletPay;
import com.quavivio.app.newbusiness.model.response.RespWithdraw;

import java.util.LinkedHashMap;
import java.util.HashMap;
import java.util.Map;

import io.reactivex.Observable;
import okhttp3.MultipartBody;
import okio.Buffer;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The newer server interface (retrofit): each request is a POST of a JSON object of named
 * parameters to the tracking host, answered with {"code", "msg", "data"}.
 */
public class ApiClient {

    /**
     * Each method posts its map as the JSON body to its path under the base address and yields the
     * typed answer. The answer's code is not checked here; RxSchedulers.handleResponse is the step
     * that turns a refusal into an error.
     */
    interface Api {
        @POST("community/user/info")
        Observable<RespCommunityUser> userInfo(@Body Map<String, Object> params);

        @POST("community/user/update")
        Observable<RespBase> updateUser(@Body Map<String, Object> params);

        @POST("forgetSmsCode")
        Observable<RespBase> forgetSmsCode(@Body Map<String, Object> params);

        @POST("resetPassword")
        Observable<RespBase> resetPassword(@Body Map<String, Object> params);

        @POST("act/categories")
        Observable<RespActCategory> actCategories(@Body Map<String, Object> params);

        @POST("act/list")
        Observable<RespActList> actList(@Body Map<String, Object> params);

        @POST("wallet/balance")
        Observable<RespBalance> balance(@Body Map<String, Object> params);

        @POST("wallet/recharge")
        Observable<RespRecharge> recharge(@Body Map<String, Object> params);

        @POST("wallet/records")
        Observable<RespTradeHistory> records(@Body Map<String, Object> params);

        @POST("wallet/latestWithdraw")
        Observable<RespLastedWithdrawInfo> latestWithdraw(@Body Map<String, Object> params);

        @POST("wallet/withdraw")
        Observable<RespWithdraw> withdraw(@Body Map<String, Object> params);

        @POST("community/section")
        Observable<RespCommunitySection> section(@Body Map<String, Object> params);

        @POST("community/section/topics")
        Observable<RespCommunityTopics> sectionTopics(@Body Map<String, Object> params);

        @POST("community/sectionList")
        Observable<RespCommunitySections> sectionList(@Body Map<String, Object> params);

        @POST("plat/devices")
        Observable<RespPlatDevList> platDevices(@Body Map<String, Object> params);

        @POST("plat/renewOrder")
        Observable<RespPlatOrder> renewOrder(@Body Map<String, Object> params);

        @POST("pay/wallet")
        Observable<RespWalletPay> payByWallet(@Body Map<String, Object> params);

        @POST("authPage")
        Observable<RespAuthPage> authPage(@Body Map<String, Object> params);

        @POST("bindUser")
        Observable<RespBase> bindUser(@Body Map<String, Object> params);

        @POST("community/topic/detail")
        Observable<RespCommunityTopic> topicDetail(@Body Map<String, Object> params);

        @POST("community/topic/replies")
        Observable<RespCommunityReplys> replies(@Body Map<String, Object> params);

        @POST("community/topic/reply")
        Observable<RespReply> reply(@Body Map<String, Object> params);

        @POST("community/praise")
        Observable<RespBase> praise(@Body Map<String, Object> params);

        @POST("community/delete")
        Observable<RespBase> delete(@Body Map<String, Object> params);

        @POST("community/topic/praiseUsers")
        Observable<RespPraiseUsers> praiseUsers(@Body Map<String, Object> params);

        /**
         * The picture travels as Base64 text inside the JSON map, not as a multipart body;
         * UploadApi.uploadImage builds that map.
         */
        @POST("community/topic/image")
        Observable<RespCommunityImageInfo> uploadImage(@Body Map<String, Object> params);
    }

    /**
     * Replaced, not changed, when the server changes, so a caller still holding an older instance
     * keeps talking to the older server.
     */
    private static ApiClient instance;

    /**
     * Compared in getInstance to decide whether the cached client still matches the current
     * server.
     */
    private final String baseUrl;
    /**
     * Built once per base address; the inner call groups read it through their outer instance each
     * time a call runs.
     */
    private final Api api;

    private ApiClient(String baseUrl) {
        this.baseUrl = baseUrl;
        // The proxy is bound to this base address, so a new address needs a new client; that is
        // why getInstance rebuilds instead of changing the address.
        api = BaseApiClient.create(baseUrl, Api.class);
    }

    /** The client of the tracking host, or of the server the PREF_SERVER setting names. */
    public static synchronized ApiClient getInstance() {
        // Resolved again on every call, so a change of host or setting is picked up at the next
        // getInstance.
        String base = BaseApiClient.serverOr(DomainMd.getInstance().getCartrackingHost());
        // The client is rebuilt on first use or when the address differs by equals. The method is
        // synchronized on the class, which keeps two threads from building two clients at once.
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

    /** One section of the city (its counts and active users). */
    public Observable<RespCommunitySection> getSection(String token, String sectionId, String citycode) {
        return api.section(params("token", token, "sectionId", sectionId, "citycode", citycode));
    }

    /** A page (size) of a section's topics, newest first, after the cursor (pointer "0": the first page). */
    public Observable<RespCommunityTopics> getTopics(String token, String sectionId, String citycode, String pointer,
                                                     String readposId, int size, String mapType) {
        // The cursor is sent as a number: "0" goes as 0.0. Text that is not a number, or null,
        // throws when getTopics is called, before any Observable exists.
        return api.sectionTopics(params("token", token, "sectionId", sectionId, "citycode", citycode, "pointer",
                Double.parseDouble(pointer), "readposId", readposId, "size", size, "mapType", mapType));
    }

    /** A page (size; 0: all) of the city's sections, in their order after the cursor (fromOrder "0": the first). */
    public Observable<RespCommunitySections> getSectionList(String token, String querycity, String fromOrder,
                                                            String fromId, int size) {
        // fromOrder is parsed the same way and sent under the name pointer, and fromId under
        // readposId, so the server sees the same cursor names as for topics.
        return api.sectionList(params("token", token, "querycity", querycity, "pointer", Double.parseDouble(fromOrder),
                "readposId", fromId, "size", size));
    }

    /** The wallet balance (fen) of the user. */
    public Observable<RespBalance> getBalance(String token) {
        return api.balance(params("token", token));
    }

    /** Makes an order that tops the wallet up by amount fen, to be paid through payType over channel (1: WeChat). */
    public Observable<RespRecharge> recharge(String token, long amount, int payType, int channel) {
        return api.recharge(params("token", token, "amount", amount, "payType", payType, "channel", channel));
    }

    /** A page (size) of the wallet's trade records, newest first, after the read pointer (0: the first page). */
    public Observable<RespTradeHistory> transactionRecords(String token, int offset, double pointer, int size) {
        return api.records(params("token", token, "offset", offset, "pointer", pointer, "size", size));
    }

    /** The bank details of the user's last withdrawal. */
    public Observable<RespLastedWithdrawInfo> getLatestWithdrawInfo(String token) {
        return api.latestWithdraw(params("token", token));
    }

    /** Withdraws amount fen from the wallet to the bank card (card number, holder, bank, phone). */
    public Observable<RespWithdraw> withdraw(String token, String userName, String bankName, String cardNo,
                                             String tel, long amount) {
        // The Java names map to the server's snake_case keys here (userName to user_name, cardNo
        // to card_no). Renaming a key on either side breaks only this mapping.
        return api.withdraw(params("token", token, "user_name", userName, "bank_name", bankName, "card_no", cardNo,
                "tel", tel, "amount", amount));
    }

    /** A page of the account's devices with their platform-service expiry and yearly fee. */
    public Observable<RespPlatDevList> fetchDevices(String token, String account, int offset, int size) {
        return api.platDevices(params("token", token, "account", account, "offset", offset, "size", size));
    }

    /** Makes the order that renews the platform service of the devices the request names. */
    public Observable<RespPlatOrder> renewOrder(String token, String account, ReqRenewOrder order) {
        // The whole ReqRenewOrder object goes as one value under order, nested inside the body
        // next to token and account.
        return api.renewOrder(params("token", token, "account", account, "order", order));
    }

    /** Pays an order from the wallet, proven by the payment password; the answer says whether it is paid. */
    public Observable<RespWalletPay> payByWallet(String token, long orderId, String phone, String password,
                                                 long amount) {
        return api.payByWallet(params("token", token, "order_id", orderId, "phone", phone, "password", password,
                "amount", amount));
    }

    private static Map<String, Object> params(Object... nameValues) {
        // LinkedHashMap keeps the order the pairs were given, so the body lists its keys in call
        // order.
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        // The array is walked in pairs, and i + 1 < length drops a trailing name that has no
        // value: params("a", 1, "b") gives {a=1}. A name repeated later overwrites the earlier
        // value.
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            // Names must be Strings, or the cast throws ClassCastException. Values are stored as
            // given, null included.
            map.put((String) nameValues[i], nameValues[i + 1]);
        }
        return map;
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

    /** Which pages the community user (uid) may open: whether the account may renew the platform service. */
    public Observable<RespAuthPage> getAuthPage(String uid, long time) {
        return api.authPage(params("uid", uid, "time", time));
    }

    /** Binds the community user (uid) to the tracking account that signed in with the token. */
    public Observable<RespBase> bindUser(String uid, long time, String token) {
        return api.bindUser(params("uid", uid, "time", time, "token", token));
    }

    /** The community's topic calls: a topic's detail and replies, replying, praising, deleting. */
    public static CommunityApi getApi() {
        // Goes through getInstance, so the group belongs to the client of the current server.
        // Holding the returned object keeps calling the server it was made for.
        return getInstance().communityApi;
    }

    /**
     * An inner, non-static instance whose calls use this client's api. Because api is read when
     * each call runs, it does not matter that this field is set before the constructor assigns
     * api.
     */
    private final CommunityApi communityApi = new CommunityApi();

    public class CommunityApi {
        /** The topic (of the city) as it is now; error 2006 when it is gone. */
        public Observable<RespCommunityTopic> getTopicDetail(String token, String topicId, String cityCode, String mapType) {
            return api.topicDetail(params("token", token, "topicId", topicId, "citycode", cityCode, "mapType", mapType));
        }

        /** A page (size) of the topic's replies, oldest first, after the readpos (pointer "0": the first page). */
        public Observable<RespCommunityReplys> getReplies(String token, String topicId, String cityCode, String pointer,
                                                          String readId, int size, String mapType) {
            // Unlike getTopics, the pointer is passed as the text given, not parsed to a number.
            return api.replies(params("token", token, "topicId", topicId, "citycode", cityCode, "pointer", pointer,
                    "readposId", readId, "size", size, "mapType", mapType));
        }

        /**
         * Replies to the topic (to the user toUserId, "0": to the topic) with the text of the form's
         * "content" part, the uploaded pictures "path,w,h|..." and a red packet; error 2011 when the
         * user may not.
         */
        public Observable<RespReply> reply(String token, String topicId, String siteId, String toUserId, String cityCode,
                                           String picInfo, String redPacketId, String mapType, MultipartBody body) {
            // The reply's text is pulled out of the multipart form by formField and put under
            // content. A form without a content part, or one that fails to read, puts null there.
            return api.reply(params("token", token, "topicId", topicId, "siteId", siteId, "toUserId", toUserId,
                    "citycode", cityCode, "pics", picInfo, "redpacketId", redPacketId, "mapType", mapType,
                    "content", formField(body, "content")));
        }

        /** Praises (flag 1) or unpraises (0) a topic or a reply. */
        public Observable<RespBase> praise(String token, String id, int praiseFlag, String cityCode) {
            return api.praise(params("token", token, "id", id, "praiseFlag", praiseFlag, "citycode", cityCode));
        }

        /** Deletes the user's topic (topicId "0") or the user's reply id of the topic topicId. */
        public Observable<RespBase> delete(String token, String id, String topicId, String toUserId, String siteId,
                                           String cityCode) {
            return api.delete(params("token", token, "id", id, "topicId", topicId, "toUserId", toUserId,
                    "siteId", siteId, "citycode", cityCode));
        }

        /** A page (size) of the users who praised the topic, newest first, after the readpos. */
        public Observable<RespPraiseUsers> getPraiseUsers(String token, String topicId, String cityCode, double pointer,
                                                          String readId, int size) {
            // Here the pointer arrives as a double and is sent as it is.
            return api.praiseUsers(params("token", token, "topicId", topicId, "citycode", cityCode, "pointer", pointer,
                    "readposId", readId, "size", size));
        }
    }

    /** The community's picture uploads. */
    public static UploadApi getUploadApi() {
        // Like getApi, this follows the client of the current server at the time of the call.
        return getInstance().uploadApi;
    }

    private final UploadApi uploadApi = new UploadApi();

    public class UploadApi {
        /** Uploads the picture of the form's "content" file part; the answer says where the server keeps it. */
        public Observable<RespCommunityImageInfo> uploadImage(String token, MultipartBody body) {
            // Only the part named content is read; any other parts of the form are ignored.
            MultipartBody.Part part = formPart(body, "content");
            // Both stay empty when the form has no content part, and the request is still sent
            // with an empty name and empty content.
            String name = "";
            String content = "";
            if (part != null) {
                // Not null here, because formPart returns only parts whose Content-Disposition
                // header is present.
                String disposition = part.headers().get("Content-Disposition");
                // 10 is the length of filename=" including its opening quote, so the substring
                // starts at the first character of the name. For example, form-data;
                // name="content"; filename="a.jpg" gives a.jpg. Without a filename the name stays
                // empty.
                int at = disposition.indexOf("filename=\"");
                if (at >= 0) {
                    name = disposition.substring(at + 10, disposition.indexOf('"', at + 10));
                }
                try {
                    // The whole part body is buffered in memory and Base64-encoded without line
                    // breaks (NO_WRAP), so the JSON body grows by about a third over the picture's
                    // size.
                    Buffer buffer = new Buffer();
                    part.body().writeTo(buffer);
                    content = android.util.Base64.encodeToString(buffer.readByteArray(), android.util.Base64.NO_WRAP);
                } catch (java.io.IOException e) {
                    // A failed read sends the name with empty content rather than failing the
                    // Observable.
                    content = "";
                }
            }
            return api.uploadImage(params("token", token, "name", name, "content", content));
        }
    }

    /** The form's part of the name; null when the form has none. */
    private static MultipartBody.Part formPart(MultipartBody body, String name) {
        // A null form yields null, just like a form without the part.
        if (body != null) {
            for (MultipartBody.Part part : body.parts()) {
                // Parts without headers are skipped rather than throwing, and the first part whose
                // disposition contains name="<name>" wins.
                String disposition = part.headers() == null ? null : part.headers().get("Content-Disposition");
                if (disposition != null && disposition.contains("name=\"" + name + "\"")) {
                    return part;
                }
            }
        }
        return null;
    }

    /** The text of a form's field; null when the form has none. */
    private static String formField(MultipartBody body, String name) {
        MultipartBody.Part part = formPart(body, name);
        if (part == null) {
            return null;
        }
        try {
            Buffer buffer = new Buffer();
            part.body().writeTo(buffer);
            // The whole body is decoded as UTF-8, whatever charset the part declares.
            return buffer.readUtf8();
        } catch (java.io.IOException e) {
            // An IOException while reading is swallowed, so callers see the same null as for a
            // missing field.
            return null;
        }
    }

    /** The community profile calls: a user's profile, changing one's own. */
    public static UserApi getCommunityApi() {
        // Returns the UserApi group (getApi gives CommunityApi) of the client for the current
        // server.
        return getInstance().userApi;
    }

    private final UserApi userApi = new UserApi();

    public class UserApi {
        /** The profile of the user uid ("0": the signed-in user) with their topic, follow and fan counts. */
        public Observable<RespCommunityUser> getUserInfo(String token, String uid) {
            return api.userInfo(params("token", token, "uid", uid));
        }

        /** Changes the signed-in user's profile: background "path,w,h" or img path. */
        public Observable<RespBase> updateUserInfo(String token, HashMap<String, Object> fields) {
            // token goes first, then the caller's fields in their iteration order. A "token" key
            // among the fields replaces this token, since putAll overwrites it, and a null fields
            // map makes putAll throw.
            Map<String, Object> p = params("token", token);
            p.putAll(fields);
            return api.updateUser(p);
        }
    }
}
