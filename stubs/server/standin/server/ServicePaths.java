// Part of the backend stand-in used for tests and the start command (it stands in for the app's backend servers).
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The service tab's paths, seeded from seed.json's "services" and "installers": the services the
 * tab lists (a url starting with "/" is a page of this server), and the people of a category (the
 * installers, "autopartscorp"): all of them by their table ("t_" + category), or the nearest to a
 * position. Also the devices' working modes, seeded from "devModes" and "typeCmds": a mode that is
 * set waits as the device's preset until the device is online when its mode is next asked for;
 * a command of a command set (TIMER: report every pval minutes) changes the mode at once.
 */
public class ServicePaths {
    public final JsonArray services = new JsonArray();
    public final List<JsonObject> people = new ArrayList<>();   // each with its "category"
    public final Map<String, JsonObject> modes = new LinkedHashMap<>();   // imei -> DevMode (with its preset)
    JsonObject typeCmds;                                                  // dev_type -> its command sets
    private final StandInServer server;

    ServicePaths(StandInServer server) {
        this.server = server;
        JsonObject root;
        try {
            root = JsonParser.parseString(new String(Files.readAllBytes(StandInServer.findSeed().toPath()),
                    StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("seed.json", e);
        }
        for (JsonElement e : root.getAsJsonArray("services")) {
            JsonObject s = e.getAsJsonObject().deepCopy();
            if (s.has("url") && s.get("url").getAsString().startsWith("/"))
                s.addProperty("url", server.base() + s.get("url").getAsString().substring(1));
            services.add(s);
        }
        for (JsonElement e : root.getAsJsonArray("installers")) people.add(e.getAsJsonObject());
        for (JsonElement e : root.getAsJsonArray("devModes")) {
            JsonObject m = e.getAsJsonObject().deepCopy();
            m.addProperty("status", 1);
            modes.put(m.get("imei").getAsString(), m);
        }
        typeCmds = root.getAsJsonObject("typeCmds");
    }

    void register() {
        registerModes();
        server.on("/service/list", p -> services);
        server.on("/service/paint", p -> {
            String table = StandInServer.str(p, "table");
            JsonArray list = new JsonArray();
            for (JsonObject o : people) if (table.equals("t_" + o.get("category").getAsString())) list.add(o);
            if (list.size() == 0) throw ApiError.param("表不存在: " + table);
            JsonObject d = new JsonObject();
            d.add("data", list);
            return d;
        });
        server.on("/service/nearby", p -> {
            String category = StandInServer.str(p, "category");
            double lat = StandInServer.num(p, "lat"), lng = StandInServer.num(p, "lng");
            int size = (int) StandInServer.num(p, "size");
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject o : people) if (category.equals(o.get("category").getAsString())) list.add(o);
            list.sort((a, b) -> Double.compare(dist(a, lat, lng), dist(b, lat, lng)));
            JsonArray near = new JsonArray();
            for (JsonObject o : list.subList(0, Math.min(size, list.size()))) near.add(o);
            JsonObject d = new JsonObject();
            d.add("data", near);
            return d;
        });
    }

    private void registerModes() {
        server.on("/device/mode", p -> {
            JsonObject m = mode(p);
            State.DeviceState st = server.state.states.get(m.get("imei").getAsString());
            if (m.has("preset") && st.device_info_new != 3) {   // an online device takes its preset
                JsonObject preset = m.remove("preset").getAsJsonObject();
                for (String k : preset.keySet()) m.add(k, preset.get(k));
                m.addProperty("next_online_utc", nextOnline(m));
            }
            return m;
        });
        server.on("/device/time", p -> {
            JsonObject m = mode(p);
            int type = (int) StandInServer.num(p, "settingType");
            String content;
            try {
                content = URLDecoder.decode(StandInServer.str(p, "value"), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
            int min = m.get("min_interval").getAsInt(), max = m.get("max_interval").getAsInt();
            if (type == 1) {
                int interval = parse(content, "value");
                if (interval < min || interval > max) throw ApiError.param("间隔应在" + min + "至" + max + "之间");
            } else if (type == 3) {
                String[] f = content.split("\\|");
                if (f.length != 4) throw ApiError.param("定时模式应为 定位方式|开始|间隔|结束");
                long start = parse(f[1], "start"), interval = parse(f[2], "interval"), end = parse(f[3], "end");
                if (start >= end || interval < min || interval > max || interval > (end - start) / 60)
                    throw ApiError.param("定时模式的时间或间隔无效: " + content);
            } else {
                throw ApiError.param("不支持的工作模式: " + type);
            }
            JsonObject preset = new JsonObject();
            preset.addProperty("mode", type);
            preset.addProperty("sub_mode", 0);
            preset.addProperty("content", content);
            m.add("preset", preset);
            return null;
        });
        server.on("/device/typeCmds", p -> {
            server.auth(p);
            String devType = StandInServer.str(p, "dev_type");
            return typeCmds.has(devType) ? typeCmds.get(devType) : new JsonArray();
        });
        server.on("/device/sendCmd", p -> {
            JsonObject m = mode(p);
            JsonElement cmd = p.get("cmd");
            if (cmd == null || !cmd.isJsonObject()) throw ApiError.param("缺少参数: cmd");
            for (JsonElement set : cmd.getAsJsonObject().getAsJsonArray("data")) {
                for (JsonElement c : set.getAsJsonObject().getAsJsonArray("cmd")) {
                    String code = c.getAsJsonObject().get("code").getAsString();
                    if (!"TIMER".equals(code)) throw ApiError.param("不支持的指令: " + code);
                    String pval = c.getAsJsonObject().getAsJsonArray("param").get(0).getAsJsonObject().get("pval").getAsString();
                    parse(pval, "pval");
                    m.addProperty("content", pval);
                    m.addProperty("next_online_utc", nextOnline(m));
                }
            }
            return null;
        });
    }

    /** The mode of the "imei" parameter's device, which the caller's account must see. */
    private JsonObject mode(JsonObject p) throws ApiError {
        State.Account a = server.auth(p);
        String imei = StandInServer.str(p, "imei");
        State.Device d = server.state.devices.get(imei);
        if (d == null || !server.state.isWithin(d.account, a.account) || !modes.containsKey(imei))
            throw ApiError.param("设备不存在或无权操作: " + imei);
        return modes.get(imei);
    }

    private static long nextOnline(JsonObject m) {
        long now = System.currentTimeMillis() / 1000;
        String content = m.get("content").getAsString();
        int mode = m.get("mode").getAsInt();
        if (mode == 1 || mode == 4) return now + Long.parseLong(content) * 60;
        if (mode == 3) return Math.max(now, Long.parseLong(content.split("\\|")[1]));
        return now;
    }

    private static int parse(String s, String name) throws ApiError {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            throw ApiError.param("参数 " + name + " 应为整数: " + s);
        }
    }

    private static double dist(JsonObject o, double lat, double lng) {
        return State.distance(lat, lng, o.get("lat").getAsDouble(), o.get("lng").getAsDouble());
    }
}
