package net.garroria.im;

import java.util.List;

import net.garroria.im.chat.GMMessage;

/**
 * 数据变化监听回调接口
 */

public interface GMMessageListener {

    /**
     * 收到新消息的回调
     */
    void onMessageReceived(List<GMMessage> messages);

    /**
     * 收到透传消息的回调
     */
    void onCmdMessageReceived(List<GMMessage> messages);

    /**
     * 消息已读回执的回调
     */
    void onMessageRead(List<GMMessage> messages);

    /**
     * 消息已送达的回调
     */
    void onMessageDelivered(List<GMMessage> messages);

    /**
     * 消息状态变化的回调
     */
    void onMessageChanged(GMMessage message, GMError error);
}
