// Part of the backend stand-in used for tests and the start command (it stands in for the app's backend servers).
package standin.server;

import com.google.gson.JsonObject;

import net.garroria.im.standin.IMServer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The device recordings: a start command makes an online device with a voice room record; it
 * sends a voice clip of CLIP seconds (the last one shorter) to its room through the IM stand-in
 * (in the same JVM) until it is stopped or the chosen time has passed. The room hears the
 * commands CAROL_VOICE_OPEN_FLAG when the recording starts and CAROL_VOICE_CLOSE_FLAG when it ends;
 * the device's state shows voice_status 1 meanwhile.
 */
public class VoicePaths {
    /** The length of a clip, in recorded seconds. */
    public static final int CLIP = 10;
    /** How long a recorded second lasts here, in ms (a test makes it shorter). */
    public volatile long secondMillis = 1000;
    /** The recordings running, by imei. */
    private final Map<String, ScheduledFuture<?>> recordings = new LinkedHashMap<>();
    private final StandInServer server;
    private ScheduledExecutorService clock;

    VoicePaths(StandInServer server) {
        this.server = server;
    }

    void register() {
        server.on("/audio/record/start", p -> {
            State.DeviceState s = recorder(p);
            if (s.device_info == 2) throw new ApiError(ApiError.PARAM, "设备不在线，无法录音");
            double time = StandInServer.num(p, "record_time");
            if (time != -1 && (time < 1 || time != Math.floor(time))) throw ApiError.param("录音时长应为正整数秒或-1: " + time);
            start(s, (int) time);
            JsonObject d = new JsonObject();
            d.addProperty("voice_gid", s.voice_gid);
            d.addProperty("voice_status", s.voice_status);
            return d;
        });
        server.on("/audio/record/stop", p -> {
            State.DeviceState s = recorder(p);
            if (s.voice_status != 1) throw ApiError.param("设备没有在录音");
            stop(s);
            JsonObject d = new JsonObject();
            d.addProperty("voice_status", s.voice_status);
            return d;
        });
    }

    /** The device of the request ("imei"), one of the caller's, which has a voice room. */
    private State.DeviceState recorder(JsonObject p) throws ApiError {
        State.Account a = server.auth(p);
        String imei = StandInServer.str(p, "imei");
        State.Device d = server.state.devices.get(imei);
        if (d == null || !server.state.isWithin(d.account, a.account)) throw ApiError.param("设备不存在或不属于该账号: " + imei);
        State.DeviceState s = server.state.states.get(imei);
        if (s.voice_gid == 0) throw ApiError.param("设备不支持录音: " + imei);
        return s;
    }

    /** Records for seconds (-1: until stopped), a clip every CLIP seconds; a running recording starts again. */
    private synchronized void start(final State.DeviceState s, final int seconds) {
        cancel(s.imei);
        s.voice_status = 1;
        IMServer.get().deviceCommand(s.voice_gid, "CAROL_VOICE_OPEN_FLAG");
        final int[] recorded = {0};
        recordings.put(s.imei, clock().scheduleAtFixedRate(() -> {
            int clip = seconds == -1 ? CLIP : Math.min(CLIP, seconds - recorded[0]);
            recorded[0] += clip;
            IMServer.get().deviceVoice(s.voice_gid, clip, server.base() + "files/voice/" + s.imei + "-" + recorded[0] + ".amr");
            if (seconds != -1 && recorded[0] >= seconds) {
                stop(s);
            }
        }, CLIP * secondMillis, CLIP * secondMillis, TimeUnit.MILLISECONDS));
    }

    private synchronized void stop(State.DeviceState s) {
        cancel(s.imei);
        if (s.voice_status == 1) {
            s.voice_status = 0;
            IMServer.get().deviceCommand(s.voice_gid, "CAROL_VOICE_CLOSE_FLAG");
        }
    }

    private void cancel(String imei) {
        ScheduledFuture<?> running = recordings.remove(imei);
        if (running != null) {
            running.cancel(false);
        }
    }

    private ScheduledExecutorService clock() {
        if (clock == null) {
            clock = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "standin-voice");
                t.setDaemon(true);
                return t;
            });
        }
        return clock;
    }
}
