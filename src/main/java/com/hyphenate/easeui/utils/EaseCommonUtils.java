/*
 * Turns Hyphenate messages into the short strings that list rows and red-packet rows display. It
 * reads the message type, the text body and string attributes, and none of the methods change the
 * message.
 */
package com.hyphenate.easeui.utils;

import android.content.Context;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.quavivio.app.all.R;

/** Helpers of the chat UI module. */
public class EaseCommonUtils {
    /** What a conversation row shows of a message: its text, or the kind of message. */
    public static String getMessageDigest(EMMessage message, Context context) {
        // A null message gives an empty string rather than a type label.
        if (message == null) {
            return "";
        }
        switch (message.getType()) {
            case TXT:
                // The cast relies on TXT messages carrying a text body; a missing body also gives
                // an empty string.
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

    /** The kind of red packet a red-packet message carries (its "caronline.ext.redpacket.type", 0 when none). */
    public static int getRedPacketType(EMMessage message) {
        try {
            // A missing attribute gives the default "0", and unparsable text such as "abc" is
            // caught below; both cases return 0.
            return Integer.parseInt(message.getStringAttribute("caronline.ext.redpacket.type", "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The text a red-packet message shows: its greeting, with "[红包]" before it when withTag. */
    public static String getRedPacketMessage(Context context, EMMessage message, boolean withTag) {
        // Only TXT messages that have a body supply their text; every other case falls back to the
        // hint string.
        String text = message.getType() == EMMessage.Type.TXT && message.getBody() != null
                ? ((EMTextMessageBody) message.getBody()).getMessage() : "";
        if (text == null || text.length() == 0) {
            text = context.getString(R.string.redpacket_hello_hint);
        }
        return withTag ? context.getString(R.string.chat_redpacket_tag) + text : text;
    }
}
