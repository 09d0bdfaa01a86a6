/*
 * Gives every callback of GMAChatManagerListenerInterface an empty body, so a subclass passed to
 * GMAChatManager.addListener overrides only the events it cares about.
 */
package net.garroria.im.chat.adapter;

import java.util.List;

import net.garroria.im.chat.GMMessage;

public abstract class GMAChatManagerListener implements GMAChatManagerListenerInterface{
    /**
     * Only delegates to Object's finalize, adding no cleanup of its own while making the method
     * public.
     */
    @Override
    public void finalize() throws Throwable{
        super.finalize();
    }

    /**
     * Each empty default drops its event, so a subclass that does not override a callback receives
     * nothing for it and gets no error.
     */
    @Override
    public void onReceiveMessages(List<GMMessage> messages) {
    }

    @Override
    public void onReceiveCmdMessages(List<GMMessage> messages) {

    }

    @Override
    public void onMessageStatusChanged(GMMessage message, int error) {

    }

    @Override
    public void onMessageAttachmentsStatusChanged(GMMessage message, int error) {

    }

    @Override
    public void onReceiveHasReadAcks(List<GMMessage> messages) {

    }

    @Override
    public void onReceiveHasDeliveredAcks(List<GMMessage> messages) {

    }

    @Override
    public void onUpdateConversationList(List<GMAConversation> conversationList) {

    }

    @Override
    public void onSendMsgRsp(int token, GMMessage message, int error) {

    }

    @Override
    public void onSendMsgProgress(int token, int progress) {

    }

    @Override
    public void onResendMsgRsp(int token, GMMessage message, int error) {

    }

    @Override
    public void onResendMsgProgress(int token, int progress) {

    }

    @Override
    public void onDownloadMsgAttachmenProgress(int token, int error) {

    }
}
