// Part of the backend stand-in used for tests and the start command (it stands in for the app's backend servers).
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * The monitor tab's paths: the functions an account may use. Sending commands to devices is for
 * signed-in accounts, not for the trial account; the command page lists a device's commands.
 */
class MonitorPaths {
    static void register(StandInServer server) {
        server.on("/authPages", p -> {
            State.Account a = server.auth(p);
            JsonArray pages = new JsonArray();
            if (!a.trial) pages.add("sendCommand");
            JsonObject d = new JsonObject();
            d.add("pages", pages);
            return d;
        });
        server.page("/commandList.html", SignInPaths.page("车辆指令",
                "<ul><li>点名：立即上报位置</li><li>断油电</li><li>恢复油电</li><li>设防</li><li>撤防</li></ul>"));
    }
}
