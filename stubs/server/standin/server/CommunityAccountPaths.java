// Part of the backend stand-in used for tests and the start command (it stands in for the app's backend servers).
package standin.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * The community profiles (kept in the users map the topics show their writers from): the
 * community logins answer the profile (name, img, sex, label, tel); community/user/update changes
 * it (URL-encoded values; a name another user has is refused with 3011), community/user/image
 * keeps an uploaded picture (served under /files/), community/user/info answers a profile with
 * its topic, follow and fan counts (follows seeded from seed.json's "communityFollows"), and binding a phone goes check, SMS code (it
 * lands in signIn.sms), then bind or rebind with that code (3006 wrong code, 3039 the phone is
 * another user's; a bind the user confirmed moves it).
 */
public class CommunityAccountPaths {
    static final int NAME_TAKEN = 3011, NAME_ILLEGAL = 3015, WRONG_CODE = 3006, PHONE_TAKEN = 3039;
    private static final String[] PROFILE = {"name", "img", "sex", "label", "tel"};

    private final StandInServer server;
    private final Map<String, JsonObject> users;
    private final Set<String> checks = new HashSet<>();
    private final Map<String, Set<String>> follows = new java.util.LinkedHashMap<>();
    private final Random random = new Random();
    private int nextId = 1;

    CommunityAccountPaths(StandInServer server, Map<String, JsonObject> users) {
        this.server = server;
        this.users = users;
        try {
            JsonObject root = com.google.gson.JsonParser.parseString(new String(java.nio.file.Files.readAllBytes(
                    StandInServer.findSeed().toPath()), java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
            if (root.has("communityFollows")) {
                for (Map.Entry<String, com.google.gson.JsonElement> e : root.getAsJsonObject("communityFollows").entrySet()) {
                    Set<String> set = new java.util.LinkedHashSet<>();
                    for (com.google.gson.JsonElement u : e.getValue().getAsJsonArray()) set.add(u.getAsString());
                    follows.put(e.getKey(), set);
                }
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException("seed.json", e);
        }
    }

    private static String decode(String s) throws ApiError {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            throw ApiError.param("编码错误: " + s);
        }
    }

    /** The profile of the community user of the (URL-encoded) ticket, else of the signed-in token. */
    private JsonObject profile(JsonObject p) throws ApiError {
        String uid = server.state.uidOfTicket(decode(StandInServer.opt(p, "ticket")));
        if (uid == null) uid = server.community.uidOf(p);
        if (uid == null || !users.containsKey(uid)) throw new ApiError(ApiError.TOKEN, "请先登录社区");
        return users.get(uid);
    }

    /** A picture uploaded here or as a topic's picture. */
    private boolean uploaded(String path) {
        return server.state.files.containsKey(path) || server.community.uploads.containsKey(path);
    }

    /** The users uid follows (seed.json's "communityFollows"). */
    private Set<String> follows(String uid) {
        Set<String> s = follows.get(uid);
        return s == null ? new HashSet<>() : s;
    }

    /** The uid whose profile has the phone, else null. */
    private String owner(String phone) {
        for (JsonObject u : users.values()) {
            if (u.has("tel") && phone.equals(u.get("tel").getAsString())) return u.get("uid").getAsString();
        }
        return null;
    }

    private void bind(JsonObject p, boolean moveAllowed) throws ApiError {
        JsonObject me = profile(p);
        String phone = StandInServer.str(p, "phone");
        if (!StandInServer.opt(p, "code").equals(server.signIn.sms.get(phone))) throw new ApiError(WRONG_CODE, "验证码错误");
        String other = owner(phone);
        if (other != null && !other.equals(me.get("uid").getAsString())) {
            if (!moveAllowed) throw new ApiError(PHONE_TAKEN, "该手机号已绑定其他账号");
            users.get(other).remove("tel");
        }
        server.signIn.sms.remove(phone);
        me.addProperty("tel", phone);
    }

    void register() {
        for (String path : new String[]{"/community/account", "/community/login"}) {
            StandInServer.Handler login = server.handlers.get(path);
            server.on(path, p -> {
                JsonObject u = (JsonObject) login.handle(p);
                String uid = u.get("uid").getAsString();
                if (!users.containsKey(uid)) {
                    JsonObject o = new JsonObject();
                    o.addProperty("uid", uid);
                    o.add("name", u.get("name"));
                    users.put(uid, o);
                }
                for (String key : PROFILE) {
                    if (users.get(uid).has(key)) u.add(key, users.get(uid).get(key));
                }
                return u;
            });
        }
        server.on("/community/user/update", p -> {
            JsonObject me = profile(p);
            if (p.has("name")) {
                String name = decode(StandInServer.opt(p, "name"));
                if (name.trim().isEmpty()) throw new ApiError(NAME_ILLEGAL, "昵称格式不正确");
                for (JsonObject u : users.values()) {
                    if (u != me && u.has("name") && name.equals(u.get("name").getAsString()))
                        throw new ApiError(NAME_TAKEN, "该昵称已被使用");
                }
                me.addProperty("name", name);
            }
            if (p.has("sex")) {
                int sex = (int) StandInServer.num(p, "sex");
                if (sex < 0 || sex > 2) throw ApiError.param("性别只能是 0、1、2");
                me.addProperty("sex", sex);
            }
            if (p.has("label")) me.addProperty("label", decode(StandInServer.opt(p, "label")));
            if (p.has("background")) {
                String[] f = decode(StandInServer.str(p, "background")).split(",");
                if (f.length != 3 || !uploaded(f[0])) throw ApiError.param("背景图不存在: " + f[0]);
                com.google.gson.JsonArray bg = new com.google.gson.JsonArray();
                JsonObject pic = new JsonObject();
                pic.addProperty("picture", server.base() + "files/" + f[0]);
                pic.addProperty("width", Integer.parseInt(f[1].trim()));
                pic.addProperty("height", Integer.parseInt(f[2].trim()));
                bg.add(pic);
                me.add("background", bg);
            }
            if (p.has("img")) {
                String path = decode(StandInServer.str(p, "img"));
                if (!uploaded(path)) throw ApiError.param("图片不存在: " + path);
                me.addProperty("img", server.base() + "files/" + path);
            }
            return null;
        });
        server.on("/community/user/info", p -> {
            String me = profile(p).get("uid").getAsString();
            String uid = StandInServer.str(p, "uid");
            if (uid.equals("0")) uid = me;
            JsonObject u = users.get(uid);
            if (u == null) throw ApiError.param("用户不存在: " + uid);
            u = u.deepCopy();
            int topics = 0, fans = 0;
            for (CommunityPaths.Topic t : server.community.topics.values()) if (t.uid.equals(uid)) topics++;
            for (Set<String> s : follows.values()) if (s.contains(uid)) fans++;
            u.addProperty("topic_count", topics);
            u.addProperty("follow_count", follows(uid).size());
            u.addProperty("fans_count", fans);
            u.addProperty("listen", follows(me).contains(uid) ? 1 : 0);
            return u;
        });
        server.on("/community/user/image", p -> {
            profile(p);
            byte[] bytes;
            try {
                bytes = java.util.Base64.getDecoder().decode(StandInServer.str(p, "content"));
            } catch (IllegalArgumentException e) {
                throw new ApiError(3021, "图片格式错误");
            }
            String path = "user/u" + nextId++ + "_" + StandInServer.str(p, "name");
            server.state.files.put(path, bytes);
            JsonObject d = new JsonObject();
            d.addProperty("domain", server.base() + "files/");
            d.addProperty("img_path", path);
            return d;
        });
        server.on("/community/phone/check", p -> {
            String token = "chk-" + nextId++;
            checks.add(token);
            return new JsonPrimitive(token);
        });
        server.on("/community/phone/smscode", p -> {
            if (!checks.remove(StandInServer.opt(p, "token"))) throw ApiError.param("校验已失效，请重新获取");
            String phone = StandInServer.str(p, "phone");
            if (!phone.matches("1\\d{10}")) throw ApiError.param("手机号格式不正确: " + phone);
            server.signIn.sms.put(phone, String.format("%06d", random.nextInt(1000000)));
            return null;
        });
        server.on("/community/phone/bind", p -> {
            bind(p, Boolean.parseBoolean(StandInServer.opt(p, "channelChecked")));
            return null;
        });
        server.on("/community/phone/rebind", p -> {
            bind(p, false);
            return null;
        });
    }
}
