package net.garroria.im.chat.adapter;

import java.util.List;

import net.garroria.im.chat.GMMessage;

/**
 * Callbacks from the chat layer; several carry a task id that links each reply or progress report
 * to its request.
 */
public interface GMAChatManagerListenerInterface {
/*!
 @brief 收到消息的回调

 @param aMessages 接收到的消息
 */
    void onReceiveMessages( List<GMMessage> aMessages);

    /*!
    @brief 收到cmd消息的回调

    @param aCmdMessages 收到的消息
    */
    void onReceiveCmdMessages( List<GMMessage> aCmdMessages);

    /*!
    @brief 消息状态变化回调

    @param message       变化的message对象
    @param changedStatus <GMMessageStatus>
    */
    void onMessageStatusChanged( GMMessage message, int changedStatus);

    /*!
    @brief 消息附件状态变化回调

    @param aMessage 发生改变的message
    */
    void onMessageAttachmentsStatusChanged( GMMessage aMessage, int aError);

    /*!
    @brief 读回执回调

    @param aMessages 已读消息列表
    */
    void onReceiveHasReadAcks( List<GMMessage> aMessages);

    /*!
    @brief 已送达回执回调

    @param aMessages 已送达消息列表
    */
    void onReceiveHasDeliveredAcks( List<GMMessage> aMessages);

/*!
 @brief 会话状态变化回调

 @param aConversationList 会话列表
 */
    void onUpdateConversationList( List<GMAConversation> aConversationList);

/*!
 @brief 消息发送回调

 @param aTaskId  消息的唯一id
 @param aMessage 发送的消息
 @param aError   错误码
 */
    void onSendMsgRsp( int aTaskId, GMMessage aMessage, int aError);

/*!
 @brief 消息发送进度回调

 @param aTaskId   消息的唯一id
 @param aProgress 发送进度
 */
    void onSendMsgProgress( int aTaskId, int aProgress);

/*!
 @brief 消息重发回调

 @param aTaskId  消息的唯一id
 @param aMessage 消息
 @param aError   错误码
 */
    void onResendMsgRsp( int aTaskId, GMMessage aMessage, int aError);

/*!
 @brief 消息重发进度回调

 @param aTaskId   消息的唯一id
 @param aProgress 发送进度
 */
    void onResendMsgProgress( int aTaskId, int aProgress);

/*!
 @brief 消息附件下载进度回调

 @param aTaskId 消息的唯一id
 */
    void onDownloadMsgAttachmenProgress( int aTaskId, int aProgress);
}
