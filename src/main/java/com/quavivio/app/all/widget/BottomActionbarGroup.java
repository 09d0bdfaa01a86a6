/*
 * Totals unread messages from whichever chat service ConfigUtils reports the build uses.
 */
package com.quavivio.app.all.widget;

import com.hyphenate.chat.EMClient;
import com.quavivio.app.util.ConfigUtils;

import net.garroria.im.chat.GMChatManager;
import net.garroria.im.chat.GMClient;

/** The bottom tab bar's counts: the unread messages the messages tab shows. */
public class BottomActionbarGroup {

    /** Unread messages of all conversations of the IM the app uses (GM rooms or Hyphenate). */
    public static int getUnreadMsgCountTotal() {
        if (ConfigUtils.isGmVersion()) {
            GMChatManager chat = GMClient.getInstance().chatManager();
            // When there is no chat manager yet, the count is zero.
            return chat == null ? 0 : chat.getUnreadMessageCount();
        }
        // Before any Hyphenate login the count is zero, without asking its chat manager.
        return EMClient.getInstance().isLoggedInBefore()
                ? EMClient.getInstance().chatManager().getUnreadMessageCount() : 0;
    }
}
