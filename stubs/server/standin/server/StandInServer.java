// Part of the backend stand-in used for tests and the start command (it stands in for the app's backend servers).
package standin.server;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The backend stand-in: answers the app's ActivityService paths (see the wire protocol) over HTTP on
 * 127.0.0.1 from the in-memory {@link State}. Every call is a POST of a JSON object; the answer is
 * {"code","msg","data"[,"dataTry"]}. GET /files/&lt;name&gt; serves the generated images and the
 * uploaded pictures; a GET of an .html path that has a handler is a page made from its query.
 */
public class StandInServer {
    /** One path: takes the request's JSON parameters, returns the "data" (or an {@link Answer}). */
    public interface Handler {
        Object handle(JsonObject params) throws ApiError;
    }

    /** A result that also carries "dataTry". */
    public static final class Answer {
        final Object data, dataTry;

        public Answer(Object data, Object dataTry) {
            this.data = data;
            this.dataTry = dataTry;
        }
    }

    public static final String TRIAL = "体验用户";

    public final State state;
    public final Map<String, Handler> handlers = new LinkedHashMap<>();
    /** HTML pages answered to a GET of their path. */
    public final Map<String, String> pages = new LinkedHashMap<>();
    public final SignInPaths signIn = new SignInPaths(this);
    public final ActPaths acts = new ActPaths(this);
    public final AccountPaths account = new AccountPaths(this);
    public WalletPaths wallet;
    public final MinePaths mine = new MinePaths(this);
    public CommunityPaths community;
    public CommunityListPaths lists;
    public final VoicePaths voice = new VoicePaths(this);
    public ServicePaths service;
    public volatile boolean log;
    private final HttpServer http;
    private final Gson gson = new GsonBuilder().addSerializationExclusionStrategy(new ExclusionStrategy() {
        public boolean shouldSkipField(FieldAttributes f) { return f.getAnnotation(State.Hidden.class) != null; }
        public boolean shouldSkipClass(Class<?> c) { return false; }
    }).create();
    private final Gson out = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port);
    }

    private StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        try {
            state = new State(findSeed(), base(), StandInServer::image);
        } catch (IOException | RuntimeException e) {
            http.stop(0); // free the port
            throw e;
        }
        registerPaths();
        http.createContext("/", this::exchange);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String base() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** Serves an HTML page at a path ("/dir/name.html"). */
    public void page(String path, String html) {
        pages.put(path, html);
    }

    /** Adds or replaces the handler of a path ("/name"). */
    public void on(String path, Handler h) {
        handlers.put(path, h);
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        s.log = true;
        System.out.println(s.base());
    }

    // ---- the paths of the protocol ----

    private void registerPaths() {
        signIn.register();
        acts.register();
        account.register();
        CommunityUserPaths users = new CommunityUserPaths(this);
        users.register();
        mine.register();
        wallet = new WalletPaths(this);
        wallet.register();
        community = new CommunityPaths(this, users.users);
        community.register();
        lists = new CommunityListPaths(this, community);
        lists.register();
        new TopicPaths(this, community).register();
        new RedPacketPaths(this).register();
        new CommunityAccountPaths(this, users.users).register();
        voice.register();
        MonitorPaths.register(this);
        service = new ServicePaths(this);
        service.register();
        on("/domain", p -> {
            str(p, "host");
            JsonObject d = new JsonObject();
            d.addProperty("domainMain", "127.0.0.1:" + port());
            d.addProperty("domainAd", "127.0.0.1:" + port());
            d.addProperty("timestamp", System.currentTimeMillis());
            d.addProperty("httpsFlag", 0);
            return d;
        });
        on("/advers", p -> {
            double lat = num(p, "lat"), lng = num(p, "lng");
            List<State.Adver> list = new ArrayList<>();
            for (State.Adver a : state.advers)
                if (a.radiusKm <= 0 || State.distance(a.lat, a.lng, lat, lng) <= a.radiusKm * 1000) list.add(a);
            return list;
        });
        on("/reportAdver", p -> {
            int id = (int) num(p, "adverId"), action = (int) num(p, "action");
            if (state.advers.stream().noneMatch(a -> a.adverId == id)) throw ApiError.param("广告不存在: adverId=" + id);
            if (action != 1 && action != 2) throw ApiError.param("参数 action 应为 1(点击) 或 2(展示)");
            state.adverReports.merge(id + "/" + action, 1, Integer::sum);
            return null;
        });
        on("/loginTry", p -> {
            if (!TRIAL.equals(opt(p, "account"))) throw new ApiError(ApiError.LOGIN, "体验账号不存在");
            return token(state.accounts.get(TRIAL), "user");
        });
        on("/login", p -> {
            State.Account a = state.accounts.get(str(p, "account"));
            if (a == null || a.trial || !a.password.equals(opt(p, "password")))
                throw new ApiError(ApiError.LOGIN, "用户名或密码错误");
            return token(a, "user");
        });
        on("/qqLogin", p -> {
            String openId = str(p, "openId");
            for (State.Account a : state.accounts.values())
                if (openId.equals(a.qqOpenId)) return token(a, "user");
            throw new ApiError(ApiError.NEED_PHONE, "请先绑定手机号");
        });
        on("/tryDevices", p -> {
            auth(p);
            double maxLng = optNum(p, "maxLng"), maxLat = optNum(p, "maxLat"), minLng = optNum(p, "minLng"), minLat = optNum(p, "minLat");
            boolean box = maxLng != 0 || maxLat != 0 || minLng != 0 || minLat != 0;
            boolean baidu = MapPaths.baidu(p); // the box or centre in the app's map, as fences
            double[] max = MapPaths.kept(baidu, maxLat, maxLng), min = MapPaths.kept(baidu, minLat, minLng);
            double lat = 0, lng = 0, radius = 0;
            if (!box) {
                double[] centre = MapPaths.kept(baidu, num(p, "lat"), num(p, "lng"));
                lat = centre[0];
                lng = centre[1];
                radius = num(p, "radius");
                if (radius <= 0) throw ApiError.param("参数 radius 应大于 0 (公里)");
            }
            List<State.DeviceState> states = new ArrayList<>();
            List<State.Device> devices = new ArrayList<>();
            for (State.Device d : state.devicesOf(TRIAL)) {
                State.DeviceState s = fresh(d.imei);
                boolean in = box ? s.lat >= min[0] && s.lat <= max[0] && s.lng >= min[1] && s.lng <= max[1]
                        : State.distance(lat, lng, s.lat, s.lng) <= radius * 1000;
                if (in) { states.add(s); devices.add(d); }
            }
            return new Answer(states, devices);
        });
        on("/subAccounts", p -> {
            State.Account t = target(auth(p), p);
            List<State.SubAccount> subs = new ArrayList<>();
            for (State.Account c : state.childrenOf(t.account)) {
                State.SubAccount s = new State.SubAccount();
                s.id = c.id;
                s.pid = t.id;
                s.name = c.account;
                s.showname = c.name;
                s.haschild = !state.childrenOf(c.account).isEmpty();
                subs.add(s);
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("subAccounts", subs);
            m.put("devices", state.devicesOf(t.account));
            return m;
        });
        on("/deviceStates", p -> statesOf(target(auth(p), p)));
        on("/devicesAndStates", p -> {
            State.Account t = target(auth(p), p);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("devices", state.devicesOf(t.account));
            m.put("states", statesOf(t));
            return m;
        });
        on("/deviceStatesByImei", p -> {
            State.Account a = auth(p);
            JsonElement imeis = p.get("imeis");
            if (imeis == null || imeis.isJsonNull()) throw ApiError.param("缺少参数: imeis");
            List<String> wanted = new ArrayList<>();
            if (imeis.isJsonArray()) for (JsonElement e : imeis.getAsJsonArray()) wanted.add(e.getAsString());
            else for (String s : imeis.getAsString().split(",")) wanted.add(s.trim());
            List<State.DeviceState> list = new ArrayList<>();
            for (String imei : wanted) {
                State.Device d = state.devices.get(imei);
                if (d != null && state.isWithin(d.account, a.account)) list.add(fresh(imei));
            }
            return list;
        });
        on("/bindChannel", p -> {
            State.Account a = auth(p);
            String channel = opt(p, "channelId");
            if (channel.isEmpty()) return null; // an install with no channel yet: the push bind that follows gives one
            state.channels.put(a.account, channel);
            if (state.gpnsBindings.containsKey(channel)) state.gpnsBindings.put(channel, a.account); // now carries its pushes
            return null;
        });
        on("/address", p -> {
            auth(p);
            double lat = num(p, "lat"), lng = num(p, "lng");
            if (Math.abs(lat) > 90 || Math.abs(lng) > 180) throw ApiError.param("经纬度超出范围");
            double[] g = MapPaths.kept("BAIDU".equals(opt(p, "coordType")), lat, lng); // in the app's map, as fences
            return state.address(g[0], g[1]);
        });
        on("/gpns/bind", p -> {
            State.Account a = state.accounts.get(str(p, "account"));
            if (a == null || (!a.trial && !a.password.equals(opt(p, "password"))))
                throw new ApiError(ApiError.LOGIN, "用户名或密码错误");
            String channelId = "ch-" + State.md5((a.account + "|" + str(p, "uniqueId")).getBytes(StandardCharsets.UTF_8)).substring(0, 16);
            state.gpnsBindings.put(channelId, a.account);
            JsonObject r = new JsonObject();
            r.addProperty("channelId", channelId);
            return r;
        });
        MapPaths.register(this);
        AlarmPaths.register(this);
        on("/logout", p -> {
            auth(p);
            state.tokens.remove(str(p, "token"));
            return null;
        });
    }

    // ---- helpers of the paths ----

    private JsonObject token(State.Account a, String loginType) {
        String t = UUID.randomUUID().toString().replace("-", "");
        state.tokens.put(t, a.account);
        JsonObject o = gson.toJsonTree(a).getAsJsonObject();
        o.remove("id");
        o.addProperty("access_token", t);
        o.addProperty("loginType", loginType);
        o.addProperty("ticket", "tk-" + t.substring(0, 8));
        return o;
    }

    /** The account of a valid token; the "account" parameter, if given, must be that account. */
    State.Account auth(JsonObject p) throws ApiError {
        String account = state.tokens.get(opt(p, "token"));
        if (account == null) throw new ApiError(ApiError.TOKEN, "登录已过期，请重新登录");
        String claimed = opt(p, "account");
        if (!claimed.isEmpty() && !claimed.equals(account)) throw ApiError.param("参数 account 与登录账号不符: " + claimed);
        return state.accounts.get(account);
    }

    /** The "target" account (default: the caller), which must be the caller or one of its sub-accounts. */
    private State.Account target(State.Account caller, JsonObject p) throws ApiError {
        String t = opt(p, "target");
        if (t.isEmpty()) return caller;
        if (!state.accounts.containsKey(t) || !state.isWithin(t, caller.account)) throw ApiError.param("账号不存在或无权查看: " + t);
        return state.accounts.get(t);
    }

    private List<State.DeviceState> statesOf(State.Account a) {
        List<State.DeviceState> list = new ArrayList<>();
        for (State.Device d : state.devicesOf(a.account)) list.add(fresh(d.imei));
        return list;
    }

    /** The device's state with server/sys time set to now. */
    private State.DeviceState fresh(String imei) {
        State.DeviceState s = state.states.get(imei);
        s.server_time = s.sys_time = System.currentTimeMillis() / 1000;
        MapPaths.advance(state, s, s.server_time);
        return s;
    }

    static String opt(JsonObject p, String name) {
        JsonElement e = p.get(name);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static String str(JsonObject p, String name) throws ApiError {
        String s = opt(p, name);
        if (s.isEmpty()) throw ApiError.param("缺少参数: " + name);
        return s;
    }

    static double num(JsonObject p, String name) throws ApiError {
        String s = str(p, name);
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            throw ApiError.param("参数 " + name + " 应为数字: " + s);
        }
    }

    static double optNum(JsonObject p, String name) throws ApiError {
        return opt(p, name).isEmpty() ? 0 : num(p, name);
    }

    // ---- HTTP ----

    private void exchange(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            if ("GET".equals(x.getRequestMethod()) && path.endsWith(".html") && handlers.containsKey(path)) {
                JsonObject query = new JsonObject(); // a page made from its query; a refusal is its 403 page
                String raw = x.getRequestURI().getRawQuery();
                for (String kv : raw == null ? new String[0] : raw.split("&")) {
                    String[] f = kv.split("=", 2);
                    query.addProperty(URLDecoder.decode(f[0], "UTF-8"), f.length > 1 ? URLDecoder.decode(f[1], "UTF-8") : "");
                }
                String html;
                int status = 200;
                try {
                    synchronized (state) { html = (String) handlers.get(path).handle(query); }
                } catch (ApiError e) {
                    status = 403;
                    html = SignInPaths.page("无法打开", e.getMessage());
                }
                send(x, status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
                return;
            }
            if ("GET".equals(x.getRequestMethod()) && pages.containsKey(path)) {
                send(x, 200, "text/html; charset=utf-8", pages.get(path).getBytes(StandardCharsets.UTF_8));
                return;
            }
            if ("GET".equals(x.getRequestMethod()) && path.startsWith("/files/")) {
                byte[] bytes;
                String name = path.substring("/files/".length()); // a generated image, else a topic's uploaded picture
                synchronized (state) { bytes = state.files.getOrDefault(name, community.uploads.get(name)); }
                if (bytes == null) {
                    send(x, 404, "text/plain; charset=utf-8", "404 文件不存在".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(x, 200, "image/png", bytes);
                }
                if (log) System.out.println("GET " + path + " -> " + (bytes == null ? 404 : 200));
                return;
            }
            if (!"POST".equals(x.getRequestMethod())) {
                send(x, 405, "text/plain; charset=utf-8", "请使用 POST".getBytes(StandardCharsets.UTF_8));
                return;
            }
            JsonObject answer = answer(path, read(x.getRequestBody()));
            send(x, 200, "application/json; charset=utf-8", out.toJson(answer).getBytes(StandardCharsets.UTF_8));
            if (log) System.out.println("POST " + path + " -> " + answer.get("code") + " " + answer.get("msg").getAsString());
        } finally {
            x.close();
        }
    }

    /** The answer object of one POST. */
    JsonObject answer(String path, String body) {
        JsonObject r = new JsonObject();
        int code = 1;
        String msg = "成功";
        JsonElement data = JsonNull.INSTANCE, dataTry = null;
        try {
            Handler h = handlers.get(path);
            if (h == null) throw new ApiError(ApiError.NO_PATH, "接口不存在: " + path);
            JsonObject p;
            try {
                JsonElement e = body.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(body);
                if (!e.isJsonObject()) throw new IllegalStateException();
                p = e.getAsJsonObject();
            } catch (RuntimeException e) {
                throw ApiError.param("请求体应为 JSON 对象");
            }
            Object result;
            synchronized (state) {
                result = h.handle(p);
                if (result instanceof Answer) {
                    dataTry = gson.toJsonTree(((Answer) result).dataTry);
                    result = ((Answer) result).data;
                }
                data = MapPaths.inMap(path, p, gson.toJsonTree(result));
            }
        } catch (ApiError e) {
            code = e.code;
            msg = e.getMessage();
        } catch (RuntimeException e) {
            code = ApiError.PARAM;
            msg = "参数错误: " + e;
        }
        r.addProperty("code", code);
        r.addProperty("msg", msg);
        r.add("data", data);
        if (dataTry != null) r.add("dataTry", dataTry);
        return r;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(body);
        }
    }

    // ---- seed file and images ----

    /** System property standin.seed, else stubs/server/seed.json from the working dir or one of its parents. */
    static File findSeed() {
        String prop = System.getProperty("standin.seed");
        if (prop != null && !prop.isEmpty()) return new File(prop);
        for (File d = new File("").getAbsoluteFile(); d != null; d = d.getParentFile()) {
            File f = new File(d, "stubs/server/seed.json");
            if (f.isFile()) return f;
        }
        throw new IllegalStateException("seed.json 未找到: 请设置 -Dstandin.seed=... 或在项目目录下启动");
    }

    /** A PNG of spec {width, height, color, shape}: a solid rectangle with a circle and a bar on it. */
    static byte[] image(JsonObject spec) throws IOException {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        int w = spec.get("width").getAsInt(), h = spec.get("height").getAsInt();
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.decode(spec.get("color").getAsString()));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.decode(spec.get("shape").getAsString()));
        int r = Math.min(w, h) / 3;
        g.fillOval(w / 2 - r, h / 2 - r, 2 * r, 2 * r);
        g.fillRoundRect(w / 8, h - h / 6, w * 3 / 4, Math.max(4, h / 24), 8, 8);
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }
}
