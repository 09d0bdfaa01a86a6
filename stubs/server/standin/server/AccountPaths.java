// Part of the backend stand-in used for tests and the start command (it stands in for the app's backend servers).
package standin.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * The account paths: device details, QQ unbinding, phone binding, the community logout, log
 * uploads, the app's version check and the feedback conversations (the Umeng feedback server),
 * and the pages of the violation query and a car-owner service.
 */
public class AccountPaths {
    private static final String PHONE = "1[3-9]\\d{9}|0\\d{2,3}-?\\d{7,8}";
    private static final String CARD = "1\\d{12}|89[0-9A-Fa-f]{17,18}";

    /** One message of a feedback conversation; type "user_reply" or "dev_reply". */
    public static class FeedbackReply {
        public String reply_id, content, type;
        public long created_at;
    }

    /** The newest version of the app; the version check compares the app's version with it. */
    public volatile String latestVersion = "2.1.0";
    /** The uploaded logs, oldest first (each the request's parameters). */
    public final List<JsonObject> logs = new ArrayList<>();
    /** Feedback conversations by their id, messages oldest first. */
    public final Map<String, List<FeedbackReply>> feedback = new LinkedHashMap<>();
    /** The community tickets logged out. */
    public final List<String> communityLogouts = new ArrayList<>();
    /** Mobile numbers bound to accounts, by account name. */
    public final Map<String, String> phones = new LinkedHashMap<>();
    private final StandInServer server;
    private final Random random = new Random();

    AccountPaths(StandInServer server) {
        this.server = server;
    }

    void register() {
        State state = server.state;
        server.on("/updateDevice", p -> {
            State.Account a = server.auth(p);
            String imei = StandInServer.str(p, "imei");
            State.Device d = state.devices.get(imei);
            if (d == null || !state.isWithin(d.account, a.account)) throw ApiError.param("设备不存在或不属于该账号: " + imei);
            String name = StandInServer.str(p, "name"), phone = StandInServer.opt(p, "phone"), tel = StandInServer.opt(p, "tel");
            if (!phone.isEmpty() && !phone.matches(PHONE) && !phone.matches(CARD)) throw ApiError.param("SIM卡号格式不正确: " + phone);
            if (!tel.isEmpty() && !tel.matches(PHONE)) throw ApiError.param("联系电话格式不正确: " + tel);
            d.name = name;
            d.number = StandInServer.opt(p, "number");
            d.owner = StandInServer.opt(p, "owner");
            d.phone = phone;
            d.tel = tel;
            d.deviceremark = StandInServer.opt(p, "deviceremark");
            if ("1".equals(StandInServer.opt(p, "isdelremark"))) d.remark = StandInServer.opt(p, "remark");
            return null;
        });
        server.on("/unbindQq", p -> {
            State.Account a = server.auth(p);
            String openId = StandInServer.str(p, "openId");
            if (!openId.equals(a.qqOpenId)) throw ApiError.param("该QQ号未绑定此账号");
            a.qqOpenId = null;
            return null;
        });
        server.on("/bindPhone", p -> {
            State.Account a = server.auth(p);
            if (a.trial) throw ApiError.param("体验账号不能绑定手机号");
            String phone = StandInServer.str(p, "phone"), code = StandInServer.opt(p, "code");
            if (!phone.matches("1[3-9]\\d{9}")) throw ApiError.param("手机号格式不正确: " + phone);
            if (code.isEmpty()) {
                server.signIn.sms.put(phone, String.format("%06d", random.nextInt(1000000)));
                throw new ApiError(SignInPaths.SMS_CODE, "验证码已发送到 " + phone);
            }
            if (!code.equals(server.signIn.sms.get(phone))) throw new ApiError(SignInPaths.SMS_CODE, "验证码错误");
            server.signIn.sms.remove(phone);
            phones.put(a.account, phone);
            return null;
        });
        server.on("/community/logout", p -> {
            communityLogouts.add(StandInServer.str(p, "ticket"));
            return null;
        });
        server.on("/log/upload", p -> {
            StandInServer.str(p, "appVersion");
            if (!p.has("log")) throw ApiError.param("缺少参数: log");
            logs.add(p);
            JsonObject r = new JsonObject();
            r.addProperty("id", logs.size());
            return r;
        });
        server.on("/version", p -> {
            String version = StandInServer.str(p, "version"), latest = latestVersion;
            String apk = "allonline-" + latest + ".apk";
            state.files.putIfAbsent(apk, ("stand-in package of version " + latest).getBytes(StandardCharsets.UTF_8));
            JsonObject r = new JsonObject();
            r.addProperty("update", compare(version, latest) < 0);
            r.addProperty("verName", latest);
            r.addProperty("url", server.base() + "files/" + apk);
            r.addProperty("desc", "版本 " + latest + "：修正了已知问题，提升了稳定性。");
            return r;
        });
        server.on("/feedback/sync", p -> {
            List<FeedbackReply> conversation = feedback.computeIfAbsent(StandInServer.str(p, "uid"), k -> new ArrayList<>());
            long since = (long) StandInServer.optNum(p, "since");
            List<String> sent = new ArrayList<>();
            List<FeedbackReply> fresh = new ArrayList<>();
            JsonElement replies = p.get("replies");
            if (replies != null && replies.isJsonArray()) {
                for (JsonElement e : replies.getAsJsonArray()) {
                    JsonObject r = e.getAsJsonObject();
                    String id = StandInServer.str(r, "reply_id");
                    if (StandInServer.opt(r, "content").trim().isEmpty()) throw ApiError.param("反馈内容不能为空");
                    sent.add(id);
                    if (conversation.stream().anyMatch(m -> m.reply_id.equals(id))) continue;
                    FeedbackReply m = reply(id, StandInServer.opt(r, "content"), "user_reply", (long) StandInServer.num(r, "created_at"));
                    conversation.add(m);
                    fresh.add(m);
                }
            }
            if (!fresh.isEmpty()) { // the support staff acknowledge what came in
                String first = fresh.get(0).content;
                long last = fresh.get(fresh.size() - 1).created_at;
                conversation.add(reply(UUID.randomUUID().toString(), "您好，已收到您的反馈“" + (first.length() > 20 ? first.substring(0, 20) + "…" : first)
                        + "”" + (fresh.size() > 1 ? "等" + fresh.size() + "条" : "") + "，我们会尽快处理。",
                        "dev_reply", Math.max(System.currentTimeMillis(), last + 1)));
            }
            List<FeedbackReply> dev = new ArrayList<>();
            for (FeedbackReply m : conversation) if (m.type.equals("dev_reply") && m.created_at > since) dev.add(m);
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("sent", sent);
            r.put("devReplies", dev);
            return r;
        });
        server.page("/weizhang/index.html", SignInPaths.page("车辆违章查询",
                "<form action=\"#\"><p>车牌号码：<input name=\"plate\" value=\"粤B\"></p>"
                        + "<p>发动机号后六位：<input name=\"engine\"></p><p><button>查询</button></p></form>"));
        server.page("/service/index.html", SignInPaths.page("车主服务",
                "<ul><li>保养预约</li><li>道路救援：400-000-0000</li><li>车险续保</li></ul>"));
    }

    private static FeedbackReply reply(String id, String content, String type, long createdAt) {
        FeedbackReply m = new FeedbackReply();
        m.reply_id = id;
        m.content = content;
        m.type = type;
        m.created_at = createdAt;
        return m;
    }

    /** Compares dotted version names by their numbers ("2.0.10" is after "2.0.9"). */
    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(i < x.length ? num(x[i]) : 0, i < y.length ? num(y[i]) : 0);
            if (c != 0) return c;
        }
        return 0;
    }

    private static int num(String s) {
        String digits = s.replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
