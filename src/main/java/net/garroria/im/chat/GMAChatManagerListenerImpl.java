/*
 * Bridges callbacks from the chat manager adapter into the public chat manager. Each override
 * either refreshes the per-conversation message caches held in the shared GMChatManager or
 * forwards the event to its registered message and conversation listeners. In the status and
 * send-response callbacks, cache updates run on the calling thread, while listener notification is
 * posted through the client's executeOnMainQueue. When a changed message replaces its cached copy,
 * the stored status callback is carried over from the old object before the swap, and so is the
 * file data when a file-type message has failed.
 */
package net.garroria.im.chat;

import java.util.ArrayList;
import java.util.List;

import net.garroria.im.GMCallBack;
import net.garroria.im.GMConversationListener;
import net.garroria.im.GMError;
import net.garroria.im.GMMessageListener;
import net.garroria.im.chat.adapter.GMAChatManagerListener;
import net.garroria.im.chat.adapter.GMAConversation;
import net.garroria.im.util.GMLog;

class GMAChatManagerListenerImpl extends GMAChatManagerListener {

    private static final String TAG = GMAChatManagerListenerImpl.class.getSimpleName();

    /**
     * The owning manager. Its caches map and both listener lists are read and changed here, so
     * they are state shared between the two classes.
     */
    private GMChatManager chatMgr;

    GMAChatManagerListenerImpl(GMChatManager chatMgr) {
        this.chatMgr = chatMgr;
    }

    /**
     * True for the four body types that carry a file payload. saveMessageData relies on all of
     * these bodies being GMFileMessageBody, since it casts without checking.
     */
    private boolean hasData(GMMessage message) {
        GMConstant.MsgBodyType bodyType = message.getBodyType();
        return bodyType == GMConstant.MsgBodyType.IMAGE
                || bodyType == GMConstant.MsgBodyType.FILE
                || bodyType == GMConstant.MsgBodyType.VOICE
                || bodyType == GMConstant.MsgBodyType.VIDEO;
    }

    /**
     * Here origin is the cached copy and duplicate is the incoming one. When the incoming message
     * has FAILED, it takes the cached body's data so the payload is not lost when the cached
     * object is replaced. Other statuses and non-file bodies leave both messages untouched.
     */
    private void saveMessageData(GMMessage origin, GMMessage duplicate) {
        if (hasData(origin) && duplicate.getStatus() == GMConstant.MsgStatus.FAILED) {
            GMFileMessageBody originBody = (GMFileMessageBody) origin.getMsgBody();
            GMFileMessageBody duplicateBody = (GMFileMessageBody) duplicate.getMsgBody();
            duplicateBody.setData(originBody.getData());
        }
    }

    @Override
    public void onReceiveMessages(final List<GMMessage> msgList) {
        chatMgr.getClient().executeOnMainQueue(new Runnable() {
            @Override
            public void run() {
                // Only messages whose conversation could be found or created go into the cache and
                // into the list handed to listeners. createIfNeed is true, so a first message
                // opens a new conversation.
                List<GMMessage> mList = new ArrayList<>();
                for (GMMessage msg : msgList) {
                    GMConversation conversation = chatMgr
                            .getConversation(msg.getConversationId(), msg.getChatType(), true);
                    if (conversation != null) {
                        conversation.getCache().addMessage(msg);
                        mList.add(msg);
                    } else {
                        GMLog.i(TAG, "conversation is null");
                    }
                }

                // If every message was dropped, or the incoming list was empty, no listener is
                // called at all.
                if (mList.size() <= 0) {
                    GMLog.i(TAG, "message list size=" + mList.size());
                    return;
                }

                // Iterating a Collections.synchronizedList requires holding its lock, which also
                // keeps add and remove from running during delivery. The try wraps the whole loop,
                // so one listener that throws ends delivery to the rest for this batch.
                synchronized (chatMgr.messageListeners) {
                    try {
                        GMLog.i(TAG, "listener size=" + chatMgr.messageListeners.size());
                        for (GMMessageListener listener : chatMgr.messageListeners)
                            listener.onMessageReceived(mList);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onReceiveCmdMessages(final List<GMMessage> msgList) {
        chatMgr.getClient().executeOnMainQueue(new Runnable() {
            @Override
            public void run() {
                // Command messages go straight to listeners without touching any conversation
                // cache.
                synchronized (chatMgr.messageListeners) {
                    try {
                        for (GMMessageListener listener : chatMgr.messageListeners)
                            listener.onCmdMessageReceived(msgList);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onMessageStatusChanged(final GMMessage msg, final int error) {
        // The cache is updated before the post to the main queue, so the replaced object is
        // already cached when listeners hear about it. Removing and then adding makes the cache
        // hold the incoming object rather than the older copy with the same msgId. A message with
        // no cached copy is not added.
        if (chatMgr.caches.containsKey(msg.getConversationId())) {
            GMConversation.MessageCache cache = chatMgr.caches.get(msg.getConversationId());
            GMMessage duplicate = cache.getMessage(msg.getMsgId());
            if (duplicate != null) {
                saveMessageData(duplicate, msg);
                GMCallBack statusCallback = duplicate.getStatusCallback();
                if (statusCallback != null) {
                    msg.setStatusCallback(statusCallback);
                }
                cache.removeMessage(msg.getMsgId());
                cache.addMessage(msg);
            }
        }

        chatMgr.getClient().executeOnMainQueue(new Runnable() {
            @Override
            public void run() {
                synchronized (chatMgr.messageListeners) {
                    try {
                        // A new GMError is built for each listener from the raw code passed in.
                        for (GMMessageListener listener : chatMgr.messageListeners)
                            listener.onMessageChanged(msg, new GMError(error));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onMessageAttachmentsStatusChanged(final GMMessage msg, int error) {
        // Same cache swap as onMessageStatusChanged. The difference is that listeners get a null
        // error here, so they must accept null as the second argument.
        if (chatMgr.caches.containsKey(msg.getConversationId())) {
            GMConversation.MessageCache cache = chatMgr.caches.get(msg.getConversationId());
            GMMessage duplicate = cache.getMessage(msg.getMsgId());
            if (duplicate != null) {
                saveMessageData(duplicate, msg);
                GMCallBack statusCallback = duplicate.getStatusCallback();
                if (statusCallback != null) {
                    msg.setStatusCallback(statusCallback);
                }
                cache.removeMessage(msg.getMsgId());
                cache.addMessage(msg);
            }
        }

        chatMgr.getClient().executeOnMainQueue(new Runnable() {
            @Override
            public void run() {
                synchronized (chatMgr.messageListeners) {
                    try {
                        for (GMMessageListener listener : chatMgr.messageListeners)
                            listener.onMessageChanged(msg, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onReceiveHasReadAcks(final List<GMMessage> msgList) {
        // Read acknowledgements here and delivered acknowledgements below are forwarded unchanged,
        // with the same locking and exception behaviour as message delivery.
        chatMgr.getClient().executeOnMainQueue(new Runnable() {
            @Override
            public void run() {
                synchronized (chatMgr.messageListeners) {
                    try {
                        for (GMMessageListener listener : chatMgr.messageListeners)
                            listener.onMessageRead(msgList);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onReceiveHasDeliveredAcks(final List<GMMessage> msgList) {
        chatMgr.getClient().executeOnMainQueue(new Runnable() {
            @Override
            public void run() {
                synchronized (chatMgr.messageListeners) {
                    try {
                        for (GMMessageListener listener : chatMgr.messageListeners)
                            listener.onMessageDelivered(msgList);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onUpdateConversationList(List<GMAConversation> list) {
        // The adapter's conversation list is not passed on; conversation listeners receive only a
        // no-argument update signal.
        chatMgr.getClient().executeOnMainQueue(new Runnable() {
            @Override
            public void run() {
                GMLog.d("GMChatManager", "onUpdateConversationList");
                synchronized (chatMgr.conversationListeners) {
                    try {
                        for (GMConversationListener listener : chatMgr.conversationListeners)
                            listener.onCoversationUpdate();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onSendMsgRsp(int reqId, GMMessage message, final int error) {
        // Unlike the status callbacks, nothing is posted to the main queue. The message's status
        // callback is invoked directly on the thread that delivered the response, and only when a
        // cached copy with that msgId exists.
        if (chatMgr.caches.containsKey(message.getConversationId())) {
            GMConversation.MessageCache cache = chatMgr.caches.get(message.getConversationId());
            GMMessage duplicate = cache.getMessage(message.getMsgId());
            if (duplicate != null) {
                saveMessageData(duplicate, message);
                GMCallBack statusCallback = duplicate.getStatusCallback();
                if (statusCallback != null) {
                    message.setStatusCallback(statusCallback);
                }
                cache.removeMessage(message.getMsgId());
                // A CMD message leaves the cache once its send response arrives; all other body
                // types are put back as the incoming object.
                if(message.getBodyType()!= GMConstant.MsgBodyType.CMD){
                    cache.addMessage(message);
                }
                if (statusCallback != null) {
                    // Error code 0 means success; any other code reaches onError as a GMError.
                    if (error == 0) {
                        statusCallback.onSuccess();
                    } else {
                        statusCallback.onError(new GMError(error));
                    }
                }
            }
        }
    }

    @Override
    public void onSendMsgProgress(int reqId, int progress) {
        // Progress callbacks here and below are passed to the base class without any cache or
        // listener work.
        super.onSendMsgProgress(reqId, progress);
    }

    @Override
    public void onResendMsgRsp(int reqId, GMMessage message, final int error) {
        // Resend responses follow exactly the same cache and callback path as onSendMsgRsp.
        if (chatMgr.caches.containsKey(message.getConversationId())) {
            GMConversation.MessageCache cache = chatMgr.caches.get(message.getConversationId());
            GMMessage duplicate = cache.getMessage(message.getMsgId());
            if (duplicate != null) {
                saveMessageData(duplicate, message);
                GMCallBack statusCallback = duplicate.getStatusCallback();
                if (statusCallback != null) {
                    message.setStatusCallback(statusCallback);
                }
                cache.removeMessage(message.getMsgId());
                if (message.getBodyType() != GMConstant.MsgBodyType.CMD) {
                    cache.addMessage(message);
                }
                if (statusCallback != null) {
                    if (error == 0) {
                        statusCallback.onSuccess();
                    } else {
                        statusCallback.onError(new GMError(error));
                    }
                }
            }
        }
    }

    @Override
    public void onResendMsgProgress(int reqId, int progress) {
        super.onResendMsgProgress(reqId, progress);
    }

    @Override
    public void onDownloadMsgAttachmenProgress(int reqId, int progress) {
        super.onDownloadMsgAttachmenProgress(reqId, progress);
    }
}
