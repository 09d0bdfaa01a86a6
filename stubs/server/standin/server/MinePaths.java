// Part of the backend stand-in used for tests and the start command (it stands in for the app's backend servers).
package standin.server;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The "mine" tab's paths: which pages a community user's tracking account may open (a top account,
 * not the trial account and not a sub-account, may renew its devices' platform service), and the
 * binding of the community user to the tracking account that signed in.
 */
public class MinePaths {
    /** Community uid -> the tracking account it was bound to. */
    public final Map<String, String> boundUsers = new LinkedHashMap<>();
    private final StandInServer server;

    MinePaths(StandInServer server) {
        this.server = server;
    }

    void register() {
        server.on("/authPage", p -> {
            State.Account a = byUid(StandInServer.str(p, "uid"));
            JsonObject d = new JsonObject();
            d.addProperty("platrecharge", !a.trial && a.parent == null);
            return d;
        });
        server.on("/bindUser", p -> {
            State.Account a = server.auth(p);
            State.Account u = byUid(StandInServer.str(p, "uid"));
            if (u != a) throw ApiError.param("社区用户与登录账号不符: " + u.id);
            boundUsers.put(u.id, a.account);
            return null;
        });
    }

    private State.Account byUid(String uid) throws ApiError {
        for (State.Account a : server.state.accounts.values()) {
            if (uid.equals(a.id)) return a;
        }
        throw ApiError.param("社区用户不存在: " + uid);
    }
}
