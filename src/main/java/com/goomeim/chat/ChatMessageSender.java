package com.goomeim.chat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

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
 */
public class ChatMessageSender {
    public interface SendCallback {
        void onSendComplete(boolean success);
    }

    private final Context context;
    private final long toChatId;
    private final GMConstant.ConversationType chatType;
    private final Handler main = new Handler(Looper.getMainLooper());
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
        if (chatType == GMConstant.ConversationType.CHATROOM || chatType == GMConstant.ConversationType.CLASSICROOM
                || chatType == GMConstant.ConversationType.CAROLVOICEROOM) {
            sendText(content);
        }
    }

    /** ext: more fields (a JSON object) to put beside the sender's. Empty content sends nothing. */
    public void sendTextWithExt(String content, String ext) {
        if (content == null || content.trim().isEmpty()) {
            return;
        }
        GMMessage message = GMMessage.createTxtSendMessage(content, toChatId);
        if (message == null) {
            return;
        }
        try {
            JSONObject json = ext == null || ext.isEmpty() ? new JSONObject() : new JSONObject(ext);
            CommunityUser me = AllOnlineApp.getCommunityUser();
            if (me != null) {
                json.put("garroria.ext.nickname", me.getName() == null ? "" : me.getName());
                json.put("garroria.ext.imageurl", me.getImg() == null ? "" : me.getImg());
            }
            message.setExt(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendMessage(message);
    }

    public void sendMessage(GMMessage message) {
        GMChatManager chatManager = GMClient.getInstance().chatManager();
        if (chatManager == null) {
            complete(false);
            return;
        }
        message.setChatType(chatType);
        message.setStatusCallback(statusCallback());
        chatManager.sendMessage(message);
    }

    /** The draft of this conversation is sent: it is forgotten. */
    public void clearDraft() {
        ConversationDataManager.getInstance().saveDraft(String.valueOf(toChatId), "");
    }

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
