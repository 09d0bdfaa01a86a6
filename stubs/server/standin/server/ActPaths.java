// Part of the backend stand-in used for tests and the start command (it stands in for the app's backend servers).
package standin.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The community events: categories and events (seeded from seed.json's "actCategories" and "acts"),
 * the sign-ups they receive with their orders, and the community login of a signed-in account.
 * An event's status follows from its times, its sign-ups and its limit; an order stays unpaid, as
 * nothing here pays (a payment only prepares a WeChat order).
 */
public class ActPaths {
    public static class Category {
        public int id;
        public String name;
    }

    public static class Price {
        public int type, fixed_price;
        public List<Rule> price_rule;
    }

    public static class Rule {
        public String name;
        public int price;
    }

    public static class Content {
        public String text, img;
        public int width, height;
    }

    /** An event as seeded: times in days from the server's start, sign-up opening too. */
    public static class Act {
        public int id, category, limit;
        public String title, pic, location, organizer, citycode = "";
        public double begin_days, hours, open_days;
        public boolean cancelled;
        public Price price;
        public List<String> display = new ArrayList<>();
        public List<Content> content = new ArrayList<>();
    }

    /** One sign-up and its order. */
    public static class SignUp {
        public long order_id, created;
        public int activityId, people, total_fee;
        public String account, name, phone;
        public Map<String, String> extra;
        public boolean paid;
        public int prepays;   // WeChat orders prepared for it
    }

    public final List<Category> categories = new ArrayList<>();
    public final List<Act> acts = new ArrayList<>();
    public final List<SignUp> signUps = new ArrayList<>();
    private final StandInServer server;
    private final Gson gson = new Gson();
    private final Random random = new Random();
    private long nextOrder = 880001;

    ActPaths(StandInServer server) {
        this.server = server;
        try {
            JsonObject root = JsonParser.parseString(new String(Files.readAllBytes(StandInServer.findSeed().toPath()),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement e : arr(root, "actCategories")) categories.add(gson.fromJson(e, Category.class));
            for (JsonElement e : arr(root, "acts")) acts.add(gson.fromJson(e, Act.class));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds an event given as in the seed (a test's way to have more of them). */
    public Act add(String json) {
        synchronized (server.state) {
            Act a = gson.fromJson(json, Act.class);
            acts.add(a);
            return a;
        }
    }

    void register() {
        State state = server.state;
        server.on("/community/account", p -> {
            State.Account a = server.auth(p);
            String name = StandInServer.opt(p, "name");
            JsonObject u = new JsonObject();
            u.addProperty("uid", a.id);
            u.addProperty("hxAccount", a.id); // the Hyphenate account that the IM server opens for the user
            u.addProperty("hxPwd", com.hyphenate.standin.EMServer.get().open(a.id));
            u.addProperty("name", name.isEmpty() ? a.name : name);
            u.addProperty("ticket", state.newTicket(a.account));
            return u;
        });
        server.on("/act/categories", p -> {
            JsonObject d = new JsonObject();
            d.add("categories", gson.toJsonTree(categories));
            return d;
        });
        server.on("/act/list", p -> {
            if ((int) StandInServer.num(p, "type") != 1) throw ApiError.param("参数 type 只支持 1 (社区活动)");
            int category = (int) StandInServer.num(p, "category");
            String city = StandInServer.opt(p, "citycode");
            String account = state.tokens.get(StandInServer.opt(p, "token"));
            List<Act> list = new ArrayList<>();
            for (Act a : acts)
                if (a.category == category && (city.isEmpty() || a.citycode.isEmpty() || a.citycode.equals(city))) list.add(a);
            // the coming events by start, then the ended ones
            list.sort((x, y) -> (status(x) == 0) != (status(y) == 0) ? (status(x) == 0 ? 1 : -1)
                    : x.begin_days != y.begin_days ? Double.compare(x.begin_days, y.begin_days) : Integer.compare(x.id, y.id));
            int from = (int) StandInServer.optNum(p, "pointer"), size = size(p);
            JsonArray page = new JsonArray();
            String lastId = StandInServer.opt(p, "readposId");
            for (int i = from; i < list.size() && i < from + size; i++) {
                Act a = list.get(i);
                JsonObject o = summary(a);
                o.addProperty("category", a.category);
                o.addProperty("user_registered", account != null && signUp(a.id, account) != null);
                page.add(o);
                lastId = String.valueOf(a.id);
            }
            JsonObject d = new JsonObject();
            d.add("readpos", readpos(from + page.size(), lastId));
            Category c = categories.stream().filter(x -> x.id == category).findFirst().orElse(null);
            if (c != null) d.add("share", share("社区活动·" + c.name, "一起来参加" + c.name + "活动", "act/list/" + c.id,
                    list.isEmpty() ? null : list.get(0).pic));
            d.add("activityList", page);
            return d;
        });
        server.on("/act/detail", p -> {
            Act a = act(p, "activityId");
            String account = state.tickets.get(StandInServer.opt(p, "ticket"));
            JsonObject o = summary(a);
            o.addProperty("organizer", a.organizer);
            o.addProperty("opentime", seconds(a.open_days));
            o.addProperty("signed", account != null && signUp(a.id, account) != null ? 1 : 0);
            o.addProperty("limit", a.limit);
            o.add("share", share(a.title, a.location, "act/" + a.id, a.pic));
            o.add("display", gson.toJsonTree(a.display));
            JsonArray blocks = new JsonArray();
            for (Content c : a.content) {
                JsonObject b = gson.toJsonTree(c).getAsJsonObject();
                if (c.img != null) b.addProperty("img", server.base() + "files/" + c.img);
                blocks.add(b);
            }
            JsonObject content = new JsonObject();
            content.add("list", blocks);
            o.add("content", content);
            return o;
        });
        server.on("/act/register", p -> {
            String account = ticket(p);
            Act a = act(p, "activityId");
            if (signUp(a.id, account) != null) throw ApiError.param("您已报名该活动");
            if (status(a) != 3) throw ApiError.param("该活动当前不能报名");
            String name = StandInServer.opt(p, "name").trim(), phone = StandInServer.opt(p, "phone").trim();
            if (name.isEmpty()) throw ApiError.param("请填写姓名");
            if (!phone.matches("1\\d{10}")) throw ApiError.param("手机号格式不正确: " + phone);
            int people = (int) StandInServer.num(p, "people");
            if (people < 1) throw ApiError.param("报名人数至少 1 人");
            if (a.limit > 0 && registered(a) + people > a.limit)
                throw ApiError.param("名额不足，还剩 " + (a.limit - registered(a)) + " 人");
            Map<String, String> extra = new LinkedHashMap<>();
            JsonObject given = p.has("extra") && p.get("extra").isJsonObject() ? p.getAsJsonObject("extra") : new JsonObject();
            for (String field : a.display) {
                String v = StandInServer.opt(given, field).trim();
                if (v.isEmpty()) throw ApiError.param("请填写" + field);
                extra.put(field, v);
            }
            SignUp s = new SignUp();
            s.order_id = nextOrder++;
            s.created = System.currentTimeMillis() / 1000;
            s.activityId = a.id;
            s.account = account;
            s.name = name;
            s.phone = phone;
            s.people = people;
            s.extra = extra;
            s.total_fee = fee(a) * people;
            signUps.add(s);
            return myActivity(s);
        });
        server.on("/act/mine", p -> {
            String account = ticket(p);
            List<SignUp> mine = new ArrayList<>();
            for (int i = signUps.size() - 1; i >= 0; i--) if (signUps.get(i).account.equals(account)) mine.add(signUps.get(i));
            int from = (int) StandInServer.optNum(p, "pointer"), size = size(p);
            JsonArray page = new JsonArray();
            String lastId = StandInServer.opt(p, "readposId");
            for (int i = from; i < mine.size() && i < from + size; i++) {
                page.add(myActivity(mine.get(i)));
                lastId = String.valueOf(mine.get(i).order_id);
            }
            JsonObject d = new JsonObject();
            d.add("readpos", readpos(from + page.size(), lastId));
            d.add("activity", page);
            return d;
        });
        server.on("/act/order", p -> myActivity(order(p)));
        server.on("/act/pay", p -> {
            SignUp s = order(p);
            if ((int) StandInServer.num(p, "payChannel") != 1) throw ApiError.param("参数 payChannel 只支持 1 (微信支付)");
            if (s.paid || s.total_fee <= 0) throw ApiError.param("该订单无需支付");
            if (status(act(s.activityId)) == 4) throw ApiError.param("活动已取消，订单不能支付");
            s.prepays++;
            JsonObject r = new JsonObject();
            r.addProperty("order_id", s.order_id);
            r.addProperty("appid", "wx0standin0000001");
            r.addProperty("partnerid", "1900000109");
            r.addProperty("prepayid", "wx" + s.order_id + "p" + s.prepays);
            r.addProperty("package", "Sign=WXPay");
            r.addProperty("noncestr", Long.toHexString(random.nextLong()));
            r.addProperty("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            String signed = "appid=wx0standin0000001&noncestr=" + r.get("noncestr").getAsString() + "&package=Sign=WXPay"
                    + "&partnerid=1900000109&prepayid=" + r.get("prepayid").getAsString() + "&timestamp="
                    + r.get("timestamp").getAsString();
            // The sign is the uppercase MD5 of the sorted prepay fields alone. WeChat Pay instead
            // appends "&key=" and the merchant's API key before hashing, so a real client-side or
            // server-side signature check would not accept this value.
            r.addProperty("sign", State.md5(signed.getBytes(StandardCharsets.UTF_8)).toUpperCase());
            return r;
        });
    }

    // ---- what the paths compute ----

    /** The event's status now: 0 ended, 1 sign-up closed (the event began), 2 full, 3 open, 4 cancelled, 5 opens later. */
    public int status(Act a) {
        double now = (System.currentTimeMillis() - server.state.startTime) / 86400_000.0;
        if (a.begin_days + a.hours / 24 < now) return 0;
        if (a.cancelled) return 4;
        if (a.open_days > now) return 5;
        if (a.begin_days < now) return 1;
        if (a.limit > 0 && registered(a) >= a.limit) return 2;
        return 3;
    }

    /** People signed up for the event. */
    public int registered(Act a) {
        int n = 0;
        for (SignUp s : signUps) if (s.activityId == a.id) n += s.people;
        return n;
    }

    public SignUp signUp(int activityId, String account) {
        for (SignUp s : signUps) if (s.activityId == activityId && s.account.equals(account)) return s;
        return null;
    }

    /** The price of one person, in fen: the fixed price, or the lowest of a rule. */
    private static int fee(Act a) {
        if (a.price == null) return 0;
        if (a.price.type == 1) return a.price.fixed_price;
        if (a.price.type == 2 && a.price.price_rule != null)
            return a.price.price_rule.stream().mapToInt(r -> r.price).min().orElse(0);
        return 0;
    }

    private JsonObject summary(Act a) {
        JsonObject o = new JsonObject();
        o.addProperty("id", a.id);
        o.addProperty("title", a.title);
        o.addProperty("pic", a.pic == null ? null : server.base() + "files/" + a.pic);
        o.addProperty("location", a.location);
        o.addProperty("begtime", seconds(a.begin_days));
        o.addProperty("endtime", seconds(a.begin_days + a.hours / 24));
        o.addProperty("status", status(a));
        o.addProperty("registered", registered(a));
        o.add("price", gson.toJsonTree(a.price));
        return o;
    }

    /** A sign-up as the app's MyActivity: 0 not paid, 1 going on, 2 finished, 3 cancelled. */
    private JsonObject myActivity(SignUp s) throws ApiError {
        Act a = act(s.activityId);
        JsonObject o = summary(a);
        int st = status(a);
        o.addProperty("general_status", st == 4 ? 3 : st == 0 ? 2 : s.total_fee > 0 && !s.paid ? 0 : 1);
        o.addProperty("name", s.name);
        o.addProperty("phone", s.phone);
        o.addProperty("people", s.people);
        JsonObject pay = new JsonObject();
        pay.addProperty("order_id", s.order_id);
        pay.addProperty("pay_order_create_time", s.created);
        pay.addProperty("total_fee", s.total_fee);
        o.add("pay", pay);
        return o;
    }

    private JsonObject share(String title, String description, String path, String img) {
        JsonObject o = new JsonObject();
        o.addProperty("title", title);
        o.addProperty("description", description);
        o.addProperty("url", server.base() + path);
        o.addProperty("img", img == null ? null : server.base() + "files/" + img);
        return o;
    }

    private static JsonObject readpos(int pointer, String id) {
        JsonObject r = new JsonObject();
        r.addProperty("pointer", pointer);
        r.addProperty("id", id.isEmpty() ? "0" : id);
        return r;
    }

    private long seconds(double daysFromStart) {
        return (server.state.startTime + Math.round(daysFromStart * 86400_000L)) / 1000;
    }

    private static int size(JsonObject p) throws ApiError {
        int size = (int) StandInServer.num(p, "size");
        if (size < 1 || size > 50) throw ApiError.param("参数 size 应在 1 到 50 之间");
        return size;
    }

    /** The account of the community ticket. */
    private String ticket(JsonObject p) throws ApiError {
        String account = server.state.tickets.get(StandInServer.opt(p, "ticket"));
        if (account == null) throw new ApiError(ApiError.TOKEN, "请先登录社区");
        return account;
    }

    private Act act(JsonObject p, String name) throws ApiError {
        return act((int) StandInServer.num(p, name));
    }

    private Act act(int id) throws ApiError {
        for (Act a : acts) if (a.id == id) return a;
        throw ApiError.param("活动不存在: " + id);
    }

    /** The caller's sign-up of the "orderId" parameter. */
    private SignUp order(JsonObject p) throws ApiError {
        String account = ticket(p);
        long id = (long) StandInServer.num(p, "orderId");
        for (SignUp s : signUps) if (s.order_id == id && s.account.equals(account)) return s;
        throw ApiError.param("订单不存在: " + id);
    }

    private static JsonArray arr(JsonObject o, String name) {
        return o.has(name) ? o.getAsJsonArray(name) : new JsonArray();
    }
}
