/*
 * Single no-argument callback, onCoversationUpdate, so receivers learn nothing of what changed.
 */
package net.garroria.im;

/**
 * 会话回调
 */

public interface GMConversationListener {
    void onCoversationUpdate();
}
