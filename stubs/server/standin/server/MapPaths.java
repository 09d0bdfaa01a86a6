// Part of the backend stand-in used for tests and the start command (it stands in for the app's backend servers).
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import standin.map.MapMath;

/**
 * The paths of the map screens: a device's fence (query, set, switch, delete) and its history
 * points in a time range; and the moving of running devices each time their state is asked for.
 * Positions are kept in GCJ-02; for the mapType "BAIDU" they are answered and read in BD-09.
 */
final class MapPaths {
    private MapPaths() {
    }

    static void register(StandInServer s) {
        State state = s.state;
        s.on("/fenceQuery", p -> state.fences.get(device(s, p).imei));
        s.on("/fence", p -> {
            State.Device d = device(s, p);
            int onOff = (int) StandInServer.num(p, "onOff");
            if (onOff == 0) {
                state.fences.remove(d.imei);
            } else if (onOff == 1) {
                if (!d.efence_support) throw ApiError.param("该设备不支持电子围栏: " + d.imei);
                state.fences.put(d.imei, fence(state, d, (int) StandInServer.num(p, "type"), StandInServer.str(p, "param"), baidu(p)));
            } else {
                throw ApiError.param("参数 onOff 应为 1(设置) 或 0(取消)");
            }
            JsonObject r = new JsonObject();
            r.addProperty("imei", d.imei);
            r.addProperty("onOff", onOff);
            return r;
        });
        s.on("/fenceSwitch", p -> {
            State.Device d = device(s, p);
            State.Fence f = state.fences.get(d.imei);
            if (f == null || !f.id.equals(StandInServer.str(p, "fenceId"))) throw ApiError.param("围栏不存在: " + StandInServer.opt(p, "fenceId"));
            int flag = (int) StandInServer.num(p, "flag");
            if (flag != 0 && flag != 1) throw ApiError.param("参数 flag 应为 1(开) 或 0(关)");
            f.validateFlag = flag;
            return f;
        });
        s.on("/history", p -> {
            State.Device d = device(s, p);
            long begin = (long) StandInServer.num(p, "begin"), end = (long) StandInServer.num(p, "end");
            int limit = (int) StandInServer.num(p, "limit");
            if (begin > end) throw ApiError.param("开始时间应早于结束时间");
            if (limit <= 0) throw ApiError.param("参数 limit 应大于 0");
            JsonArray out = new JsonArray();
            for (State.TrackPoint t : state.tracks.get(d.imei)) {
                long sec = t.time / 1000;
                if (sec < begin || sec > end) continue;
                if (out.size() == limit) break;
                JsonObject o = new JsonObject();
                o.addProperty("lat", t.lat);
                o.addProperty("lng", t.lng);
                o.addProperty("speed", t.speed);
                o.addProperty("course", t.course);
                o.addProperty("gps_time", sec);
                out.add(o);
            }
            return out;
        });
    }

    /** The "imei" device, which must belong to the caller or a sub-account of it. */
    private static State.Device device(StandInServer s, JsonObject p) throws ApiError {
        State.Account a = s.auth(p);
        String imei = StandInServer.str(p, "imei");
        State.Device d = s.state.devices.get(imei);
        if (d == null || !s.state.isWithin(d.account, a.account)) throw ApiError.param("设备不存在或不属于该账号: " + imei);
        return d;
    }

    /** A fence from its shape: 1 circle "lat,lng,radius", 2 polygon "lng,lat;lng,lat;..." of 3 or more corners. */
    private static State.Fence fence(State state, State.Device d, int type, String param, boolean baidu) throws ApiError {
        if (type == 1) {
            String[] parts = param.split(",");
            try {
                double lat = Double.parseDouble(parts[0].trim()), lng = Double.parseDouble(parts[1].trim());
                int radius = (int) Math.round(Double.parseDouble(parts[2].trim()));
                if (parts.length == 3 && radius > 0 && Math.abs(lat) <= 90 && Math.abs(lng) <= 180) {
                    double[] g = kept(baidu, lat, lng);
                    return state.circleFence(d.imei, g[0], g[1], radius, System.currentTimeMillis());
                }
            } catch (RuntimeException e) {
                // answered below
            }
            throw ApiError.param("参数 param 应为 \"纬度,经度,半径米\"");
        }
        if (type == 2) {
            String[] corners = param.split(";");
            try {
                for (String c : corners) {
                    String[] ll = c.split(",");
                    double lng = Double.parseDouble(ll[0].trim()), lat = Double.parseDouble(ll[1].trim());
                    if (ll.length != 2 || Math.abs(lat) > 90 || Math.abs(lng) > 180) throw new IllegalArgumentException();
                }
            } catch (RuntimeException e) {
                throw ApiError.param("参数 param 应为 \"经度,纬度;经度,纬度;...\"");
            }
            if (corners.length < 3) throw ApiError.param("多边形围栏至少需要3个顶点");
            State.Fence f = state.circleFence(d.imei, 0, 0, 0, System.currentTimeMillis());
            f.shapeType = 2;
            f.radius = 0;
            f.shapeParam = baidu ? corners(param, false) : param;
            return f;
        }
        throw ApiError.param("参数 type 应为 1(圆形) 或 2(多边形)");
    }

    /** The answer of a path whose positions are in the app's map (mapType): BD-09 for "BAIDU". */
    static JsonElement inMap(String path, JsonObject p, JsonElement data) {
        if (baidu(p) && Arrays.asList("/deviceStates", "/devicesAndStates", "/deviceStatesByImei", "/fenceQuery",
                "/fenceSwitch", "/history", "/tryDevices").contains(path)) toBaidu(data);
        return data;
    }

    /** A position the app sent in its map's coordinates (BD-09 when baidu) as the stand-in keeps it: GCJ-02. */
    static double[] kept(boolean baidu, double lat, double lng) {
        return baidu ? MapMath.bdToGcj(lat, lng) : new double[]{lat, lng};
    }

    static boolean baidu(JsonObject p) {
        return "BAIDU".equals(StandInServer.opt(p, "mapType"));
    }

    /** Every position in the answer (states, track points, fences with their shapes) from GCJ-02 to BD-09. */
    private static void toBaidu(JsonElement e) {
        if (e.isJsonArray()) for (JsonElement i : e.getAsJsonArray()) toBaidu(i);
        if (!e.isJsonObject()) return;
        JsonObject o = e.getAsJsonObject();
        for (Map.Entry<String, JsonElement> i : o.entrySet()) toBaidu(i.getValue());
        if (o.has("shapeParam") && o.get("shapeType").getAsInt() == 2) {
            o.addProperty("shapeParam", corners(o.get("shapeParam").getAsString(), true));
        } else if (o.has("lat") && o.has("lng")) {
            double[] b = MapMath.gcjToBd(o.get("lat").getAsDouble(), o.get("lng").getAsDouble());
            o.addProperty("lat", b[0]);
            o.addProperty("lng", b[1]);
            if (o.has("shapeParam")) o.addProperty("shapeParam", b[0] + "," + b[1] + "," + o.get("radius").getAsInt());
        }
    }

    /** A polygon's corners "lng,lat;..." from GCJ-02 to BD-09, or back. */
    private static String corners(String param, boolean toBaidu) {
        StringBuilder out = new StringBuilder();
        for (String c : param.split(";")) {
            String[] ll = c.split(",");
            double lat = Double.parseDouble(ll[1].trim()), lng = Double.parseDouble(ll[0].trim());
            double[] q = toBaidu ? MapMath.gcjToBd(lat, lng) : MapMath.bdToGcj(lat, lng);
            out.append(out.length() == 0 ? "" : ";").append(q[1]).append(',').append(q[0]);
        }
        return out.toString();
    }

    /**
     * A running device goes on along its course for the time since its last fix (1 to 60 s); the
     * new fix is added to its track.
     */
    static void advance(State state, State.DeviceState s, long now) {
        if (s.device_info != 0 || s.speed <= 0 || now <= s.gps_time) return;
        double seconds = Math.max(1, Math.min(60, now - s.gps_time)); // times in seconds
        double d = s.speed / 3.6 * seconds / 6371008.8, b = Math.toRadians(s.course);
        double p1 = Math.toRadians(s.lat), l1 = Math.toRadians(s.lng);
        double p2 = Math.asin(Math.sin(p1) * Math.cos(d) + Math.cos(p1) * Math.sin(d) * Math.cos(b));
        double l2 = l1 + Math.atan2(Math.sin(b) * Math.sin(d) * Math.cos(p1), Math.cos(d) - Math.sin(p1) * Math.sin(p2));
        s.lat = Math.toDegrees(p2);
        s.lng = Math.toDegrees(l2);
        s.gps_time = s.heart_time = now;
        s.address = state.address(s.lat, s.lng);
        State.TrackPoint t = new State.TrackPoint();
        t.time = now * 1000; // track times are kept in ms
        t.lat = s.lat;
        t.lng = s.lng;
        t.speed = s.speed;
        t.course = s.course;
        List<State.TrackPoint> track = state.tracks.get(s.imei);
        if (track != null) track.add(t);
    }
}
