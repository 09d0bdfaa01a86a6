/*
 * Callback for newly arrived chat messages, fed by ChatHelper's registered message listener.
 */
package com.goomeim.chat;

import net.garroria.im.chat.GMMessage;

import java.util.List;

/** A chat screen's listener of the messages that arrive (on the IM's thread), registered with {@link ChatHelper}. */
public interface MessageListener {
    void onMessageReceived(List<GMMessage> messages);
}
