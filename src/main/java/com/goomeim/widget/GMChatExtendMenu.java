/*
 * Holds the callback interface used when an item of the chat input bar's extend menu is tapped.
 */
package com.goomeim.widget;

import android.view.View;

/** The extend menu of a chat's input bar (pictures, location, red packet ...). */
public class GMChatExtendMenu {
    /** Hears a tap on an item of the menu, given by the id the item was registered with. */
    public interface ExtendMenuItemClickListener {
        /**
         * view is the tapped item's view.
         */
        void onClick(int itemId, View view);
    }
}
