/*
 * Callback for the current user's own chat room join, as reported by ChatHelper.
 */
package com.goomeim.chat;

/** Hears, through {@link ChatHelper}, that the logged-in user has joined a chat room. */
public abstract class ChatRoomListener {
    public abstract void joinSucceed();
}
