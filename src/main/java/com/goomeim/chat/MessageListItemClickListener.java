/*
 * Callbacks for a resend tap and a long press on a message row.
 */
package com.goomeim.chat;

import net.garroria.im.chat.GMMessage;

/** Clicks on a row of a chat's message list. */
public interface MessageListItemClickListener {
    /** The failed mark of a message the user sent was tapped. */
    void onResendClick(GMMessage message);

    void onBubbleLongClick(GMMessage message);
}
