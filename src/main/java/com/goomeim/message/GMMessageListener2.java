/*
 * Lets the app follow the IM's message events: received, command, read, changed and status.
 * GMMessageManager calls these methods on the IM's threads and ignores what they return.
 */
package com.goomeim.message;

import net.garroria.im.chat.GMMessage;

import java.util.List;

/**
 * The app's listener of IM message events, registered with {@link GMMessageManager}. Each method
 * returns true when the listener has handled the event.
 */
public interface GMMessageListener2 {
    /**
     * Called with each batch of ordinary messages that has arrived.
     */
    boolean onMessageReceived(List<GMMessage> messages);

    /**
     * Called with command messages, which are kept apart from the received ones.
     */
    boolean onCmdMessageReceived(List<GMMessage> messages);

    boolean onMessageRead(List<GMMessage> messages);

    /**
     * change holds whatever the IM reported with the change; GMMessageManager passes its error
     * object here.
     */
    boolean onMessageChanged(GMMessage message, Object change);

    /** Messages whose delivery state changed; delivered tells whether they reached the receiver. */
    boolean onMessageStatusChanged(List<GMMessage> messages, boolean delivered);
}
