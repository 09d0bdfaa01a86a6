/*
 * Offers chat operations on GMMessage objects and conversations as thin wrappers, each forwarding
 * its arguments unchanged to one native method and returning that method's result. The protected
 * constructor runs nativeInit, so only subclasses or classes in this package can create an
 * instance, and initialization happens before any other call.
 */
package net.garroria.im.chat.adapter;

import java.util.List;

import net.garroria.im.chat.GMMessage;

public class GMAChatManager {
    protected GMAChatManager() {
        nativeInit();
    }

    public int sendMessage( GMMessage message) {
        return nativeSendMessage(message);
    }

    public void sendReadAckForMessage( GMMessage message) {
        nativeSendReadAckForMessage(message);
    }

    public int resendMessage( GMMessage message) {
        return nativeResendMessage(message);
    }

    public List<GMAConversation> getAllConversations() {
        return nativeGetAllConversations();
    }

    /**
     * The wrapper adds no null handling, so whatever nativeGetConversation returns for an unknown
     * id reaches the caller as is.
     */
    public GMAConversation getConversation( String conversationId,  int type,  boolean createIfNotExist) {
        return nativeGetConversation(conversationId, type, createIfNotExist);
    }

    public  int deleteConversation( String conversationId,  boolean deleteMessages) {
        return nativeDeleteConversation(conversationId, deleteMessages);
    }

    public  long queryMsgIdBySvrId(long msgSvrId) {
        return nativeQueryMsgIdBySvrId(msgSvrId);
    }

    /**
     * The array goes to native code without a length or null check, just as a single id goes to
     * deleteConversation.
     */
    public  int deleteConversations( String[] conversationIds, boolean deleteMessages) {
        return nativeDeleteConversations(conversationIds, deleteMessages);
    }

    public  int downloadAttachment( GMMessage message) {
        return nativeDownloadAttachment(message);
    }

    /**
     * Listeners are handed to native code rather than kept in a Java collection, so removeListener
     * and clearListeners act only through their native counterparts.
     */
    public  void addListener( GMAChatManagerListener listener) {
        nativeAddListener(listener);
    }

    public  void removeListener(GMAChatManagerListener listener) {
        nativeRemoveListener(listener);
    }

    public void clearListeners() {
        nativeClearListeners();
    }

    native void nativeAddListener( GMAChatManagerListener listener);

    native void nativeRemoveListener( GMAChatManagerListener listener);

    native void nativeClearListeners();

    native int nativeDownloadAttachment(GMMessage message);

    native int nativeDeleteConversations(String[] conversationIds, boolean deleteMessages);

    native long nativeQueryMsgIdBySvrId( long svrMsgId);

    native int nativeDeleteConversation(String conversationId,  boolean deleteMessages);

    native GMAConversation nativeGetConversation(String esId,  int type,  boolean createIfNotExist);

    native List<GMAConversation> nativeGetAllConversations();

    native int nativeResendMessage( GMMessage message);

    native void nativeSendReadAckForMessage(GMMessage message);

    native int nativeSendMessage(GMMessage message);

    native void nativeInit();
}
