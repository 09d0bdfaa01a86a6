package com.hyphenate.easeui.utils;

import android.content.Context;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.quavivio.app.all.R;

/** Helpers of the chat UI module. */
public class EaseCommonUtils {
    /** What a conversation row shows of a message: its text, or the kind of message. */
    public static String getMessageDigest(EMMessage message, Context context) {
        if (message == null) {
            return "";
        }
        switch (message.getType()) {
            case TXT:
                EMTextMessageBody body = (EMTextMessageBody) message.getBody();
                return body == null ? "" : body.getMessage();
            case IMAGE:
                return context.getString(R.string.chat_image);
            case VOICE:
                return context.getString(R.string.chat_voice_digest);
            case LOCATION:
                return context.getString(R.string.chat_location);
            default:
                return context.getString(R.string.chat_other);
        }
    }
}
