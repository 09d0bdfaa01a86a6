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
import java.util.List;

/**
 * The service tab's paths, seeded from seed.json's "services" and "installers": the services the
 * tab lists (a url starting with "/" is a page of this server), and the people of a category (the
 * installers, "autopartscorp"): all of them by their table ("t_" + category), or the nearest to a
 * position.
 */
public class ServicePaths {
    public final JsonArray services = new JsonArray();
    public final List<JsonObject> people = new ArrayList<>();   // each with its "category"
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
    }

    void register() {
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

    private static double dist(JsonObject o, double lat, double lng) {
        return State.distance(lat, lng, o.get("lat").getAsDouble(), o.get("lng").getAsDouble());
    }
}
