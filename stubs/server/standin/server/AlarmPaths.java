// Part of the backend stand-in used for tests and the start command (it stands in for the app's backend servers).
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The alarm paths (categories, pages of a category, deletion, the area of an area-fence alarm),
 * the push server (a registered channel fetches the messages waiting for it; a new alarm waits on
 * the channels of every account that sees the device) and the community notice count. Alarm times
 * are kept in ms and answered in seconds.
 */
public final class AlarmPaths {
    /** The types the app shows on rows of their own; typeId -1 (or "") stands for all the others. */
    static final int[] OWN_ROWS = {1, 2, 3, 4, 5, 6, 7, 8, 9};

    private AlarmPaths() {
    }

    static void register(StandInServer s) {
        State state = s.state;
        s.on("/alarm/categories", p -> {
            List<State.Alarm> alarms = scope(s, p, "deviceId", "dev".equals(StandInServer.opt(p, "accountType")));
            String user = s.auth(p).account;
            Map<Integer, JsonObject> rows = new TreeMap<>();
            for (State.Alarm a : alarms) {
                JsonObject row = rows.get(a.type);
                if (row == null) {
                    row = new JsonObject();
                    row.addProperty("alarm_type", state.alarmTypes.get(a.type));
                    row.addProperty("alarm_type_id", a.type);
                    row.addProperty("alarm_num", 0);
                    row.addProperty("send_time", 0);
                    row.addProperty("user_name", user);
                    rows.put(a.type, row);
                }
                row.addProperty("alarm_num", row.get("alarm_num").getAsInt() + 1);
                row.addProperty("send_time", Math.max(row.get("send_time").getAsLong(), a.time / 1000));
            }
            JsonArray data = new JsonArray();
            for (JsonObject row : rows.values()) data.add(row);
            return list(data);
        });
        s.on("/alarm/list", p -> {
            int typeId = (int) StandInServer.num(p, "typeId"), size = (int) StandInServer.num(p, "pageSize");
            long time = (long) StandInServer.num(p, "time");
            String direction = StandInServer.str(p, "direction");
            if (size <= 0) throw ApiError.param("参数 pageSize 应大于 0");
            if (!direction.equals("next") && !direction.equals("pre")) throw ApiError.param("参数 direction 应为 next 或 pre");
            List<State.Alarm> page = new ArrayList<>();
            for (State.Alarm a : scope(s, p, "imei", "dev".equals(StandInServer.opt(p, "loginType")))) {
                long sec = a.time / 1000;
                if (ofType(a, typeId) && (time == 0 || (direction.equals("next") ? sec > time : sec < time))) page.add(a);
            }
            // newest first; "next" from a time takes the ones just after it, the rest the newest ones
            page.sort((x, y) -> Long.compare(y.time, x.time));
            boolean closest = direction.equals("next") && time != 0;
            int from = closest ? Math.max(0, page.size() - size) : 0;
            JsonArray data = new JsonArray();
            for (State.Alarm a : page.subList(from, Math.min(page.size(), from + size))) data.add(item(state, a));
            return list(data);
        });
        s.on("/alarm/delete", p -> {
            List<State.Alarm> alarms = scope(s, p, "imei", "dev".equals(StandInServer.opt(p, "loginType")));
            Set<String> ids = new HashSet<>();
            JsonElement given = p.get("ids");
            if (given != null && given.isJsonArray()) for (JsonElement e : given.getAsJsonArray()) ids.add(e.getAsString());
            List<State.Alarm> gone = new ArrayList<>();
            if ("true".equals(StandInServer.opt(p, "all"))) {
                String type = StandInServer.opt(p, "typeId");
                int typeId = type.isEmpty() ? -1 : Integer.parseInt(type);
                long until = (long) StandInServer.num(p, "time");
                for (State.Alarm a : alarms) if (ofType(a, typeId) && a.time / 1000 <= until && !ids.contains(a.id)) gone.add(a);
            } else {
                if (ids.isEmpty()) throw ApiError.param("缺少参数: ids");
                for (State.Alarm a : alarms) if (ids.remove(a.id)) gone.add(a);
                if (!ids.isEmpty()) throw ApiError.param("报警不存在: " + ids);
            }
            state.alarms.removeAll(gone);
            JsonObject r = new JsonObject();
            r.addProperty("deleted", gone.size());
            return r;
        });
        s.on("/alarm/areaFence", p -> {
            String id = StandInServer.opt(p, "alarmId");
            State.Alarm found = null;
            for (State.Alarm a : scope(s, p, "imei", true)) {
                if (a.province == null || !(id.isEmpty() || id.equals(a.id))) continue;
                if (found == null || a.time > found.time) found = a;
            }
            if (found == null) throw ApiError.param("该报警没有区域围栏: " + id);
            JsonObject r = new JsonObject();
            r.addProperty("id", found.id);
            r.addProperty("province", found.province);
            r.addProperty("city", found.city);
            r.addProperty("district", found.district);
            return r;
        });
        s.on("/gpns/bindChannel", p -> {
            String channel = StandInServer.str(p, "channelId");
            if (!state.gpnsBindings.containsKey(channel)) throw ApiError.param("推送通道未注册: " + channel);
            state.gpnsPhones.put(channel, StandInServer.str(p, "imei"));
            return null;
        });
        s.on("/gpns/poll", p -> {
            String channel = StandInServer.str(p, "channelId");
            if (!state.gpnsBindings.containsKey(channel)) throw ApiError.param("推送通道未注册: " + channel);
            long after = (long) StandInServer.optNum(p, "after");
            JsonArray out = new JsonArray();
            for (Iterator<State.Push> it = state.pushes.iterator(); it.hasNext(); ) {
                State.Push m = it.next();
                if (!m.channelId.equals(channel)) continue;
                if (m.id <= after) {
                    it.remove(); // fetched before
                    continue;
                }
                JsonObject o = new JsonObject();
                o.addProperty("id", m.id);
                o.addProperty("message", m.message);
                o.addProperty("content", m.content);
                out.add(o);
            }
            return out;
        });
        s.on("/community/noticeCount", p -> {
            String account = state.tickets.get(StandInServer.opt(p, "ticket"));
            if (account == null) throw new ApiError(ApiError.TOKEN, "登录已过期，请重新登录");
            JsonObject r = new JsonObject();
            int comments = 0, pms = 0;
            for (State.Notice n : state.notices) {
                if (n.read || !n.account.equals(account)) continue;
                if ("pm".equals(n.kind)) pms++;
                else comments++;
            }
            r.addProperty("count", comments);
            r.addProperty("pmCnt", pms);
            return r;
        });
    }

    /** A device raises an alarm now; it waits on the channels of the accounts that see the device. */
    public static State.Alarm raise(StandInServer s, String imei, int type, double lat, double lng, int speed) {
        State state = s.state;
        synchronized (state) {
            State.Device d = state.devices.get(imei);
            State.Alarm a = new State.Alarm();
            a.id = "a" + (state.nextId++);
            a.imei = imei;
            a.type = type;
            a.lat = lat;
            a.lng = lng;
            a.speed = speed;
            a.gps = 1;
            a.time = System.currentTimeMillis();
            state.alarms.add(a);
            String name = state.alarmTypes.get(type), when = new SimpleDateFormat("HH:mm:ss").format(new Date(a.time));
            JsonObject extras = new JsonObject();
            extras.addProperty("type", 1);
            extras.addProperty("alarm_type_id", type);
            extras.addProperty("alarm", String.join(",", d.name, name, String.valueOf(a.time / 1000), String.valueOf(lat),
                    String.valueOf(lng), String.valueOf(lat), String.valueOf(lng), String.valueOf(speed), a.id, imei));
            String content = d.name + "于" + when + "发生" + name + (type == 5 ? "（" + speed + "km/h）" : "") + "，位置："
                    + state.address(lat, lng);
            for (Map.Entry<String, String> channel : state.gpnsBindings.entrySet()) {
                if (!state.isWithin(d.account, channel.getValue())) continue;
                State.Push m = new State.Push();
                m.id = state.nextId++;
                m.channelId = channel.getKey();
                m.content = content;
                JsonObject message = new JsonObject();
                message.addProperty("id", m.id);
                message.addProperty("title", d.name + " " + name);
                message.addProperty("content", content);
                message.add("extras", extras);
                m.message = message.toString();
                state.pushes.add(m);
            }
            return a;
        }
    }

    /** Someone comments on (kind "comment") or writes to ("pm") the account in the community. */
    public static void notice(StandInServer s, String account, String kind, String text) {
        synchronized (s.state) {
            State.Notice n = new State.Notice();
            n.account = account;
            n.kind = kind;
            n.text = text;
            s.state.notices.add(n);
        }
    }

    /** The alarms the caller may see: of the device named by the parameter, or (when not required) of all its devices. */
    private static List<State.Alarm> scope(StandInServer s, JsonObject p, String deviceParam, boolean required) throws ApiError {
        State.Account caller = s.auth(p);
        String imei = required ? StandInServer.str(p, deviceParam) : StandInServer.opt(p, deviceParam);
        if (!imei.isEmpty()) {
            State.Device d = s.state.devices.get(imei);
            if (d == null || !s.state.isWithin(d.account, caller.account)) throw ApiError.param("设备不存在或不属于该账号: " + imei);
        }
        List<State.Alarm> out = new ArrayList<>();
        for (State.Alarm a : s.state.alarms) {
            if (imei.isEmpty() ? s.state.isWithin(s.state.devices.get(a.imei).account, caller.account) : a.imei.equals(imei)) out.add(a);
        }
        return out;
    }

    private static boolean ofType(State.Alarm a, int typeId) {
        if (typeId != -1) return a.type == typeId;
        for (int t : OWN_ROWS) if (t == a.type) return false;
        return true;
    }

    private static JsonObject item(State state, State.Alarm a) {
        State.Device d = state.devices.get(a.imei);
        JsonObject o = new JsonObject();
        o.addProperty("id", a.id);
        o.addProperty("alarm_time", a.time / 1000);
        o.addProperty("gps_time", a.time / 1000);
        o.addProperty("dev_type", d.dev_type);
        o.addProperty("dev_name", d.name);
        o.addProperty("speed", a.speed);
        o.addProperty("gps_status", Integer.toBinaryString(a.gps));
        o.addProperty("dir", new String[]{"北", "东北", "东", "东南", "南", "西南", "西", "西北"}[(int) Math.round(a.course / 45.0) % 8]);
        o.addProperty("address", state.address(a.lat, a.lng));
        o.addProperty("lng", a.lng);
        o.addProperty("lat", a.lat);
        o.addProperty("alarm_type", state.alarmTypes.get(a.type));
        o.addProperty("alarm_type_id", a.type);
        o.addProperty("imei", a.imei);
        return o;
    }

    private static JsonObject list(JsonArray data) {
        JsonObject r = new JsonObject();
        r.addProperty("success", true);
        r.add("data", data);
        return r;
    }
}
