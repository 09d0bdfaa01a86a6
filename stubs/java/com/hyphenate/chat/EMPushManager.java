/*
 * Stands in for the Hyphenate IM SDK (com.hyphenate, not served): the push settings of the logged-in
 * account. It keeps the nickname that push notifications show.
 */
package com.hyphenate.chat;

public class EMPushManager {
    private volatile String pushNickname = "";

    /** Sets the nickname push notifications show; true when it is kept. */
    public boolean updatePushNickname(String nickname) {
        if (nickname == null) {
            return false;
        }
        pushNickname = nickname;
        return true;
    }
}
