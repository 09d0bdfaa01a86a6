/*
 * Builds IM messages for one target id and conversation type and hands them to the IM chat
 * manager. Every public send path ends in sendWithExt(), which merges the caller's ext JSON with
 * the current user's nickname and avatar, and then sendMessage(). sendMessage() stamps the chat
 * type and attaches a status callback. The callback posts exactly one onSendComplete per send to
 * the main thread. Inputs rejected before a message exists, such as blank text, a bad ext or an
 * unresolved uri, send nothing and never call the callback.
 */
package com.goomeim.chat;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.goomeim.data.ConversationDataManager;
import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.newbusiness.model.response.CommunityUser;

import net.garroria.im.GMCallBack;
import net.garroria.im.GMError;
import net.garroria.im.chat.GMChatManager;
import net.garroria.im.chat.GMClient;
import net.garroria.im.chat.GMConstant;
import net.garroria.im.chat.GMMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a chat screen's messages to one user or room. Each message carries the sender's nickname
 * and avatar in its ext ("garroria.ext.nickname", "garroria.ext.imageurl"), which the lists of the
 * other members show. The send callback hears, on the main thread, whether each send succeeded.
 * A text may carry a code ("garroria.ext.code") that tells the lists what kind of notice it is.
 */
public class ChatMessageSender {
    public interface SendCallback {
        void onSendComplete(boolean success);
    }

    private final Context context;
    private final long toChatId;
    private final GMConstant.ConversationType chatType;
    /**
     * Callbacks from the IM client are moved onto the main thread through this handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Read when each completion runs, so replacing it affects sends already in flight.
     */
    private SendCallback sendCallback;

    public ChatMessageSender(Context context, long toChatId, GMConstant.ConversationType chatType) {
        this.context = context;
        this.toChatId = toChatId;
        this.chatType = chatType;
    }

    public void setSendCallback(SendCallback callback) {
        this.sendCallback = callback;
    }

    public void sendText(String content) {
        sendTextWithExt(content, null);
    }

    /** Sends to a room only: a conversation that is not a room sends nothing. */
    public void sendRoomText(String content) {
        // A CHAT conversation, or any other type, sends nothing and gets no callback.
        if (chatType == GMConstant.ConversationType.CHATROOM || chatType == GMConstant.ConversationType.CLASSICROOM
                || chatType == GMConstant.ConversationType.CAROLVOICEROOM) {
            sendText(content);
        }
    }

    /** ext: more fields (a JSON object) to put beside the sender's. Empty content sends nothing. */
    public void sendTextWithExt(String content, String ext) {
        // Blank text such as "   " sends nothing and gets no callback.
        if (content == null || content.trim().isEmpty()) {
            return;
        }
        sendWithExt(GMMessage.createTxtSendMessage(content, toChatId), ext);
    }

    public void sendTextWithCode(String content, int code) {
        sendTextWithExtAndCode(content, null, code);
    }

    public void sendTextWithExtAndCode(String content, String ext, int code) {
        try {
            // With no ext and code 3 the ext becomes {"garroria.ext.code":3}. Invalid ext JSON
            // sends nothing at all.
            JSONObject json = ext == null || ext.isEmpty() ? new JSONObject() : new JSONObject(ext);
            sendTextWithExt(content, json.put("garroria.ext.code", code).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** A red packet was handed out here: its notice, with the packet's id and type. */
    public void sendRedPacketNotice(int packetType, String redpacketId, String helloWords) {
        try {
            // helloWords goes through the same blank check, so an empty greeting sends no notice.
            sendTextWithExt(helloWords, new JSONObject().put("garroria.ext.redpacket_id", redpacketId)
                    .put("garroria.ext.packet_type", packetType).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendImage(String imagePath) {
        sendWithExt(GMMessage.createImageSendMessage(imagePath, toChatId), null);
    }

    public void sendImageFromUri(Uri uri) {
        String path = pathOf(uri);
        // A uri that resolves to no path sends nothing and gets no callback.
        if (path != null) {
            sendImage(path);
        }
    }

    public void sendFileFromUri(Uri uri) {
        String path = pathOf(uri);
        if (path != null) {
            sendWithExt(GMMessage.createFileSendMessage(path, toChatId), null);
        }
    }

    public void sendLocation(double latitude, double longitude, String address) {
        sendWithExt(GMMessage.createLocationSendMessage(latitude, longitude, address, toChatId), null);
    }

    /** A recorded voice file; its length comes from the file. */
    public void sendVoice(String path) {
        int seconds = 0;
        android.media.MediaMetadataRetriever retriever = new android.media.MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String ms = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION);
            // Milliseconds rounded to seconds: 2500 gives 3 and 1499 gives 1. A missing duration
            // or a read failure still sends the voice message with length 0.
            seconds = ms == null ? 0 : (int) Math.round(Long.parseLong(ms) / 1000.0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Released in finally so the retriever is freed even when the file cannot be read.
                retriever.release();
            } catch (Exception ignore) {
            }
        }
        sendWithExt(GMMessage.createVoiceSendMessage(path, seconds, toChatId), null);
    }

    /** A custom message: event and content in its body, customExt and flag in its ext. */
    public void sendCustomMessage(String event, String content, String customExt, int flag) {
        GMMessage message = GMMessage.createCustomSendMessage(content, toChatId);
        if (message == null) {
            return;
        }
        try {
            sendWithExt(message, new JSONObject().put("garroria.ext.event", event)
                    .put("garroria.ext.custom", customExt == null ? "" : customExt)
                    .put("garroria.ext.flag", flag).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** A made message with more ext fields. */
    public void sendMessageWithExt(GMMessage message, JsonObject extensions) {
        JSONObject json = new JSONObject();
        try {
            if (extensions != null) {
                for (java.util.Map.Entry<String, JsonElement> e : extensions.entrySet()) {
                    // Primitives go in as strings, so the number 5 becomes "5". Objects and arrays
                    // go in as JSON text.
                    json.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Even after a JSONException the fields already put are sent.
        sendWithExt(message, json.toString());
    }

    /** Sends a message that failed again. */
    public void resendMessage(GMMessage message) {
        GMChatManager chatManager = GMClient.getInstance().chatManager();
        if (chatManager == null) {
            complete(false);
            return;
        }
        // Reset to PENDING and given a fresh callback; the chat type already on the message is
        // kept, as only sendMessage() sets it.
        message.setStatus(GMConstant.MsgStatus.PENDING);
        message.setStatusCallback(statusCallback());
        chatManager.resendMessage(message);
    }

    /** Sends the message with the sender's nickname and avatar beside the ext fields given. */
    private void sendWithExt(GMMessage message, String ext) {
        if (message == null) {
            return;
        }
        try {
            // The sender's fields are put last, so they overwrite the same keys in the caller's
            // ext. If the ext is not valid JSON, setExt is skipped but the message is still sent.
            JSONObject json = ext == null || ext.isEmpty() ? new JSONObject() : new JSONObject(ext);
            CommunityUser me = AllOnlineApp.getCommunityUser();
            if (me != null) {
                // A missing name or image becomes "" rather than leaving the key out.
                json.put("garroria.ext.nickname", me.getName() == null ? "" : me.getName());
                json.put("garroria.ext.imageurl", me.getImg() == null ? "" : me.getImg());
            }
            message.setExt(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendMessage(message);
    }

    /** The file path of a content or file uri, or null. */
    private String pathOf(Uri uri) {
        // File uris give their path directly; other uris are looked up through the DATA column of
        // the content resolver.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            // An empty cursor gives null; the cursor is closed either way.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    public void sendMessage(GMMessage message) {
        GMChatManager chatManager = GMClient.getInstance().chatManager();
        // Without a chat manager the send fails at once with a false callback.
        if (chatManager == null) {
            complete(false);
            return;
        }
        // Every message sent through here takes the sender's conversation type, whatever it was
        // created with.
        message.setChatType(chatType);
        message.setStatusCallback(statusCallback());
        chatManager.sendMessage(message);
    }

    /** The draft of this conversation is sent: it is forgotten. */
    public void clearDraft() {
        // The draft is stored as the empty string under the target id.
        ConversationDataManager.getInstance().saveDraft(String.valueOf(toChatId), "");
    }

    /**
     * A fresh callback per message; progress reports are ignored.
     */
    private GMCallBack statusCallback() {
        return new GMCallBack() {
            @Override
            public void onSuccess() {
                complete(true);
            }

            @Override
            public void onError(GMError error) {
                complete(false);
            }

            @Override
            public void onProgress(int progress, String status) {
            }
        };
    }

    private void complete(final boolean success) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (sendCallback != null) {
                    sendCallback.onSendComplete(success);
                }
            }
        });
    }
}
