// Part of the backend stand-in used for tests and the start command (it stands in for the app's backend servers).
package standin.server;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

/**
 * The sign-in paths beyond the login itself: SMS codes and password reset, password change, binding
 * a QQ account to a phone, the community test-user login, and the web pages of the sign-in screens.
 * An SMS "sent" to a phone or account lands in {@link #sms}, where a test reads it as the phone would.
 */
public class SignInPaths {
    public static final int SMS_CODE = 20021;   // SMS code sent, wrong or missing

    /** The last SMS code sent, by phone number or account name. */
    public final Map<String, String> sms = new LinkedHashMap<>();
    private final StandInServer server;
    private final Random random = new Random();

    SignInPaths(StandInServer server) {
        this.server = server;
    }

    void register() {
        State state = server.state;
        server.on("/forgetPassword", p -> {
            resettable(state, p);
            return null;
        });
        server.on("/forgetSmsCode", p -> {
            State.Account a = resettable(state, p);
            sms.put(a.account, newCode());
            return null;
        });
        server.on("/resetPassword", p -> {
            State.Account a = resettable(state, p);
            checkCode(a.account, StandInServer.str(p, "smsCode"));
            a.password = newPassword(p, "newPassword");
            sms.remove(a.account);
            return null;
        });
        server.on("/modifyPassword", p -> {
            State.Account a = server.auth(p);
            if (!a.password.equals(StandInServer.opt(p, "oldPassword"))) throw new ApiError(ApiError.LOGIN, "原密码错误");
            a.password = newPassword(p, "newPassword");
            return null;
        });
        server.on("/bindQq", p -> {
            String phone = StandInServer.str(p, "phone"), openId = StandInServer.str(p, "openId");
            if (!phone.matches("1\\d{10}")) throw ApiError.param("手机号格式不正确: " + phone);
            String code = StandInServer.opt(p, "code");
            if (!sms.containsKey(phone) || code.isEmpty()) {
                sms.put(phone, newCode());
                throw new ApiError(SMS_CODE, "验证码已发送到 " + phone + "，请输入短信验证码后重新绑定");
            }
            checkCode(phone, code);
            sms.remove(phone);
            State.Account a = state.accounts.get(phone);
            if (a == null) { // a new account under the phone number, without devices
                a = new State.Account();
                a.id = String.valueOf(1000 + state.accounts.size());
                a.account = phone;
                String nick = StandInServer.opt(p, "nickName");
                a.name = nick.isEmpty() ? phone : nick;
                a.password = Long.toHexString(random.nextLong());
                state.accounts.put(phone, a);
            }
            if (a.trial) throw ApiError.param("体验账号不能绑定QQ");
            a.qqOpenId = openId;
            return null;
        });
        server.on("/community/login", p -> {
            State.Account a = state.accounts.get(StandInServer.str(p, "account"));
            if (a == null || a.trial || !a.password.equals(StandInServer.opt(p, "password")))
                throw new ApiError(ApiError.LOGIN, "用户名或密码错误");
            JsonObject u = new JsonObject();
            u.addProperty("uid", a.id);
            u.addProperty("hxAccount", a.id); // the Hyphenate account that the IM server opens for the user
            u.addProperty("hxPwd", com.hyphenate.standin.EMServer.get().open(a.id));
            u.addProperty("name", a.name);
            u.addProperty("ticket", state.newTicket(a.account));
            return u;
        });
        server.page("/newuser/index.html", page("新手指引",
                "<h2>欢迎使用车辆定位</h2><ol><li>使用服务商提供的账号和密码登录。</li>"
                        + "<li>在“监控”页查看车辆位置，点击车辆查看详情。</li>"
                        + "<li>在“我的”页修改密码、设置手势密码。</li></ol>"));
        server.page("/statement/index.html", page("免责声明",
                "<p>本应用提供的位置信息仅供参考，因网络、定位信号等原因可能存在误差或延迟。</p>"
                        + "<p>用户应遵守法律法规，不得利用本应用侵犯他人隐私。</p>"));
    }

    /** The account of the "account" parameter, which may reset its password. */
    private static State.Account resettable(State state, JsonObject p) throws ApiError {
        String name = StandInServer.str(p, "account");
        State.Account a = state.accounts.get(name);
        if (a == null) throw ApiError.param("账号不存在: " + name);
        if (a.trial) throw ApiError.param("体验账号不能找回密码");
        return a;
    }

    private void checkCode(String to, String code) throws ApiError {
        if (!code.equals(sms.get(to))) throw new ApiError(SMS_CODE, "验证码错误");
    }

    private static String newPassword(JsonObject p, String name) throws ApiError {
        String s = StandInServer.opt(p, name);
        if (s.length() < 6) throw ApiError.param("新密码不能少于6位");
        return s;
    }

    private String newCode() {
        return String.format("%06d", random.nextInt(1000000));
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>";
    }
}
