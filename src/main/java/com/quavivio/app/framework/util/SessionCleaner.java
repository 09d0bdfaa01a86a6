/*
 * Signs the user out in steps: the IM client is logged out only when it has a context and has
 * logged in before, then the app's static session fields are reset to empty values, the device
 * list is reset and the whole cache directory is emptied.
 */
package com.quavivio.app.framework.util;

import android.app.Activity;

import com.goomeim.chat.ChatHelper;
import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.DeviceManager;
import com.quavivio.app.all.bean.Token;

import net.garroria.im.chat.GMClient;

/**
 * Forgets the logged-in session when the user leaves the account: its login, its community
 * account and IM login, its devices and the cached files. The account name itself is left to the
 * caller.
 */
public class SessionCleaner {

    public static void clear(Activity activity) {
        GMClient im = GMClient.getInstance();
        if (im.getContext() != null && im.isLoggedInBefore()) {
            im.logout(true);
            ChatHelper.getInstance().getNotifier().reset(); // the signed-out user's new messages go too
        }
        AllOnlineApp.setCommunityUser(null);
        // A fresh Token rather than null, so code reading sToken afterwards still gets an object.
        AllOnlineApp.sToken = new Token();
        AllOnlineApp.sTarget = "";
        AllOnlineApp.sPassword = "";
        AllOnlineApp.isFromQqLogin = false;
        AllOnlineApp.qqNickName = "";
        DeviceManager.getInstance().reset();
        // An empty keep list deletes every cached file.
        CacheUtils.clearCache(activity, new String[0]);
    }
}
