// Part of the backend stand-in used for tests and the start command (it stands in for the app's backend servers).
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The monitor tab's paths: the functions an account may use. Sending commands to devices is for
 * signed-in accounts, not for the trial account; the command page (GET, asked with the token) lists
 * the commands of the device's type (the service paths' "typeCmds"), for the account's own devices.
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
        server.on("/commandList.html", p -> {
            State.Account a = server.auth(p);
            String imei = StandInServer.str(p, "imei");
            State.Device d = server.state.devices.get(imei);
            if (d == null || !server.state.isWithin(d.account, a.account)) throw ApiError.param("设备不存在或不属于该账号: " + imei);
            StringBuilder list = new StringBuilder();
            JsonElement sets = server.service.typeCmds.get(String.valueOf(d.dev_type));
            for (JsonElement set : sets == null ? new JsonArray() : sets.getAsJsonArray()) {
                for (JsonElement c : set.getAsJsonObject().getAsJsonArray("cmd")) {
                    list.append("<li>").append(c.getAsJsonObject().get("name").getAsString()).append("</li>");
                }
            }
            return SignInPaths.page("车辆指令", "<p>" + d.name + "（" + d.dev_type + "）</p>"
                    + (list.length() == 0 ? "<p>该型号没有可下发的指令</p>" : "<ul>" + list + "</ul>"));
        });
    }
}
