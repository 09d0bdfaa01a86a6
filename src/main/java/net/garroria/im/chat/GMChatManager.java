/*
 * Public entry point for chat. It wraps the adapter manager, turns its conversations into
 * GMConversation objects, and registers a GMAChatManagerListenerImpl that reads and updates this
 * class's caches and listener lists. Sending first puts the message into its conversation cache on
 * the caller's thread, then hands the adapter call to GMClient.execute. A nonzero result marks the
 * message FAILED and is routed through the listener's status-change path so message listeners are
 * told. Conversation queries, unread counts and deletion go to the adapter, while msgId lookup by
 * server id and logout cleanup work on the local caches.
 */
package net.garroria.im.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.garroria.im.GMConversationListener;
import net.garroria.im.GMMessageListener;
import net.garroria.im.chat.adapter.GMAChatManager;
import net.garroria.im.chat.adapter.GMAConversation;
import net.garroria.im.exceptions.GMException;
import net.garroria.im.util.GMLog;

/**
 * 会话管理的入口，消息的发送和接收
 *
 */
public class GMChatManager {

    private static final String TAG = GMChatManager.class.getSimpleName();

    /**
     * 对应的client对象
     */
    private GMClient mClient;

    /**
     * 底层逻辑处理层manager对象
     */
    private GMAChatManager chatMgrAdapter;

    /**
     * ChatManager的监听器
     */
    private GMAChatManagerListenerImpl chatMgrListenerImpl;

    /**
     * Per-conversation message caches keyed by conversation id, read and rewritten by the listener
     * implementation and emptied on logout.
     */
    final Map<String, GMConversation.MessageCache> caches = new Hashtable<>();
    /**
     * Both listener lists are synchronized wrappers; any code iterating them must hold the list's
     * lock, as the listener implementation does.
     */
    List<GMMessageListener> messageListeners = Collections.synchronizedList(
            new ArrayList<GMMessageListener>());
    List<GMConversationListener> conversationListeners = Collections.synchronizedList(
            new ArrayList<GMConversationListener>());

    protected GMChatManager() {
    }

    protected GMChatManager(GMClient client, GMAChatManager mgrAdapter) {
        mClient = client;
        chatMgrAdapter = mgrAdapter;
        // The listener is created and registered with the adapter during construction. The
        // no-argument constructor leaves the client, adapter and listener null.
        chatMgrListenerImpl = new GMAChatManagerListenerImpl(this);
        chatMgrAdapter.addListener(chatMgrListenerImpl);
    }

    /**
     * 获取GMClient对象
     *
     * @return 当前对应的{@link GMClient}
     */
    public GMClient getClient() {
        return mClient;
    }

    /**
     * 保存消息
     *
     * @param msg {@link GMMessage} 需要保存到本地的消息
     */
    private void saveMessageInCache(GMMessage msg) {
        // createIfNeed is false, so a message for a conversation that does not exist yet is not
        // cached. A msgId already in the cache is left as it is and keeps its timestamp.
        GMConversation conv = getConversation(msg.getConversationId(), msg
                .getChatType(), false);
        if (conv == null) {
            return;
        }

        boolean isExists = conv.getCache().getMessage(msg.getMsgId()) != null;
        if (isExists) {
            return;
        }

        // The timestamp is the later of the current time and the last message's timestamp, plus
        // one, divided by 1000. For example, now 10500 with no last message gives 10501, then 10;
        // with a last timestamp of 12000 it gives 12001, then 12.
        long now = System.currentTimeMillis();
        long ts = now;
        GMMessage last = conv.getLastMessage();
        if (last != null && now < last.getTimestamp()) {
            ts = last.getTimestamp();
        }
        ts += 1;
        ts = ts / 1000;
        msg.setTimestamp(ts);

        conv.getCache().addMessage(msg);
    }

    /**
     * 发送一条消息，建议调用此方法前检查conversationID与群组/聊天室ID相同，chatType是否正确。
     *
     * @param msg 需要发送的消息
     */
    public void sendMessage(final GMMessage msg) {
        saveMessageInCache(msg);

        // Caching happens before this task is queued, so when the message's conversation exists,
        // its cached copy is in place before the adapter call starts.
        GMClient.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    int errorCode = chatMgrAdapter.sendMessage(msg);
                    // A nonzero code marks the message FAILED and reuses the listener's
                    // status-change path, which swaps the cached copy and notifies message
                    // listeners. Exceptions are printed and dropped.
                    if (errorCode != 0) {
                        msg.setStatus(GMConstant.MsgStatus.FAILED);
                        chatMgrListenerImpl.onMessageStatusChanged(msg, errorCode);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void resendMessage(final GMMessage msg) {
        // Resending takes the same path as sendMessage, using the adapter's resendMessage; an
        // already cached msgId keeps its old timestamp.
        saveMessageInCache(msg);

        GMClient.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    int errorCode = chatMgrAdapter.resendMessage(msg);
                    if (errorCode != 0) {
                        msg.setStatus(GMConstant.MsgStatus.FAILED);
                        chatMgrListenerImpl.onMessageStatusChanged(msg, errorCode);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 发送一条已读消息的回执。
     * <p/>
     * *注* 此回执是否发送由聊天选项中的requireReadAck来控制。
     *
     * @param message 需要发送回执的消息，一般为接收到的消息
     */
    public void ackMessageRead(GMMessage message) throws GMException {
        // With requireReadAck off, this returns quietly and sends nothing.
        if (!GMClient.getInstance().getChatConfig().getGmOptions().isRequireReadAck()) {
            GMLog.d(TAG, "chat option require ack set to false. skip send out ask msg read");
            return;
        }
        chatMgrAdapter.sendReadAckForMessage(message);
    }

    /**
     * @param conversationId {@link GMMessage#getConversationId()}
     * @param type           conversation type
     */
    public GMConversation getConversation(String conversationId, GMConstant.ConversationType type) {
        return getConversation(conversationId, type, false);
    }

    /**
     * @param conversationId {@link GMMessage#getConversationId()}
     * @param type           conversation type
     * @param createIfNeed   如果本地没有此conversation是否需要在本地创建一个
     * @return 对应会话的对象，若当前会话列表中没有此会话，函数会根据{@code createIfNeed}的标识决定是否生成一个返回
     */
    public GMConversation getConversation(String conversationId, GMConstant.ConversationType type,
                                          boolean createIfNeed) {
        // Each call wraps the adapter conversation in a new GMConversation. The result is null
        // when the adapter returns null, which includes a missing conversation when createIfNeed
        // is false.
        GMAConversation conversationAdapter = chatMgrAdapter.getConversation(conversationId,
                type.getValue(), createIfNeed);
        if (conversationAdapter == null) {
            return null;
        } else {
            GMLog.i(TAG, "convID:" + conversationAdapter.getConversationId());
            return new GMConversation(conversationAdapter);
        }
    }


    /**
     * 获取所有未读消息数
     *
     * @return 获取所有单聊会话的未读消息总条数
     */
    @Deprecated
    public int getUnreadMsgsCount() {
        return getUnreadMessageCount();
    }

    /**
     * 获取所有未读消息数
     *
     * @return 获取所有单聊会话的未读消息总条数
     */
    public int getUnreadMessageCount() {
        int unreadCount = 0;
        List<GMAConversation> conversations = chatMgrAdapter.getAllConversations();
        for (GMAConversation conversation : conversations) {
            // Only CHAT conversations are counted, so other conversation types add nothing; with
            // no conversations the result is 0.
            if(conversation.getConversationType() == GMConstant.ConversationType.CHAT){
                unreadCount += conversation.getUnreadMsgCount();
            }
        }
        return unreadCount;
    }

    /**
     * 将消息插入到对应的会话中，此方法不会发送消息。
     *
     * @param message 需要保存的消息
     */
    public void saveMessage(GMMessage message) {
        GMConstant.ConversationType chatType = message.getChatType();
        // createIfNeed is true and the result is used without a null check, so this depends on the
        // adapter returning a conversation when asked to create one. updateMessage below does the
        // same.
        GMConversation con = getConversation(message.getConversationId(),
                chatType, true);
        con.appendMessage(message);
    }

    public int updateMessage(GMMessage message) {
        GMConversation con = getConversation(message.getConversationId(),
                message.getChatType(), true);
        return con.updateMessage(message);
    }

    /**
     * 获取指定类型的所有会话
     *
     * @param type 会话类型
     * @return 该类型的会话列表
     */
    public List<GMConversation> getConversationsByType(GMConstant.ConversationType type) {
        List<GMAConversation> adapterConversations = chatMgrAdapter.getAllConversations();
        ArrayList<GMConversation> conversations = new ArrayList<>();
        for (GMAConversation c :
                adapterConversations) {
            // Fresh GMConversation wrappers are built on every call; a type with no matches gives
            // an empty list.
            if (type == c.getConversationType()) {
                GMConversation con = new GMConversation(c);
                conversations.add(con);
            }
        }
        return conversations;
    }

    public ArrayList<GMConversation> getAllConversations() {
        List<GMAConversation> adapterConversations = chatMgrAdapter.getAllConversations();
        ArrayList<GMConversation> conversations = new ArrayList<>();
        for (GMAConversation c :
                adapterConversations) {
            GMConversation con = new GMConversation(c);
            conversations.add(con);
        }
        return conversations;
    }

    /**
     * 删除会话
     *
     * @param conversationId 会话Id
     * @param deleteMessags  是否同时清空该会话缓存中的消息
     * @return 删除成功返回true
     */
    public boolean deleteConversation(String conversationId, boolean deleteMessags) {
        // With deleteMessags set, the local cache is emptied but its map entry stays. The result
        // is true only when the adapter returns 0.
        if (deleteMessags) {
            GMConversation.MessageCache cache = caches.get(conversationId);
            if (cache != null) {
                cache.clear();
            }
        }
        return chatMgrAdapter.deleteConversation(conversationId, deleteMessags) == 0;
    }


    /**
     * 根据服务器端ID获取本地msgid
     *
     * @param svrMsgId 服务器端msgid
     * @return 本地消息ID
     */
    public long queryMessageIdBySvrId(long svrMsgId) {
        return chatMgrAdapter.queryMsgIdBySvrId(svrMsgId);
    }

    /**
     * 在某个会话中，根据服务器端msgid获取本地id
     *
     * @param conversationId 会话Id
     * @param svrMsgId       消息服务器id
     * @return 本地消息id
     */
    public long queryMessageIdBySvrId(String conversationId, long svrMsgId) {
        // Searches only the locally cached messages, in order, and returns the first msgId whose
        // server id matches. A missing or empty cache, or no match, gives -1 without asking the
        // adapter.
        GMConversation.MessageCache cache = caches.get(conversationId);
        if (cache != null && !cache.isEmpty()) {
            List<GMMessage> messages = cache.getAllMessages();
            for (GMMessage message : messages) {
                if (svrMsgId == message.getSvrMsgId()) {
                    return message.getMsgId();
                }
            }
            return -1;
        }
        return -1;
    }

    public void downloadAttachment(GMMessage message) {
        chatMgrAdapter.downloadAttachment(message);
    }

    /**
     * @param li {@link GMMessageListener} 添加消息监听器
     */
    public void addMessageListener(GMMessageListener li) {
        // Null and already registered listeners are ignored, so each registered listener is called
        // once per event.
        if (li != null && !messageListeners.contains(li)) {
            messageListeners.add(li);
        }
    }

    /**
     * @param li {@link GMMessageListener} 删除消息监听器
     */
    public void removeMessageListener(GMMessageListener li) {
        if (li != null) {
            messageListeners.remove(li);
        }
    }

    /**
     * @param li {@link GMConversationListener} 添加会话监听器
     */
    public void addConversationListener(GMConversationListener li) {
        if (!conversationListeners.contains(li)) {
            conversationListeners.add(li);
        }
    }

    /**
     * @param li {@link GMConversationListener} 删除会话监听器
     */
    public void removeConversationListener(GMConversationListener li) {
        if (null != li) {
            conversationListeners.remove(li);
        }
    }

    void onLogout() {
        // Only the cache map is cleared; registered listeners stay attached.
        caches.clear();
    }

    synchronized void loadAllConversationsFromDB() {
        // The returned list is discarded, and the call is made while holding this manager's
        // monitor.
        chatMgrAdapter.getAllConversations();
    }

    /**
     * 将所有会话中的未读消息改成已读
     */
    public void markAllConversationsAsRead() {
        // Unlike getUnreadMessageCount, this covers conversations of every type.
        List<GMAConversation> conversationList = chatMgrAdapter.getAllConversations();
        for (GMAConversation conversation : conversationList) {
            conversation.markAllMessagesAsRead();
        }
    }
}
