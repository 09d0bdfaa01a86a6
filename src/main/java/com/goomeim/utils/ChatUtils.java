package com.goomeim.utils;

import android.os.Environment;

import net.garroria.im.chat.GMMessage;

import org.json.JSONObject;

/** Helpers of the chat screens. */
public class ChatUtils {
    /** An int of the message's ext (a JSON object), or the default when the ext lacks it. */
    public static int getIntExt(GMMessage message, String key, int otherwise) {
        String ext = message.getExt();
        if (ext == null || ext.isEmpty()) {
            return otherwise;
        }
        try {
            return new JSONObject(ext).optInt(key, otherwise);
        } catch (Exception e) {
            return otherwise;
        }
    }

    /** Whether the shared storage (for photos taken) is there. */
    public static boolean isSdCardExist() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
