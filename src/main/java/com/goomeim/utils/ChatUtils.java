/*
 * Static helpers used by the chat screens: reading an int from a message's JSON ext, checking that
 * external storage is mounted, and keeping red-packet details in private preferences.
 */
package com.goomeim.utils;

import android.content.Context;
import android.os.Environment;

import com.google.gson.Gson;
import com.quavivio.app.redpacket.util.RedPacketInfo;

import net.garroria.im.chat.GMMessage;

import org.json.JSONObject;

/** Helpers of the chat screens. */
public class ChatUtils {
    /** An int of the message's ext (a JSON object), or the default when the ext lacks it. */
    public static int getIntExt(GMMessage message, String key, int otherwise) {
        // An empty or missing ext returns the default without building a JSON object.
        String ext = message.getExt();
        if (ext == null || ext.isEmpty()) {
            return otherwise;
        }
        try {
            // A key that is missing or not a number gives the default from optInt; text that is
            // not valid JSON is caught below and also gives the default.
            return new JSONObject(ext).optInt(key, otherwise);
        } catch (Exception e) {
            return otherwise;
        }
    }

    /** Whether the shared storage (for photos taken) is there. */
    public static boolean isSdCardExist() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Keeps a red packet handed out in a chat, under its id. */
    public static void saveRedPacketInfo(Context context, RedPacketInfo info) {
        // The whole object is stored as Gson JSON in the preferences file under its red packet id;
        // saving the same id again overwrites it. apply() writes in the background and does not
        // report failure.
        context.getSharedPreferences("chat_red_packets", Context.MODE_PRIVATE).edit()
                .putString(info.getRedpacket_id(), new Gson().toJson(info)).apply();
    }
}
