// Part of the backend stand-in used for tests and the start command (it stands in for the app's backend servers).
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The community's user profiles (uid, name, avatar) that the chat screens look members up in,
 * seeded from seed.json's "communityUsers". POST community/users {"uids": [...]} answers the
 * profiles of the uids it knows, in the order asked.
 */
public class CommunityUserPaths {
    /** The profiles by uid. */
    public final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final StandInServer server;

    CommunityUserPaths(StandInServer server) {
        this.server = server;
        try {
            JsonObject root = JsonParser.parseString(new String(Files.readAllBytes(StandInServer.findSeed().toPath()),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            if (root.has("communityUsers")) {
                for (JsonElement e : root.getAsJsonArray("communityUsers")) {
                    users.put(e.getAsJsonObject().get("uid").getAsString(), e.getAsJsonObject());
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("seed.json", e);
        }
    }

    void register() {
        server.on("/community/users", p -> {
            if (!p.has("uids") || !p.get("uids").isJsonArray() || p.getAsJsonArray("uids").size() == 0) {
                throw ApiError.param("uids 不能为空");
            }
            JsonArray found = new JsonArray();
            for (JsonElement uid : p.getAsJsonArray("uids")) {
                JsonObject u = users.get(uid.getAsString());
                if (u != null) {
                    found.add(u);
                }
            }
            return found;
        });
    }
}
