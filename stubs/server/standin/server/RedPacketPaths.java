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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The community's red packets, seeded from seed.json's "redPackets" (with the shares already
 * taken). community/redpacket/create makes an unpaid packet with its order among the wallet's
 * orders (kind "redpacket"), so only a test's server.wallet.pay(orderId) pays it;
 * community/redpacket/detail answers a packet with a page of its shares, newest first. The topic
 * answers carry the packet of a topic (redpacket_detail).
 */
public class RedPacketPaths {
    public static class Packet {
        public String id, uid, hello, lat, lng, locName, topic, toChatId;
        public long amount, orderId;
        public int num, type, display, range;
        public boolean seeded;
        public final List<Object[]> grabs = new ArrayList<>(); // {uid, fen, seconds}, newest first
    }

    public final Map<String, Packet> packets = new LinkedHashMap<>();
    private final StandInServer server;
    private long nextOrder = 990001;

    RedPacketPaths(StandInServer server) {
        this.server = server;
        long now = System.currentTimeMillis() / 1000;
        try {
            JsonObject root = JsonParser.parseString(new String(Files.readAllBytes(StandInServer.findSeed().toPath()),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            if (!root.has("redPackets")) return;
            for (JsonElement e : root.getAsJsonArray("redPackets")) {
                JsonObject o = e.getAsJsonObject();
                Packet p = new Packet();
                p.id = o.get("id").getAsString();
                p.uid = o.get("uid").getAsString();
                p.amount = o.get("amount").getAsLong();
                p.num = o.get("num").getAsInt();
                p.type = o.get("type").getAsInt();
                p.display = o.get("display").getAsInt();
                p.range = o.get("range").getAsInt();
                p.lat = StandInServer.opt(o, "lat");
                p.lng = StandInServer.opt(o, "lng");
                p.locName = StandInServer.opt(o, "loc_name");
                p.topic = StandInServer.opt(o, "topic");
                p.hello = StandInServer.opt(o, "hello");
                p.seeded = true;
                for (JsonElement g : o.getAsJsonArray("grabs")) {
                    JsonArray a = g.getAsJsonArray();
                    p.grabs.add(0, new Object[]{a.get(0).getAsString(), a.get(1).getAsLong(), now - a.get(2).getAsLong() * 60});
                }
                p.grabs.sort((x, y) -> Long.compare((Long) y[2], (Long) x[2]));
                packets.put(p.id, p);
            }
        } catch (IOException e) {
            throw new IllegalStateException("seed.json", e);
        }
    }

    boolean paid(Packet p) {
        if (p.seeded) return true;
        WalletPaths.Order o = server.wallet.orders.get(p.orderId);
        return o != null && o.paid;
    }

    /** The packet as the app reads it (RedPacketInfo), with the shares from index from on (size of them). */
    JsonObject json(Packet p, int from, int size) {
        JsonObject o = new JsonObject();
        o.addProperty("redpacket_id", p.id);
        o.add("user", server.community.user(p.uid));
        o.addProperty("amount", p.amount);
        o.addProperty("packet_num", p.num);
        o.addProperty("alloc_num", p.grabs.size());
        long taken = 0;
        for (Object[] g : p.grabs) taken += (Long) g[1];
        o.addProperty("alloc_amount", taken);
        o.addProperty("alloc_range", p.range);
        o.addProperty("packet_type", p.type);
        o.addProperty("display_type", p.display);
        o.addProperty("toChatId", p.toChatId);
        o.addProperty("hello_words", p.hello);
        if (!p.lat.isEmpty()) {
            JsonObject loc = new JsonObject();
            loc.addProperty("lat", p.lat);
            loc.addProperty("lng", p.lng);
            loc.addProperty("loc_name", p.locName.isEmpty() ? null : p.locName);
            o.add("extend_item", loc);
        }
        JsonArray list = new JsonArray();
        int end = Math.min(p.grabs.size(), from + size);
        for (int i = from; i < end; i++) {
            Object[] g = p.grabs.get(i);
            JsonObject a = new JsonObject();
            a.add("user", server.community.user((String) g[0]));
            a.addProperty("money", (Long) g[1]);
            a.addProperty("time", (Long) g[2]);
            list.add(a);
        }
        o.add("alloc_infos", list);
        JsonObject readpos = new JsonObject();
        readpos.addProperty("pointer", Math.max(from, end));
        readpos.addProperty("id", p.id);
        o.add("readpos", readpos);
        o.addProperty("paid", paid(p));
        o.addProperty("order_id", p.orderId);
        return o;
    }

    /** Adds to each topic of a topics answer (or a single topic) the red packet it carries (and marks it so). */
    private Object withPackets(Object answer) {
        if (!(answer instanceof JsonObject)) return answer;
        JsonObject o = (JsonObject) answer;
        if (o.has("topics") && o.get("topics").isJsonArray()) {
            for (JsonElement t : o.getAsJsonArray("topics")) withPackets(t);
        } else if (o.has("id") && o.has("content")) {
            for (Packet p : packets.values()) {
                if (p.topic.equals(o.get("id").getAsString())) {
                    o.add("redpacket_detail", json(p, 0, 0));
                    if (o.has("mark") && o.get("mark").isJsonObject()) o.getAsJsonObject("mark").addProperty("redpacket", 1);
                }
            }
        }
        return answer;
    }

    void register() {
        for (Map.Entry<String, StandInServer.Handler> e : new ArrayList<>(server.handlers.entrySet())) {
            if (!e.getKey().startsWith("/community/topic") && !e.getKey().equals("/community/section/topics")) continue;
            StandInServer.Handler topics = e.getValue();
            server.on(e.getKey(), p -> withPackets(topics.handle(p)));
        }
        StandInServer.Handler add = server.handlers.get("/community/topic/add");
        server.on("/community/topic/add", p -> {
            Object id = add.handle(p);
            Packet r = packets.get(StandInServer.opt(p, "redpacketId"));
            // a paid packet of the poster joins the topic it is posted with
            if (r != null && r.topic.isEmpty() && paid(r) && r.uid.equals(server.community.uidOf(p))) r.topic = (String) id;
            return id;
        });
        server.on("/community/redpacket/create", p -> {
            String uid = server.state.uidOfTicket(StandInServer.opt(p, "ticket"));
            if (uid == null) throw new ApiError(ApiError.TOKEN, "请先登录社区");
            long amount = (long) StandInServer.num(p, "amount");
            int num = (int) StandInServer.num(p, "num");
            if (num <= 0 || amount < num) throw ApiError.param("每个红包至少0.01元");
            Packet r = new Packet();
            r.id = "rp" + (packets.size() + 1);
            r.uid = uid;
            r.amount = amount;
            r.num = num;
            r.type = 1;
            r.display = (int) StandInServer.num(p, "display_type");
            r.toChatId = r.display == 3 ? StandInServer.str(p, "specified_id") : null;
            r.hello = StandInServer.opt(p, "hello_words");
            r.lat = r.lng = r.locName = r.topic = "";
            WalletPaths.Order order = new WalletPaths.Order();
            order.id = r.orderId = nextOrder++;
            order.kind = "redpacket";
            order.owner = server.state.tickets.get(StandInServer.opt(p, "ticket"));
            order.amount = amount;
            server.wallet.orders.put(order.id, order);
            packets.put(r.id, r);
            JsonObject o = json(r, 0, 0);
            JsonObject wx = new JsonObject();
            wx.addProperty("order_id", order.id);
            wx.addProperty("appid", "wx-standin");
            wx.addProperty("partnerid", "1900000109");
            wx.addProperty("prepayid", "wx-prepay-" + order.id);
            wx.addProperty("package", "Sign=WXPay");
            wx.addProperty("noncestr", Long.toHexString(order.id * 7919));
            wx.addProperty("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            wx.addProperty("sign", State.md5((order.id + "|" + amount).getBytes(StandardCharsets.UTF_8)));
            o.add("wx_pay", wx);
            return o;
        });
        server.on("/community/redpacket/detail", p -> {
            if (server.community.uidOf(p) == null) throw new ApiError(ApiError.TOKEN, "请先登录社区");
            Packet r = packets.get(StandInServer.str(p, "redpacket_id"));
            if (r == null) throw ApiError.param("红包不存在");
            int size = (int) StandInServer.optNum(p, "size");
            return json(r, (int) StandInServer.optNum(p, "pointer"), size <= 0 ? 15 : size);
        });
    }
}
