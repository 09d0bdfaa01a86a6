// Part of the backend stand-in used for tests and the start command (it stands in for the app's backend servers).
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * The community: sections of a city and their topics with pictures, replies and praises, seeded from
 * seed.json's "communitySections" and "communityTopics" (the sections' logos, the seeded users' avatars and
 * the topics' pictures answered as full addresses under /files/); topics and replies that users post are
 * stored and listed from then on. A community login answers the user's city (querycity, from the
 * account's community_id). Lists are paged newest first by a cursor (readpos: pointer = the last
 * item's time in seconds, id = its id).
 */
public class CommunityPaths {
    /** One topic. */
    public static class Topic {
        public String id, section, uid, content, citycode;
        public long time;                               // seconds
        public boolean classic;
        public JsonArray pictures = new JsonArray();
        public final Set<String> praise = new LinkedHashSet<>();
        public final List<Reply> replies = new ArrayList<>();
    }

    /** One reply of a topic. */
    public static class Reply {
        public String id, uid, toUid, content;
        public long time;
        public int floor;
        public JsonArray pictures = new JsonArray();
        public final Set<String> praise = new LinkedHashSet<>();
    }

    public final Map<String, JsonObject> sections = new LinkedHashMap<>();
    public final Map<String, Topic> topics = new LinkedHashMap<>();
    private final StandInServer server;
    private final Map<String, JsonObject> users;
    private int nextId = 1;

    CommunityPaths(StandInServer server, Map<String, JsonObject> users) {
        this.server = server;
        this.users = users;
        long start = System.currentTimeMillis() / 1000;
        try {
            JsonObject root = JsonParser.parseString(new String(Files.readAllBytes(StandInServer.findSeed().toPath()),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement e : root.getAsJsonArray("communitySections")) {
                sections.put(e.getAsJsonObject().get("id").getAsString(), served(e.getAsJsonObject(), "img"));
            }
            for (JsonObject u : users.values()) served(u, "img"); // the seeded users' avatars
            for (JsonElement e : root.getAsJsonArray("communityTopics")) {
                JsonObject o = e.getAsJsonObject();
                Topic t = new Topic();
                t.id = o.get("id").getAsString();
                t.section = o.get("section").getAsString();
                t.citycode = sections.get(t.section).get("citycode").getAsString();
                t.uid = o.get("uid").getAsString();
                t.content = o.get("content").getAsString();
                t.time = start - o.get("minutes_ago").getAsLong() * 60;
                t.classic = o.get("classic").getAsBoolean();
                t.pictures = served(o.getAsJsonArray("pictures"));
                for (JsonElement u : o.getAsJsonArray("praise")) t.praise.add(u.getAsString());
                for (JsonElement r : o.getAsJsonArray("replies")) {
                    JsonObject ro = r.getAsJsonObject();
                    Reply reply = new Reply();
                    reply.id = t.id + "-r" + (t.replies.size() + 1);
                    reply.uid = ro.get("uid").getAsString();
                    reply.content = ro.get("content").getAsString();
                    reply.time = start - ro.get("minutes_ago").getAsLong() * 60;
                    reply.floor = t.replies.size() + 1;
                    t.replies.add(reply);
                }
                topics.put(t.id, t);
            }
        } catch (IOException e) {
            throw new IllegalStateException("seed.json", e);
        }
    }

    /** The city of a community of an account: its community_id's city (the district's last two digits 00). */
    static String cityOf(State.Account a) {
        String c = a.community_id == null ? "" : a.community_id;
        return c.length() == 6 ? c.substring(0, 4) + "00" : c;
    }

    /** The uid of a community ticket (or of a signed-in token); null when neither is known. */
    String uidOf(JsonObject p) {
        String uid = server.state.uidOfTicket(StandInServer.opt(p, "ticket"));
        if (uid != null) return uid;
        State.Account a = server.state.accounts.get(server.state.tokens.get(StandInServer.opt(p, "token")));
        return a == null ? null : a.id;
    }

    private String me(JsonObject p) throws ApiError {
        String uid = uidOf(p);
        if (uid == null) throw new ApiError(ApiError.TOKEN, "请先登录社区");
        return uid;
    }

    JsonObject user(String uid) {
        JsonObject u = users.get(uid);
        if (u != null) return u.deepCopy();
        JsonObject o = new JsonObject();
        o.addProperty("uid", uid);
        for (State.Account a : server.state.accounts.values()) {
            if (a.id.equals(uid)) o.addProperty("name", a.name);
        }
        return o;
    }

    private static JsonObject counts(int replies, int praises) {
        JsonObject s = new JsonObject();
        s.addProperty("replycount", replies);
        s.addProperty("praisecount", praises);
        return s;
    }

    JsonObject json(Topic t, String me) {
        JsonObject o = new JsonObject();
        o.addProperty("id", t.id);
        o.addProperty("content", t.content);
        o.add("pictures", t.pictures);
        o.addProperty("create_time", String.valueOf(t.time));
        o.addProperty("display_time", String.valueOf(t.time));
        o.add("user", user(t.uid));
        JsonObject s = sections.get(t.section), square = new JsonObject(); // no section: the city's square, id "0"
        square.addProperty("id", "0");
        square.addProperty("citycode", t.citycode);
        o.add("section", s == null ? square : section(s));
        JsonObject mark = new JsonObject();
        mark.addProperty("classic", t.classic ? 1 : 0);
        o.add("mark", mark);
        o.addProperty("citycode", t.citycode);
        JsonObject loc = new JsonObject();
        loc.addProperty("city", s == null ? "" : s.get("name").getAsString());
        o.add("location", loc);
        JsonArray praisers = new JsonArray();
        for (String u : t.praise) praisers.add(user(u));
        o.add("praise_user", praisers);
        o.addProperty("praise_flag", me != null && t.praise.contains(me) ? 1 : 0);
        JsonArray last = new JsonArray();
        for (int i = Math.max(0, t.replies.size() - 2); i < t.replies.size(); i++) last.add(json(t.replies.get(i), me));
        o.add("reply", last);
        o.add("static", counts(t.replies.size(), t.praise.size()));
        return o;
    }

    JsonObject json(Reply r, String me) {
        JsonObject o = new JsonObject();
        o.addProperty("id", r.id);
        o.addProperty("content", r.content);
        o.add("replyer", user(r.uid));
        if (r.toUid != null) o.add("to_user", user(r.toUid));
        o.add("pictures", r.pictures);
        o.addProperty("create_time", String.valueOf(r.time));
        o.addProperty("floor", r.floor);
        o.addProperty("praise_flag", me != null && r.praise.contains(me) ? 1 : 0);
        o.add("static", counts(0, r.praise.size()));
        return o;
    }

    JsonObject section(JsonObject s) {
        JsonObject o = s.deepCopy();
        int count = 0, classic = 0;
        for (Topic t : topics.values()) {
            if (t.section.equals(s.get("id").getAsString())) {
                count++;
                if (t.classic) classic++;
            }
        }
        o.addProperty("topic_count", count);
        o.addProperty("classic_topic_count", classic);
        return o;
    }

    /** A page of the topics that pass, newest first, after the cursor (pointer, readposId) of p. */
    JsonObject page(JsonObject p, Predicate<Topic> filter) throws ApiError {
        List<Topic> list = new ArrayList<>();
        for (Topic t : topics.values()) if (filter.test(t)) list.add(t);
        list.sort(Comparator.comparingLong((Topic t) -> -t.time).thenComparing(t -> t.id, Comparator.reverseOrder()));
        double pointer = StandInServer.optNum(p, "pointer");
        String readId = StandInServer.opt(p, "readposId");
        int size = (int) StandInServer.optNum(p, "size");
        if (size <= 0) size = 15;
        int from = 0;
        if (pointer > 0) {
            while (from < list.size() && (list.get(from).time > pointer
                    || list.get(from).time == (long) pointer && list.get(from).id.compareTo(readId) >= 0)) from++;
        }
        String me = uidOf(p);
        JsonArray page = new JsonArray();
        Topic last = null;
        for (int i = from; i < list.size() && i < from + size; i++) {
            last = list.get(i);
            page.add(json(last, me));
        }
        JsonObject readpos = new JsonObject();
        readpos.addProperty("pointer", last == null ? 0 : last.time);
        readpos.addProperty("id", last == null ? "0" : last.id);
        readpos.addProperty("pageno", from / size + 1);
        readpos.addProperty("querytime", (long) StandInServer.optNum(p, "querytime"));
        JsonObject d = new JsonObject();
        d.add("readpos", readpos);
        d.add("topics", page);
        return d;
    }

    void register() {
        for (String path : new String[]{"/community/account", "/community/login"}) {
            StandInServer.Handler login = server.handlers.get(path);
            server.on(path, p -> {
                JsonObject u = (JsonObject) login.handle(p);
                String account = server.state.tickets.get(u.get("ticket").getAsString());
                u.addProperty("querycity", cityOf(server.state.accounts.get(account)));
                return u;
            });
        }
        server.on("/community/topics/square", p -> {
            String city = StandInServer.str(p, "querycity");
            return page(p, t -> t.citycode.equals(city));
        });
        server.on("/community/topics/recommend", p -> {
            // recommended: the city's topics that others have praised or answered
            String city = StandInServer.str(p, "querycity");
            return page(p, t -> t.citycode.equals(city) && (t.praise.size() + t.replies.size()) > 0);
        });
        server.on("/community/topics/essence", p -> {
            String section = StandInServer.str(p, "sectionId");
            return page(p, t -> t.section.equals(section) && t.classic);
        });
        server.on("/community/topics/user", p -> {
            String uid = StandInServer.str(p, "uid");
            return page(p, t -> t.uid.equals(uid));
        });
        server.on("/community/sections", p -> {
            String city = StandInServer.str(p, "querycity");
            JsonArray list = new JsonArray();
            for (JsonObject s : sections.values()) {
                if (s.get("citycode").getAsString().equals(city)) list.add(section(s));
            }
            JsonObject readpos = new JsonObject();
            readpos.addProperty("pointer", 0);
            readpos.addProperty("id", "0");
            readpos.addProperty("end", true);
            JsonObject d = new JsonObject();
            d.add("readpos", readpos);
            d.add("sections", list);
            return d;
        });
        server.on("/community/topic/image", p -> {
            me(p);
            byte[] bytes;
            try {
                bytes = java.util.Base64.getDecoder().decode(StandInServer.str(p, "content"));
            } catch (IllegalArgumentException e) {
                throw new ApiError(3021, "图片格式错误");
            }
            String path;
            synchronized (this) {
                path = "topic/u" + nextId++ + "_" + StandInServer.str(p, "name");
            }
            uploads.put(path, bytes);
            JsonObject d = new JsonObject();
            d.addProperty("domain", server.base() + "files/");
            d.addProperty("img_path", path);
            return d;
        });
        server.on("/community/topic/add", p -> {
            String uid = me(p);
            String sid = StandInServer.str(p, "sid");
            JsonObject s = sections.get(sid); // sid "0": no section, the city's square
            if (s == null && !"0".equals(sid)) throw ApiError.param("版块不存在");
            String content = StandInServer.opt(p, "content");
            String pics = StandInServer.opt(p, "pics");
            if (content.trim().isEmpty() && pics.isEmpty()) throw ApiError.param("内容不能为空");
            Topic t = new Topic();
            synchronized (this) {
                t.id = "n" + nextId++;
            }
            t.section = sid;
            t.citycode = s == null ? StandInServer.str(p, "citycode") : s.get("citycode").getAsString();
            t.uid = uid;
            t.content = content;
            t.time = System.currentTimeMillis() / 1000;
            t.pictures = served(pictures(pics));
            topics.put(t.id, t);
            return t.id;
        });
    }

    /** The pictures users uploaded, by img_path. */
    public final Map<String, byte[]> uploads = new java.util.concurrent.ConcurrentHashMap<>();

    /** The pictures with their paths made full addresses under /files/, which the app loads. */
    JsonArray served(JsonArray pictures) {
        for (JsonElement e : pictures) served(e.getAsJsonObject(), "picture");
        return pictures;
    }

    /** o with the path under key (a section's logo, a user's avatar, a picture) made a full address under /files/. */
    JsonObject served(JsonObject o, String key) {
        String path = o.get(key).getAsString();
        if (!path.startsWith("http")) o.addProperty(key, server.base() + "files/" + path);
        return o;
    }

    /** "path,w,h|path,w,h" as pictures. */
    static JsonArray pictures(String pics) {
        JsonArray a = new JsonArray();
        for (String one : pics.split("\\|")) {
            String[] f = one.split(",");
            if (f.length < 3 || f[0].isEmpty()) continue;
            JsonObject pic = new JsonObject();
            pic.addProperty("picture", f[0]);
            pic.addProperty("width", Integer.parseInt(f[1].trim()));
            pic.addProperty("height", Integer.parseInt(f[2].trim()));
            a.add(pic);
        }
        return a;
    }
}
