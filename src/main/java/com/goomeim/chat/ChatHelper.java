/*
 * Process-wide hub between the IM client's callbacks and the chat screens. One GMMessageListener2
 * receives every arrival. Plain messages go to the registered screen listeners, or to the notifier
 * when none are registered. Voice-room commands VOICE_OPEN and VOICE_CLOSE become broadcasts. A
 * chat room change listener reports the current user's own join to the room listeners. It is
 * attached lazily to whichever room manager the client currently exposes.
 */
package com.goomeim.chat;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.goomeim.message.GMMessageListener2;
import com.goomeim.message.GMMessageManager;
import com.goomeim.session.ChatNotifier;

import net.garroria.im.GMChatRoomChangeListener;
import net.garroria.im.chat.GMChatRoom;
import net.garroria.im.chat.GMChatRoomManager;
import net.garroria.im.chat.GMChatroomMemberInfo;
import net.garroria.im.chat.GMClient;
import net.garroria.im.chat.GMCmdMessageBody;
import net.garroria.im.chat.GMConstant;
import net.garroria.im.chat.GMMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the chat screens share: the listeners of arriving messages and of joined rooms, the
 * notifier that tells of messages while no chat screen listens, and the speakerphone.
 */
public class ChatHelper {
    /**
     * Created eagerly, so the constructor's listener registration happens when the class is first
     * loaded.
     */
    private static final ChatHelper instance = new ChatHelper();
    /** The commands of a voice room: its device started or stopped recording. */
    public static final String VOICE_OPEN = "CAROL_VOICE_OPEN_FLAG";
    public static final String VOICE_CLOSE = "CAROL_VOICE_CLOSE_FLAG";

    /**
     * Copy-on-write lists let the IM thread iterate them while screens add or remove listeners.
     */
    private final List<MessageListener> messageListeners = new CopyOnWriteArrayList<>();
    private final List<ChatRoomListener> roomListeners = new CopyOnWriteArrayList<>();
    private ChatNotifier notifier;
    /**
     * The manager the room listener was last attached to; a different manager instance gets the
     * listener attached again.
     */
    private GMChatRoomManager roomsHeard;

    private final GMMessageListener2 messages = new GMMessageListener2() {
        @Override
        public boolean onMessageReceived(List<GMMessage> list) {
            // With no screen listening, a list of new messages goes to the notifier instead, and
            // the method returns false. It also returns false when the notifier cannot be made
            // yet.
            if (messageListeners.isEmpty()) {
                ChatNotifier n = getNotifier();
                if (n != null) {
                    n.onNewMessages(list);
                }
                return false;
            }
            for (MessageListener l : messageListeners) {
                l.onMessageReceived(list);
            }
            return true;
        }

        @Override
        public boolean onCmdMessageReceived(List<GMMessage> list) {
            // The context is null until the IM client has one; until then commands are not
            // broadcast and false is returned.
            Context context = GMClient.getInstance().getContext();
            boolean heard = false;
            for (GMMessage message : list) {
                String action = message.getMsgBody() instanceof GMCmdMessageBody
                        ? ((GMCmdMessageBody) message.getMsgBody()).action() : null;
                // A voice room's device started or stopped recording: the audio screens hear it
                // as a broadcast naming the room ("userId").
                if (context != null && (VOICE_OPEN.equals(action) || VOICE_CLOSE.equals(action))) {
                    context.sendBroadcast(new Intent(action).putExtra("userId", message.getTo()));
                    heard = true;
                }
            }
            return heard;
        }

        @Override
        public boolean onMessageRead(List<GMMessage> list) {
            return false;
        }

        @Override
        public boolean onMessageChanged(GMMessage message, Object change) {
            return false;
        }

        @Override
        public boolean onMessageStatusChanged(List<GMMessage> list, boolean delivered) {
            return false;
        }
    };

    private final GMChatRoomChangeListener rooms = new GMChatRoomChangeListener() {
        @Override
        public void onMemberJoined(long chatRoomId, List<GMChatroomMemberInfo> members) {
            // Only a join that includes the current user triggers joinSucceed(), once per
            // callback, even if the user appears twice.
            long me = GMClient.getInstance().getCurrentUserId();
            for (GMChatroomMemberInfo m : members) {
                if (m.getUid() == me) {
                    for (ChatRoomListener l : roomListeners) {
                        l.joinSucceed();
                    }
                    return;
                }
            }
        }

        @Override
        public void onMemberExited(long chatRoomId, List<GMChatroomMemberInfo> members) {
        }

        @Override
        public void onRemovedFromChatRoom(long chatRoomId, List<GMChatroomMemberInfo> members,
                                          GMConstant.LeaveChatroomReason reason) {
        }

        @Override
        public void onInvited(GMChatRoom chatRoom, GMChatroomMemberInfo inviter, String reason) {
        }

        @Override
        public void onAddedToBlackList(GMChatRoom chatRoom, GMChatroomMemberInfo member) {
        }

        @Override
        public void onRemovedFromBlackList(GMChatRoom chatRoom, GMChatroomMemberInfo member) {
        }

        @Override
        public void onAddedToMuteList(GMChatRoom chatRoom, GMChatroomMemberInfo member, int muteDuration) {
        }

        @Override
        public void onRemovedFromMuteList(GMChatRoom chatRoom, GMChatroomMemberInfo member) {
        }

        @Override
        public void onAddedToAdmin(GMChatRoom chatRoom, GMChatroomMemberInfo member) {
        }

        @Override
        public void onRemovedFromAdmin(GMChatRoom chatRoom, GMChatroomMemberInfo member) {
        }

        @Override
        public void onBecomeOwner(GMChatRoom chatRoom, GMChatroomMemberInfo member) {
        }
    };

    private ChatHelper() {
        GMMessageManager.getInstance().addMessageListener(messages);
    }

    public static ChatHelper getInstance() {
        return instance;
    }

    /**
     * Hears the started IM client's messages from now on, while no chat screen is open too (the
     * voice rooms' commands become broadcasts).
     */
    public void start() {
        GMMessageManager.getInstance().addMessageListener(messages);
    }

    /** The notifier, once the IM client is started (it needs the client's context). */
    public synchronized ChatNotifier getNotifier() {
        Context context = GMClient.getInstance().getContext();
        if (notifier == null && context != null) {
            notifier = new ChatNotifier(context);
        }
        return notifier;
    }

    public void setSpeakerphoneOn(boolean on) {
        Context context = GMClient.getInstance().getContext();
        if (context != null) {
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Switches speakerphone routing for the whole process.
            audio.setSpeakerphoneOn(on);
        }
    }

    public void addMessageListener(MessageListener listener) {
        // Registered again in case the IM client started after this helper was made.
        GMMessageManager.getInstance().addMessageListener(messages);
        // Null and already registered listeners are ignored.
        if (listener != null && !messageListeners.contains(listener)) {
            messageListeners.add(listener);
        }
    }

    public void removeMessageListener(MessageListener listener) {
        messageListeners.remove(listener);
    }

    public synchronized void addChatRoomListener(ChatRoomListener listener) {
        GMChatRoomManager manager = GMClient.getInstance().chatroomManager();
        // Compared by identity, so a new manager instance after a client restart is heard as well.
        if (manager != null && manager != roomsHeard) {
            manager.addChatRoomChangeListener(rooms);
            roomsHeard = manager;
        }
        if (listener != null && !roomListeners.contains(listener)) {
            roomListeners.add(listener);
        }
    }

    public void removeChatRoomListener(ChatRoomListener listener) {
        roomListeners.remove(listener);
    }
}
