/*
 * Wraps one stored conversation, reached through a GMAConversation adapter, and pairs it with an
 * in-memory MessageCache kept in the chat manager's caches map under the conversation id, so every
 * GMConversation for the same id shares one cache. Lookups by id try the cache first, fall back to
 * the adapter and add what they load. Most writes go to both the adapter and the cache, but
 * appendMessage caches only on error code 0, and insertMessage touches only the cache. The cache
 * indexes accepted messages by local id, keeps an id-sorted view without CMD bodies for listing,
 * and maps server ids to local ids so a re-added message replaces its older copy. Type searches on
 * CLASSICROOM conversations scan only that cached view; other types and other searches ask the
 * adapter.
 */
package net.garroria.im.chat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.garroria.im.GMError;
import net.garroria.im.chat.adapter.GMAConversation;
import net.garroria.im.util.GMLog;

/**
 * 消息会话操作类
 */
public class GMConversation {
    private static final String TAG = GMConversation.class.getSimpleName();
    /**
     * Default for firtLoadCount: how many recent messages getAllMessages pulls from the store when
     * the cache is empty.
     */
    private static final int LOAD_MSG_COUNT = 100;
    /**
     * Size threshold for search results: more than 512 adapter results are copied into a
     * LinkedList, otherwise into an ArrayList.
     */
    private static final int LIST_SIZE = 512;

    private GMAConversation conversationAdapter;
    /**
     * Read only by getAllMessages when the cache is empty, so changing it affects only the next
     * such load.
     */
    private int firtLoadCount = LOAD_MSG_COUNT;

    GMConversation(GMAConversation conversation) {
        this.conversationAdapter = conversation;
    }

    /**
     * 会话id
     *
     * @return string
     */
    public String conversationId() {
        return conversationAdapter.getConversationId();
    }

    /**
     * 会话类型
     *
     * @return ConversationType
     */
    public GMConstant.ConversationType getType() {
        return conversationAdapter.getConversationType();
    }

    /**
     * 会话未读消息数
     *
     * @return 未读消息数
     */
    public int getUnreadMsgCount() {
        return conversationAdapter.getUnreadMsgCount();
    }

    /**
     * 第一次获取消息数量
     *
     * @param count
     */
    public void setFirtLoadCount(int count) {
        // No range check is made; the value is passed to the adapter as is on the next empty-cache
        // load.
        this.firtLoadCount = count;
    }

    /**
     * 加载前几条（count）消息，包括msgId这条消息
     *
     * @param lastMsgId 最后一条消息id
     * @param count     要获取的消息数目
     * @return 聊天消息列表
     */
    public List<GMMessage> loadMoreMsgFromDB(long lastMsgId, int count) {
        // Loads older messages with the UP direction; a null list gives an empty result and null
        // entries are dropped.
        List<GMMessage> msgList = conversationAdapter.loadMoreMessages(lastMsgId,
                GMConstant.ConversationDirection.UP.getValue(), count);
        ArrayList<GMMessage> result = new ArrayList<>();
        if (msgList != null) {
            for (GMMessage msg : msgList) {
                if (msg != null) {
                    result.add(msg);
                }
            }
        }
        // The cache's addMessage silently skips messages with timestamp 0 or -1 or id -1, so the
        // returned list can hold messages the cache did not take.
        getCache().addMessages(result);
        return result;
    }

    /**
     * @param type           消息类型
     * @param startMessageId 起始消息id
     * @param maxSize        消息数量
     * @param from           发送消息的人，传-1表示不对该属性进行筛选，否则返回该用户发送的消息
     * @param direction      查找方向
     * @return list
     */
    public List<GMMessage> searchMsgWithType(GMConstant.MsgBodyType type, long startMessageId, int maxSize,
                                             long from, GMConstant.ConversationDirection direction) {
        List<GMMessage> result = null;

        // Classic rooms are searched only in the cache, in ascending id order and without CMD
        // bodies; from == -1 disables the sender filter.
        if (getType() == GMConstant.ConversationType.CLASSICROOM) {
            result = new ArrayList<>();
            MessageCache cache = getCache();
            if (!cache.isEmpty()) {
                int count = 0;
                for (GMMessage msg : cache.getAllMessages()) {
                    // The check runs before adding, so at most maxSize matches are returned
                    // (maxSize 10 gives at most 10).
                    if (count >= maxSize) {
                        break;
                    }

                    // UP keeps ids below startMessageId and any other direction keeps ids above
                    // it, but both walk from the lowest id upward: cached ids 1..10, start 8, UP,
                    // maxSize 3 returns 1, 2, 3, not 5, 6, 7.
                    if (direction == GMConstant.ConversationDirection.UP) {
                        if (msg.getBodyType() == type && msg.getMsgId() < startMessageId && (from == -1 || msg.getFrom() == from)) {
                            count++;
                            result.add(msg);
                        }
                    } else {
                        if (msg.getBodyType() == type && msg.getMsgId() > startMessageId && (from == -1 || msg.getFrom() == from)) {
                            count++;
                            result.add(msg);
                        }
                    }
                }
            }
        } else {
            // Other conversation types search the store; a null adapter list makes this method
            // return null rather than an empty list.
            List<GMMessage> msgList = conversationAdapter.searchMessagesWithType(type.getValue(), startMessageId, maxSize,
                    from, direction.getValue());
            if (msgList != null) {
                if (msgList.size() > LIST_SIZE) {
                    result = new LinkedList<>();
                } else {
                    result = new ArrayList<>();
                }
                for (GMMessage msg : msgList) {
                    if (msg != null) {
                        result.add(msg);
                    }
                }
            }
        }
        return result;
    }

    /**
     * @param keywords       关键词
     * @param startMessageId 起始消息id
     * @param maxSize        消息数量
     * @param from           发送消息的人
     * @param direction      查找方向
     * @return list
     */
    public List<GMMessage> searchMsgWithKeyword(String keywords, long startMessageId, int maxSize,long from,
                                                GMConstant.ConversationDirection direction) {
        List<GMMessage> result = null;
        // Goes straight to the store with no cache lookup or caching; null from the adapter is
        // returned as null, and null entries are dropped.
        List<GMMessage> msgList = conversationAdapter.searchMessagesWithKeyword(keywords, startMessageId, maxSize,
                from, direction.getValue());
        if (msgList != null) {
            if (msgList.size() > LIST_SIZE) {
                result = new LinkedList<>();
            } else {
                result = new ArrayList<>();
            }
            for (GMMessage msg : msgList) {
                if (msg != null) {
                    result.add(msg);
                }
            }
        }
        return result;
    }

    /**
     * @param startTimestamp 消息开始时间戳
     * @param endTimestamp   消息结束时间戳
     * @param maxSize        能查找到的消息条数上限
     * @return list
     */
    public List<GMMessage> searchMsgBetween(long startTimestamp, long endTimestamp, int maxSize) {
        List<GMMessage> result = null;
        // Same pattern as the keyword search: store only, null passed through, null entries
        // dropped.
        List<GMMessage> msgList = conversationAdapter.searchMessagesBetween(startTimestamp, endTimestamp, maxSize);
        if (msgList != null) {
            if (msgList.size() > LIST_SIZE) {
                result = new LinkedList<>();
            } else {
                result = new ArrayList<>();
            }
            for (GMMessage msg : msgList) {
                if (msg != null) {
                    result.add(msg);
                }
            }
        }
        return result;
    }

    /**
     * 获取某一条消息
     *
     * @param msgId
     */
    public GMMessage getMessage(long msgId) {
        // Found or loaded messages are marked read in the store on every call, even on a cache
        // hit; a message missing from both returns null without marking.
        GMMessage msg = getCache().getMessage(msgId);
        if (msg == null) {
            // 消息不在缓存中，则从数据库中获取
            msg = conversationAdapter.loadMessage(msgId);
            if (msg == null) {
                return null;
            }
            // If addMessage rejects it (for example timestamp 0), the next call loads it from the
            // store again.
            getCache().addMessage(msg);
        }
        conversationAdapter.markMessageAsRead(msgId);
        return msg;
    }

    /**
     * The message as this conversation's cache holds it (the instance the lists show); when it is
     * not cached and load is set, it is read from the store into the cache. Null when missing.
     */
    public GMMessage getCachedMsg(long msgId, boolean load) {
        // Unlike getMessage, nothing is marked read and the store is read only when load is true.
        GMMessage msg = getCache().getMessage(msgId);
        if (msg == null && load) {
            msg = conversationAdapter.loadMessage(msgId);
            // A null load is ignored by addMessage, so a missing message just returns null.
            getCache().addMessage(msg);
        }
        return msg;
    }

    /** Deletes the message from the store and the cache; false when it was not there. */
    public boolean deleteMsg(GMMessage msg) {
        // The store must report exactly one removed row; otherwise the cache is left as it was and
        // false is returned.
        if (msg == null || conversationAdapter.removeMessage(msg.getMsgId()) != 1) {
            return false;
        }
        getCache().removeMessage(msg.getMsgId());
        return true;
    }

    /**
     * 获取缓存中的所有消息
     *
     * @return
     */
    public List<GMMessage> getAllMessages() {
        // isEmpty looks only at the sorted view, so a cache holding only CMD messages also
        // triggers this reload.
        if (getCache().isEmpty()) {
            // 缓存为空时向上加载最近的消息
            List<GMMessage> msgList = conversationAdapter.loadMoreMessages(Long.MAX_VALUE,
                    GMConstant.ConversationDirection.UP.getValue(), firtLoadCount);
            ArrayList<GMMessage> result = new ArrayList<>();
            if (msgList != null && msgList.size() > 0) {
                for (int i = 0; i < msgList.size(); i++) {
                    GMMessage msg = msgList.get(i);
                    // Only FAILED messages for which hasData() is true get fillData() before they
                    // are cached.
                    if (msg.hasData() && msg.getStatus() == GMConstant.MsgStatus.FAILED) {
                        msg.fillData();
                    }
                    result.add(msg);
                }
            }
            getCache().addMessages(result);
        }

        // Returns a fresh copy of the sorted view, so callers can change the list without touching
        // the cache.
        return getCache().getAllMessages();
    }

    /**
     * delete a message identified by id
     *
     * @param msgId
     */
    public void removeMessage(long msgId) {
        GMLog.d("conversation", "remove msg from conversation, msgId:" + msgId);
        // Unlike deleteMsg, the cache entry is removed whatever the store's result was.
        conversationAdapter.removeMessage(msgId);
        getCache().removeMessage(msgId);
    }

    /**
     * 获取最新的一条消息
     *
     * @return
     */
    public GMMessage getLastMessage() {
        // Read from the store, not from the cache's own getLastMessage.
        return conversationAdapter.latestMessage();
    }

    /**
     * 获取别人发过来的最后一条消息
     *
     * @return
     */
    public GMMessage getLatestMessageFromOthers() {
        GMMessage msg = conversationAdapter.latestMessageFromOthers();
        // A null result is ignored by addMessage and still returned.
        getCache().addMessage(msg);
        return msg;
    }

    /**
     * clear it's memory caching
     */
    public void clear() {
        // The store is untouched; the next getAllMessages reloads from it.
        getCache().clear();
    }

    /**
     * clear all messages from db
     */
    public void clearAllMessages() {
        conversationAdapter.clearAllMessages();
        getCache().clear();
    }

    /**
     * 设置会话ext字段
     *
     * @param ext 会话ext字段值
     */
    public void setExtField(String ext) {
        conversationAdapter.setExt(ext);
    }

    /**
     * 获取会话ext
     *
     * @return
     */
    public String getExtField() {
        return conversationAdapter.getExt();
    }

    /**
     * 是否是群组会话，包括： 群聊、聊天室、课堂、语音房
     *
     * @return
     */
    public boolean isGroup() {
        GMConstant.ConversationType type = getType();
        return type == GMConstant.ConversationType.GROUP || type == GMConstant.ConversationType.CHATROOM ||
                type == GMConstant.ConversationType.CLASSICROOM || type == GMConstant.ConversationType.CAROLVOICEROOM;
    }

    /**
     * 追加消息，追加成功时加入缓存
     *
     * @param message
     * @return
     */
    public GMError appendMessage(GMMessage message) {
        // Error code 0 means success; the GMError wraps the code either way.
        int errorCode = conversationAdapter.appendMessage(message);
        if (errorCode == 0) {
            // 追加成功，缓存
            getCache().addMessage(message);
        }
        return new GMError(errorCode);
    }

    /**
     * 插入内存中的消息list, 插入位置index, 第一条消息index = 0，
     * index在范围内且该id未被占用时消息id设为该位置消息id减1
     *
     * @param index
     * @param message
     */
    public void insertMessage(int index, GMMessage message) {
        // Only the in-memory cache changes; the store is not told about the insert or any new id.
        getCache().insertMessage(index, message);
    }

    /**
     * 更新某个指定的消息，在数据库和缓存中均进行更新
     *
     * @param message 需要更新的消息体
     * @return 更新修改的条数
     */
    public int updateMessage(GMMessage message) {
        // The entry is dropped and re-added before the store update, so the cache reflects the
        // message even when the store updates no rows.
        getCache().removeMessage(message.getMsgId());
        getCache().addMessage(message);
        return conversationAdapter.updateMessage(message);
    }

    /**
     * 更新会话ext值
     *
     * @param ext 需要更新的ext值
     * @return 更新条数
     */
    public int updateExt(String ext) {
        return conversationAdapter.updateExt(ext);
    }

    /**
     * 标记当前会话所有消息为已读
     */
    public void markAllMessagesAsRead() {
        conversationAdapter.markAllMessagesAsRead();//标记为已读
    }

    public void markMessageAsRead(long msgId, boolean updateDb) {
        conversationAdapter.markMessageAsRead(msgId);
    }

    /**
     * 如果会话没有消息返回true,否则false
     *
     * @return
     */
    public boolean isEmpty() {
        // Asks the store, so it can differ from the cache's isEmpty.
        return conversationAdapter.isEmpty();
    }

    /**
     * Locks the shared caches map so concurrent callers for one conversation id get the same
     * MessageCache; one is created on first use.
     */
    MessageCache getCache() {
        synchronized (GMClient.getInstance().chatManager().caches) {
            MessageCache cache = GMClient.getInstance().chatManager().caches.get(conversationId());
            if (cache == null) {
                cache = new MessageCache();
            }
            GMClient.getInstance().chatManager().caches.put(conversationId(), cache);
            return cache;
        }
    }

    /**
     * Per-conversation message index; all public methods synchronize on the cache instance.
     */
    static class MessageCache {
        /**
         * Ascending by id and without CMD bodies; it backs getAllMessages, isEmpty, getLastMessage
         * and the insertMessage index.
         */
        TreeMap<Long, GMMessage> sortedMessages;
        /**
         * Every accepted message, CMD bodies included, keyed by local id.
         */
        Map<Long, GMMessage> messages;
        /**
         * Timestamp per local id, added and removed in step with messages.
         */
        Map<Long, Long> idTimeMap;
        /**
         * Server id to local id; keeps at most one cached message per server id.
         */
        Map<Long, Long> svrLocalId;

        class MessageComparator implements Comparator<Long> {
            @Override
            public int compare(Long lhs, Long rhs) {
                // Orders ids ascending by the sign of their difference.
                long diff = lhs - rhs;
                return diff > 0 ? 1 : (diff == 0 ? 0 : -1);
            }
        }

        MessageCache() {
            sortedMessages = new TreeMap<>(new MessageComparator());
            messages = new HashMap<>();
            idTimeMap = new HashMap<>();
            svrLocalId = new HashMap<>();
        }

        public synchronized GMMessage getMessage(long msgId) {
            // -1 is treated as no id and always returns null.
            return msgId == -1 ? null : messages.get(msgId);
        }

        /**
         * Each message goes through addMessage, so the same rejections apply per entry.
         */
        public synchronized void addMessages(List<GMMessage> msgList) {
            for (GMMessage msg : msgList) {
                addMessage(msg);
            }
        }

        public synchronized void addMessage(GMMessage message) {
            // Null messages, timestamps of 0 or -1, and id -1 are dropped without notice.
            if (message == null || message.getTimestamp() == 0 ||
                    message.getTimestamp() == -1 || message.getMsgId() == -1) {
                return;
            }
            long id = message.getMsgId();
            long svrMsgId = message.getSvrMsgId();

            // A server id already cached under another local id is removed first: server id 500
            // cached as local 7 and added again as local 9 leaves only 9.
            if (svrLocalId.containsKey(svrMsgId)) {
                long localId = svrLocalId.get(svrMsgId);
                removeMessage(localId);
            }
            svrLocalId.put(message.getSvrMsgId(), id);
            // CMD messages stay findable by id but never appear in lists, counts or insert
            // positions.
            if (message.getBodyType() != GMConstant.MsgBodyType.CMD)
                sortedMessages.put(id, message);
            messages.put(id, message);
            idTimeMap.put(id, message.getTimestamp());
        }

        /**
         * 插入消息
         *
         * @param index
         * @param message
         */
        public synchronized void insertMessage(int index, GMMessage message) {
            // Index counts only non-command messages in ascending id order; out of range, or where
            // the id before that message is taken, the message keeps its own id.
            if (sortedMessages.size() > 0 && index >= 0 && index < sortedMessages.size()) {
                // Index counts positions in the sorted view: ids [10, 20, 30] with index 1 give
                // the message id 19; with ids [10, 11], index 1 gives 10, which is taken, so the
                // id stays.
                List<GMMessage> allMessages = getAllMessages();
                GMMessage latestMsg = allMessages.get(index);
                // 消息id比该位置的消息id小1，使其排在该消息之前；该id已有消息时不覆盖它
                long id = latestMsg.getMsgId() - 1;
                if (getMessage(id) == null)
                    message.setMsgId(id);
            }
            addMessage(message);
        }

        public synchronized void removeMessage(long messageId) {
            // -1 and ids not in the cache are both no-ops.
            if (messageId == -1) {
                return;
            }
            GMMessage msg = messages.get(messageId);
            if (msg == null) {
                return;
            }
            sortedMessages.remove(messageId);
            if (idTimeMap.get(messageId) != null) {
                idTimeMap.remove(messageId);
            }
            messages.remove(messageId);
            // The server-id mapping is cleared using the cached message's server id.
            svrLocalId.remove(msg.getSvrMsgId());
        }

        public synchronized List<GMMessage> getAllMessages() {
            ArrayList<GMMessage> result = new ArrayList<>();
            result.addAll(sortedMessages.values());
            return result;
        }

        public synchronized GMMessage getLastMessage() {
            // The newest non-CMD message, or null when the sorted view is empty.
            return sortedMessages.isEmpty() ? null : sortedMessages.lastEntry().getValue();
        }

        public synchronized void clear() {
            sortedMessages.clear();
            messages.clear();
            idTimeMap.clear();
            svrLocalId.clear();
        }

        public synchronized boolean isEmpty() {
            // Counts only non-CMD messages, so a cache holding only CMD messages reports empty.
            return sortedMessages.isEmpty();
        }
    }

}
