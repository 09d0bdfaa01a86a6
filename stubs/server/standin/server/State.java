// Part of the backend stand-in used for tests and the start command (it stands in for the app's backend servers).
package standin.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The in-memory state of the stand-in, seeded from seed.json. Model classes carry the field names of
 * the app's beans (they travel as JSON through gson); fields marked {@link Hidden} stay on the server.
 * Tests may read every field; the server changes it only under {@code synchronized (state)}.
 */
public class State {
    /** Server-side field: read from the seed, never sent to the app. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Hidden {}

    public static class Account {
        public String id, account, name, sp_name, sp_contact, sp_phone, sp_addr, community_id;
        public int usertype;
        public double lat, lng;              // home position
        @Hidden public String password;
        @Hidden public String parent;        // parent account name, null for a top account
        @Hidden public boolean trial;        // the trial account "体验用户"
        @Hidden public String qqOpenId;      // QQ openId bound to this account, if any
    }

    public static class Device {
        public String imei, name, number, owner, phone, tel, remark, deviceremark, dev_type, group_name, enable_time;
        public int group_id, is_enable;
        public boolean efence_support;
        public long in_time, out_time;
        @Hidden public String account;       // owning account
    }

    public static class DeviceState {
        public String imei, locationType, power, address;
        public double lat, lng;
        public int speed, course, acc, device_info, device_info_new;
        public long gps_time, heart_time, server_time, sys_time, seconds, acc_seconds;
        public long voice_gid;               // the device's voice room (IM), 0: none
        public int voice_status;             // 1 while the device records
    }

    public static class SubAccount {
        public String id, pid, name, showname;
        public boolean haschild;
    }

    public static class TrackPoint {
        public long time;
        public double lat, lng;
        public int speed, course;
    }

    /** An alarm of a device; time in ms; an area-fence alarm names its area. */
    public static class Alarm {
        public String id, imei;
        public int type, speed, course, gps;
        public long time;
        public double lat, lng;
        public String province, city, district;
    }

    /** A community notice of an account: a comment on its topics ("comment") or a private message ("pm"). */
    public static class Notice {
        public String account, kind, text;
        public boolean read;
    }

    /** A message waiting on a push channel until its client has fetched it. */
    public static class Push {
        public long id;
        public String channelId, message, content;
    }

    /** A circle fence of one device, fields as the app's Fence bean. */
    public static class Fence {
        public String id, userId, shapeParam, remark, createTime, phoneNum, imei;
        public int shapeType, alarmType, validateFlag, radius;
        public double lat, lng;
    }

    public static class Place {
        public String name, city, district;
        public double lat, lng;
    }

    public static class Adver {
        public int adverId, cityCode, type;
        public String name, md5, adverUrl, adverJpumpUrl, adverType;
        @Hidden public String file;          // served at /files/<file>
        @Hidden public double lat, lng, radiusKm; // area; radiusKm 0 = city-wide (always listed)
    }

    public final long startTime = System.currentTimeMillis();
    public final Map<String, Account> accounts = new LinkedHashMap<>();      // by account name
    public final Map<String, Device> devices = new LinkedHashMap<>();        // by imei
    public final Map<String, DeviceState> states = new LinkedHashMap<>();    // by imei
    public final Map<String, List<TrackPoint>> tracks = new LinkedHashMap<>(); // by imei, oldest first
    public final List<Alarm> alarms = new ArrayList<>();
    public final Map<String, Fence> fences = new LinkedHashMap<>();          // by imei (one circle fence per device)
    public final List<Place> places = new ArrayList<>();
    public final List<Adver> advers = new ArrayList<>();
    public final Map<String, byte[]> files = new LinkedHashMap<>();          // served at GET /files/<name>
    public final Map<String, String> tokens = new LinkedHashMap<>();         // access_token -> account
    public final Map<String, Integer> adverReports = new LinkedHashMap<>();  // "adverId/action" -> count
    public final Map<String, String> channels = new LinkedHashMap<>();       // account -> channelId (/bindChannel)
    public final Map<String, String> gpnsBindings = new LinkedHashMap<>();   // channelId -> account (/gpns/bind, then /bindChannel)
    public final Map<String, String> tickets = new LinkedHashMap<>();        // community ticket -> account
    public final Map<Integer, String> alarmTypes = new LinkedHashMap<>();    // alarm type id -> name
    public final List<Notice> notices = new ArrayList<>();
    public final List<Push> pushes = new ArrayList<>();                       // waiting on their channels
    public final Map<String, String> gpnsPhones = new LinkedHashMap<>();      // channelId -> phone id (/gpns/bindChannel)
    int nextId = 100; // ids of fences and alarms made while running (seed ids are its own)

    /** Reads the seed; file specs ("files") are handed to {@code image} to make the served bytes. */
    State(File seed, String base, ImageMaker image) throws IOException {
        Gson gson = new Gson();
        JsonObject root = JsonParser.parseString(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement e : root.getAsJsonArray("accounts")) {
            JsonObject a = e.getAsJsonObject();
            Account acc = gson.fromJson(a, Account.class);
            accounts.put(acc.account, acc);
            for (JsonElement de : arr(a, "devices")) {
                JsonObject d = de.getAsJsonObject();
                Device dev = gson.fromJson(d, Device.class);
                dev.account = acc.account;
                dev.in_time = startTime - d.get("in_days_ago").getAsLong() * 86400_000L;
                dev.out_time = startTime + d.get("out_days_ahead").getAsLong() * 86400_000L;
                devices.put(dev.imei, dev);
                JsonObject s = d.getAsJsonObject("state");
                DeviceState st = gson.fromJson(s, DeviceState.class);
                st.imei = dev.imei;
                st.device_info_new = new int[]{0, 4, 3, 1, 2}[st.device_info]; // the app's own codes (DeviceState.getState)
                long gpsAgo = s.get("gps_ago").getAsLong(), heartAgo = s.get("heart_ago").getAsLong();
                st.gps_time = startTime / 1000 - gpsAgo; // the app reads these times in seconds
                st.heart_time = startTime / 1000 - heartAgo;
                st.server_time = st.sys_time = startTime / 1000;
                st.seconds = st.device_info == 2 ? heartAgo : gpsAgo; // how long in the present state
                st.acc_seconds = st.seconds;
                states.put(dev.imei, st);
                List<TrackPoint> track = new ArrayList<>();
                for (JsonElement te : arr(d, "track")) {
                    TrackPoint p = gson.fromJson(te, TrackPoint.class);
                    p.time = startTime - te.getAsJsonObject().get("ago").getAsLong() * 1000;
                    track.add(p);
                }
                tracks.put(dev.imei, track);
            }
        }
        for (JsonElement e : arr(root, "places")) places.add(gson.fromJson(e, Place.class));
        for (Map.Entry<String, DeviceState> e : states.entrySet()) e.getValue().address = address(e.getValue().lat, e.getValue().lng);
        for (JsonElement e : arr(root, "files")) {
            JsonObject f = e.getAsJsonObject();
            files.put(f.get("name").getAsString(), image.make(f));
        }
        for (JsonElement e : arr(root, "advers")) {
            Adver a = gson.fromJson(e, Adver.class);
            a.adverUrl = base + "files/" + a.file;
            a.md5 = md5(files.get(a.file));
            advers.add(a);
        }
        for (JsonElement e : arr(root, "alarm_types")) alarmTypes.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject().get("name").getAsString());
        for (JsonElement e : arr(root, "notices")) notices.add(gson.fromJson(e, Notice.class));
        for (JsonElement e : arr(root, "alarms")) {
            Alarm a = gson.fromJson(e, Alarm.class);
            a.time = startTime - e.getAsJsonObject().get("ago").getAsLong() * 1000;
            alarms.add(a);
        }
        for (JsonElement e : arr(root, "fences")) {
            JsonObject f = e.getAsJsonObject();
            Fence fence = circleFence(f.get("imei").getAsString(), f.get("lat").getAsDouble(), f.get("lng").getAsDouble(),
                    f.get("radius").getAsInt(), startTime - f.get("days_ago").getAsLong() * 86400_000L);
            fence.id = f.get("id").getAsString();
            fence.remark = f.get("remark").getAsString();
            fences.put(fence.imei, fence);
        }
    }

    interface ImageMaker {
        byte[] make(JsonObject spec) throws IOException;
    }

    private static JsonArray arr(JsonObject o, String name) {
        return o.has(name) ? o.getAsJsonArray(name) : new JsonArray();
    }

    // ---- queries ----

    public List<Device> devicesOf(String account) {
        List<Device> out = new ArrayList<>();
        for (Device d : devices.values()) if (d.account.equals(account)) out.add(d);
        return out;
    }

    public List<Account> childrenOf(String account) {
        List<Account> out = new ArrayList<>();
        for (Account a : accounts.values()) if (account.equals(a.parent)) out.add(a);
        return out;
    }

    /** True if {@code who} is {@code ancestor} itself or one of its (sub-)sub-accounts. */
    public boolean isWithin(String who, String ancestor) {
        for (Account a = accounts.get(who); a != null; a = a.parent == null ? null : accounts.get(a.parent))
            if (a.account.equals(ancestor)) return true;
        return false;
    }

    /** The community uid (account id) of a ticket; null when the ticket is unknown. */
    public String uidOfTicket(String ticket) {
        String account = tickets.get(ticket);
        Account a = account == null ? null : accounts.get(account);
        return a == null ? null : a.id;
    }

    /** A new community ticket of the account (a community login); the IM server (same backend) takes it as its IM password. */
    public String newTicket(String account) {
        String t = "ct-" + java.util.UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        tickets.put(t, account);
        net.garroria.im.standin.IMServer.get().register(Long.parseLong(accounts.get(account).id), accounts.get(account).name, t);
        return t;
    }

    public int adverReportCount(int adverId, int action) {
        Integer n = adverReports.get(adverId + "/" + action);
        return n == null ? 0 : n;
    }

    Fence circleFence(String imei, double lat, double lng, int radius, long created) {
        Device d = devices.get(imei);
        Fence f = new Fence();
        f.id = "f" + (nextId++);
        f.userId = accounts.get(d.account).id;
        f.imei = imei;
        f.shapeType = 1;
        f.lat = lat;
        f.lng = lng;
        f.radius = radius;
        f.shapeParam = lat + "," + lng + "," + radius;
        f.validateFlag = 1;
        f.phoneNum = d.phone;
        f.createTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(created));
        f.remark = "";
        return f;
    }

    // ---- geography ----

    /** Great-circle distance in metres. */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371008.8 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** Compass direction (8 points, Chinese) of the bearing from point 1 to point 2. */
    public static String direction(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dl = Math.toRadians(lng2 - lng1);
        double deg = Math.toDegrees(Math.atan2(Math.sin(dl) * Math.cos(p2),
                Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl)));
        String[] names = {"北", "东北", "东", "东南", "南", "西南", "西", "西北"};
        return names[(int) Math.round(((deg + 360) % 360) / 45) % 8];
    }

    /** "深圳市福田区市民中心东北方向230米": the nearest seed place, then direction and distance from it. */
    public String address(double lat, double lng) {
        Place best = null;
        double bestD = Double.MAX_VALUE;
        for (Place p : places) {
            double d = distance(p.lat, p.lng, lat, lng);
            if (d < bestD) { bestD = d; best = p; }
        }
        if (best == null) return String.format("%.5f,%.5f", lat, lng);
        String head = best.city + best.district + best.name;
        if (bestD < 30) return head + "附近";
        String dist = bestD < 1000 ? Math.round(bestD) + "米" : String.format("%.1f公里", bestD / 1000);
        return head + direction(best.lat, best.lng, lat, lng) + "方向" + dist;
    }

    static String md5(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(bytes)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
