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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The wallet and the recharges, seeded from seed.json's "wallets", "cards" and "platform_price":
 * each community user's balance and trade records (uid = account id), the devices' SIM cards and the
 * platform fee. Orders (a wallet recharge, a SIM card or a platform renewal) are made here and stay
 * unpaid: the payment itself is a billing stand-in that answers unpaid. Only a test's own call of
 * {@link #pay(long)} settles an order, as the payment provider's notice would: the recharge then
 * raises the balance, a renewal moves the cards' or devices' expiry on by a year. A withdrawal
 * lowers the balance at once. The new interface names the user by its access token, the older one
 * (ActivityService) by the community ticket that the community login hands out.
 */
public class WalletPaths {
    public static final int BALANCE_LOW = 10002;  // in a withdrawal's "error": the balance is too low
    public static final int PAY_CODE = 10003;     // wrong wallet payment password
    public static final long MIN_WITHDRAW = 20000; // fen
    static final long DAY = 86400_000L;
    private static final Gson GSON = new Gson();

    public static class Record {
        public int type, money_type;           // type 1 red packet, 2 event, 3 recharge, 4 withdrawal; money_type 0 in, 1 out
        public long id, timestamp, money;      // timestamp in seconds, money in fen
        public String url = "", desc, tips = "";
    }

    public static class Wallet {
        public String uid, wechat, payPassword;
        public long balance;
        public final List<Record> records = new ArrayList<>(); // newest first
        public JsonObject lastWithdraw;        // the bank details of the last withdrawal
    }

    public static class Card {
        public String msisdn;
        public long price, outTime;            // outTime in ms
        public int comboId;
    }

    public static class Order {
        public long id, amount;
        public String kind, owner;             // kind "recharge" (owner uid), "card" or "plat" (owner account)
        public final List<String> items = new ArrayList<>(); // msisdns or imeis
        public boolean paid;
    }

    public final Map<String, Wallet> wallets = new LinkedHashMap<>();    // by uid
    public final Map<String, Card> cards = new LinkedHashMap<>();        // by msisdn
    public final Map<Long, Order> orders = new LinkedHashMap<>();
    public long platformPrice;                                           // fen per device and year
    private final StandInServer server;
    private long nextId = 880001;

    WalletPaths(StandInServer server) {
        this.server = server;
        long now = server.state.startTime;
        JsonObject root;
        try {
            root = JsonParser.parseString(new String(Files.readAllBytes(StandInServer.findSeed().toPath()),
                    StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("seed.json", e);
        }
        for (JsonElement e : arr(root, "wallets")) {
            JsonObject o = e.getAsJsonObject();
            Wallet w = new Wallet();
            w.uid = o.get("uid").getAsString();
            w.balance = o.get("balance").getAsLong();
            w.payPassword = o.get("pay_password").getAsString();
            w.wechat = o.get("wechat").isJsonNull() ? null : o.get("wechat").getAsString();
            for (JsonElement re : o.getAsJsonArray("records")) {
                JsonArray r = re.getAsJsonArray();
                w.records.add(record(now / 1000 - r.get(0).getAsLong() * 86400, r.get(1).getAsInt(),
                        r.get(2).getAsInt(), r.get(3).getAsLong(), r.get(4).getAsString(), r.get(5).getAsString()));
            }
            wallets.put(w.uid, w);
        }
        for (JsonElement e : arr(root, "cards")) {
            JsonObject o = e.getAsJsonObject();
            Card c = new Card();
            c.msisdn = o.get("msisdn").getAsString();
            c.price = o.get("price").getAsLong();
            c.comboId = o.get("combo_id").getAsInt();
            c.outTime = now + o.get("days_ahead").getAsLong() * DAY;
            cards.put(c.msisdn, c);
        }
        platformPrice = root.has("platform_price") ? root.get("platform_price").getAsLong() : 0;
    }

    private static JsonArray arr(JsonObject o, String name) {
        return o.has(name) ? o.getAsJsonArray(name) : new JsonArray();
    }

    private Record record(long seconds, int type, int moneyType, long money, String desc, String tips) {
        Record r = new Record();
        r.id = nextId++;
        r.timestamp = seconds;
        r.type = type;
        r.money_type = moneyType;
        r.money = money;
        r.desc = desc;
        r.tips = tips;
        return r;
    }

    /** The test's call standing for the payment provider's notice: the order is paid and applied. */
    public void pay(long orderId) {
        synchronized (server.state) {
            Order o = orders.get(orderId);
            if (o == null || o.paid) throw new IllegalArgumentException("no unpaid order " + orderId);
            o.paid = true;
            if (o.kind.equals("recharge")) {
                Wallet w = wallets.get(o.owner);
                w.balance += o.amount;
                w.records.add(0, record(System.currentTimeMillis() / 1000, 3, 0, o.amount, "充值", ""));
            } else {
                for (String item : o.items) {
                    if (o.kind.equals("card")) {
                        Card c = cards.get(item);
                        c.outTime = Math.max(c.outTime, System.currentTimeMillis()) + 365 * DAY;
                    } else {
                        State.Device d = server.state.devices.get(item);
                        d.out_time = Math.max(d.out_time, System.currentTimeMillis()) + 365 * DAY;
                    }
                }
            }
        }
    }

    /** The latest order made (null if none). */
    public Order lastOrder() {
        Order last = null;
        for (Order o : orders.values()) last = o;
        return last;
    }

    void register() {
        // Both community logins also tell whether the user has bound WeChat, and their ticket opens the wallet.
        for (String path : new String[]{"/community/account", "/community/login"}) {
            StandInServer.Handler login = server.handlers.get(path);
            server.on(path, p -> {
                JsonObject u = (JsonObject) login.handle(p);
                String uid = u.get("uid").getAsString();
                Wallet w = wallets.get(uid);
                u.addProperty("wechatBinded", w != null && w.wechat != null);
                return u;
            });
        }
        server.on("/wallet/balance", p -> {
            JsonObject r = new JsonObject();
            r.addProperty("balance", walletOf(p).balance);
            return r;
        });
        server.on("/wallet/recharge", p -> recharge(walletOf(p), p));
        server.on("/community/wallet/recharge", p -> {
            Object rsp = recharge(walletOfTicket(p), p);
            JsonObject flat = ((JsonObject) rsp).getAsJsonObject("wechat_rsp").deepCopy();
            flat.add("order_id", ((JsonObject) rsp).get("order_id"));
            return flat;
        });
        server.on("/wallet/records", p -> records(walletOf(p), p));
        server.on("/wallet/latestWithdraw", p -> {
            Wallet w = walletOf(p);
            return w.lastWithdraw == null ? new JsonObject() : w.lastWithdraw;
        });
        server.on("/wallet/withdraw", p -> {
            Wallet w = walletOf(p);
            String card = StandInServer.str(p, "card_no");
            if (!card.matches("\\d{16,19}")) throw ApiError.param("银行卡号应为16到19位数字: " + card);
            for (String name : new String[]{"user_name", "bank_name", "tel"}) StandInServer.str(p, name);
            JsonObject r = new JsonObject();
            r.add("error", withdraw(w, (long) StandInServer.num(p, "amount"), "提现-银行卡尾号" + card.substring(card.length() - 4)));
            JsonObject last = new JsonObject();
            for (String name : new String[]{"user_name", "bank_name", "tel"}) last.add(name, p.get(name));
            last.addProperty("account", card);
            if (r.getAsJsonObject("error").get("code").getAsInt() == 0) w.lastWithdraw = last;
            return r;
        });
        server.on("/community/wallet/withdraw", p -> {
            String wxid = StandInServer.str(p, "wxid");
            return withdraw(walletOfTicket(p), (long) StandInServer.num(p, "amount"), "提现-微信" + wxid);
        });
        server.on("/plat/devices", p -> {
            State.Account a = server.auth(p);
            List<JsonObject> list = new ArrayList<>();
            for (State.Device d : devicesWithin(a.account)) {
                JsonObject o = new JsonObject();
                o.addProperty("imei", d.imei);
                o.addProperty("name", d.name);
                o.addProperty("number", d.number);
                o.addProperty("out_time", d.out_time);
                o.addProperty("price", platformPrice);
                list.add(o);
            }
            return page(list, p);
        });
        server.on("/plat/renewOrder", p -> {
            State.Account a = server.auth(p);
            JsonObject req = p.has("order") && p.get("order").isJsonObject() ? p.getAsJsonObject("order") : null;
            if (req == null || !req.has("imeis") || req.getAsJsonArray("imeis").size() == 0) throw ApiError.param("请选择要续费的设备");
            List<String> imeis = new ArrayList<>();
            for (JsonElement e : req.getAsJsonArray("imeis")) {
                State.Device d = server.state.devices.get(e.getAsString());
                if (d == null || !server.state.isWithin(d.account, a.account)) throw ApiError.param("设备不存在或不属于该账号: " + e.getAsString());
                imeis.add(d.imei);
            }
            return order("plat", a.account, imeis, imeis.size() * platformPrice, req.get("amount").getAsLong(), "wx_pay");
        });
        server.on("/wlcard/expire", p -> {
            int expired = 0, expiring = 0;
            for (Card c : renewable(cardUser(p), p)) if (c.outTime < System.currentTimeMillis()) expired++; else expiring++;
            JsonObject r = new JsonObject();
            r.addProperty("distribute", expired + "-" + expiring);
            return r;
        });
        server.on("/wlcard/records", p -> {
            State.Account a = cardUser(p);
            StandInServer.str(p, "distribute");
            List<JsonObject> list = new ArrayList<>();
            for (Card c : renewable(a, p)) {
                State.Device d = deviceOf(c.msisdn);
                JsonObject o = new JsonObject();
                o.addProperty("msisdn", c.msisdn);
                o.addProperty("imei", d.imei);
                o.addProperty("dev_name", d.name);
                o.addProperty("out_time", c.outTime);
                o.addProperty("price", c.price);
                list.add(o);
            }
            JsonObject r = new JsonObject();
            r.add("records", GSON.toJsonTree(page(list, p)));
            return r;
        });
        server.on("/wlcard/info", p -> {
            State.Account a = cardUser(p);
            String phone = StandInServer.str(p, "phone");
            Card c = cards.get(phone);
            State.Device d = deviceOf(phone);
            if (c == null || d == null || !server.state.isWithin(d.account, a.account)) throw ApiError.param("该设备没有可查询的物联网卡: " + phone);
            long now = System.currentTimeMillis();
            JsonObject o = new JsonObject();
            o.addProperty("msisdn", c.msisdn);
            o.addProperty("c_out_time", new SimpleDateFormat("yyyy-MM-dd").format(new Date(c.outTime)));
            o.addProperty("price", c.price);
            o.addProperty("combo_id", c.comboId);
            o.addProperty("card_status", c.outTime < now ? 4 : c.outTime < now + 90 * DAY ? 3 : 1);
            JsonObject r = new JsonObject();
            JsonArray list = new JsonArray();
            list.add(o);
            r.add("card_info", list);
            return r;
        });
        server.on("/wlcard/renew", p -> {
            State.Account a = cardUser(p);
            List<String> msisdns = new ArrayList<>();
            long total = 0;
            for (String m : StandInServer.str(p, "msisdns").split(",")) {
                Card c = cards.get(m.trim());
                State.Device d = deviceOf(m.trim());
                if (c == null || d == null || !server.state.isWithin(d.account, a.account)) throw ApiError.param("物联网卡不存在: " + m);
                if (c.comboId <= 1) throw ApiError.param("套餐卡不能单独续费: " + m);
                msisdns.add(c.msisdn);
                total += c.price;
            }
            return order("card", a.account, msisdns, total, total, "wx_pay");
        });
        server.on("/pay/wallet", p -> {
            State.Account a = server.auth(p);
            Order o = orders.get((long) StandInServer.num(p, "order_id"));
            if (o == null || !o.owner.equals(a.account)) throw ApiError.param("订单不存在");
            Wallet w = wallets.get(a.id);
            if (w == null || w.payPassword.isEmpty() || !w.payPassword.equals(StandInServer.opt(p, "password")))
                throw new ApiError(PAY_CODE, "支付密码错误");
            JsonObject r = new JsonObject();
            r.addProperty("order_id", o.id);
            r.addProperty("paid", o.paid); // the billing stand-in never pays on its own
            return r;
        });
    }

    private Object recharge(Wallet w, JsonObject p) throws ApiError {
        long amount = (long) StandInServer.num(p, "amount");
        if (amount <= 0) throw ApiError.param("充值金额应大于0");
        List<String> none = new ArrayList<>();
        return order("recharge", w.uid, none, amount, amount, "wechat_rsp");
    }

    /** An unpaid order and the WeChat payment request that would pay it. */
    private JsonObject order(String kind, String owner, List<String> items, long amount, long asked, String payName) throws ApiError {
        if (asked != amount) throw ApiError.param("订单金额不符: " + asked + " (应为 " + amount + ")");
        Order o = new Order();
        o.id = nextId++;
        o.kind = kind;
        o.owner = owner;
        o.amount = amount;
        o.items.addAll(items);
        orders.put(o.id, o);
        JsonObject wx = new JsonObject();
        wx.addProperty("appid", "wx-standin");
        wx.addProperty("partnerid", "1900000109");
        wx.addProperty("prepayid", "wx-prepay-" + o.id);
        wx.addProperty("package", "Sign=WXPay");
        // The nonce here is derived from the order id, so the same order always gets the same one,
        // unlike WeChat Pay, which expects a fresh random string for each payment request.
        wx.addProperty("noncestr", Long.toHexString(o.id * 7919));
        wx.addProperty("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        // The sign is an MD5 of the order id and amount alone, unlike WeChat Pay, where the sign
        // is computed over the request's fields together with the merchant's key.
        wx.addProperty("sign", State.md5((o.id + "|" + amount).getBytes(StandardCharsets.UTF_8)));
        JsonObject r = new JsonObject();
        r.addProperty("order_id", o.id);
        r.add(payName, wx);
        return r;
    }

    private JsonObject withdraw(Wallet w, long amount, String desc) throws ApiError {
        JsonObject error = new JsonObject();
        if (amount < MIN_WITHDRAW) throw ApiError.param("提现金额不能少于" + MIN_WITHDRAW / 100 + "元");
        if (amount > w.balance) {
            error.addProperty("code", BALANCE_LOW);
            error.addProperty("msg", "余额不足");
            return error;
        }
        w.balance -= amount;
        w.records.add(0, record(System.currentTimeMillis() / 1000, 4, 1, amount, desc, "1~3个工作日到账"));
        error.addProperty("code", 0);
        error.addProperty("msg", "");
        return error;
    }

    /** A page of the trade records, newest first, after the read position (pointer 0: from the newest). */
    private JsonObject records(Wallet w, JsonObject p) throws ApiError {
        double pointer = StandInServer.optNum(p, "pointer");
        int size = (int) StandInServer.num(p, "size"), offset = (int) StandInServer.optNum(p, "offset");
        List<Record> sorted = new ArrayList<>(w.records);
        sorted.sort(Comparator.comparingLong((Record r) -> r.timestamp).thenComparingLong(r -> r.id).reversed());
        List<Record> after = new ArrayList<>();
        for (Record r : sorted) if (pointer == 0 || r.timestamp < pointer) after.add(r);
        List<Record> page = after.subList(Math.min(offset, after.size()), Math.min(offset + size, after.size()));
        JsonObject readpos = new JsonObject();
        readpos.addProperty("pointer", page.isEmpty() ? pointer : page.get(page.size() - 1).timestamp);
        readpos.addProperty("id", page.isEmpty() ? "0" : String.valueOf(page.get(page.size() - 1).id));
        JsonObject r = new JsonObject();
        r.add("readpos", readpos);
        r.add("trade_records", GSON.toJsonTree(page));
        return r;
    }

    private static <T> List<T> page(List<T> list, JsonObject p) throws ApiError {
        int offset = (int) StandInServer.optNum(p, "offset"), size = (int) StandInServer.num(p, "size");
        if (offset < 0 || size <= 0) throw ApiError.param("参数 offset/size 不正确");
        return new ArrayList<>(list.subList(Math.min(offset, list.size()), Math.min(offset + size, list.size())));
    }

    private Wallet walletOf(JsonObject p) throws ApiError {
        return walletOfUid(server.auth(p).id);
    }

    private Wallet walletOfTicket(JsonObject p) throws ApiError {
        String uid = server.state.uidOfTicket(StandInServer.opt(p, "ticket"));
        if (uid == null) throw new ApiError(ApiError.TOKEN, "登录已过期，请重新登录");
        return walletOfUid(uid);
    }

    private Wallet walletOfUid(String uid) throws ApiError {
        Wallet w = wallets.get(uid);
        if (w == null || w.wechat == null) throw ApiError.param("请先绑定微信后再使用钱包");
        return w;
    }

    /** The caller of the card interface (token and account), and its target account. */
    private State.Account cardUser(JsonObject p) throws ApiError {
        State.Account a = server.auth(p);
        StandInServer.str(p, "cp");
        String target = StandInServer.opt(p, "target");
        if (!target.isEmpty() && !server.state.isWithin(target, a.account)) throw ApiError.param("账号不存在或无权查看: " + target);
        return target.isEmpty() ? a : server.state.accounts.get(target);
    }

    private List<State.Device> devicesWithin(String account) {
        List<State.Device> out = new ArrayList<>();
        for (State.Device d : server.state.devices.values()) if (server.state.isWithin(d.account, account)) out.add(d);
        return out;
    }

    private State.Device deviceOf(String phone) {
        for (State.Device d : server.state.devices.values()) if (phone.equals(d.phone)) return d;
        return null;
    }

    /** The cards of the account's devices that expired or expire within "months" (default 3) months. */
    private List<Card> renewable(State.Account a, JsonObject p) throws ApiError {
        long until = System.currentTimeMillis() + (long) (StandInServer.opt(p, "months").isEmpty() ? 3 : StandInServer.num(p, "months")) * 30 * DAY;
        List<Card> out = new ArrayList<>();
        for (State.Device d : devicesWithin(a.account)) {
            Card c = cards.get(d.phone);
            if (c != null && c.outTime <= until) out.add(c);
        }
        return out;
    }
}
