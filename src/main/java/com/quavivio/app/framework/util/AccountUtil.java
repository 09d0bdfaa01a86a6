/*
 * Tells whether the user is logged in to the community by checking that the app's community user
 * exists and has a non-blank ticket, and opens the login screen from any kind of context.
 */
package com.quavivio.app.framework.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.activity.LoginActivity;

/**
 * The user's community login: whether there is one, and the way to the login screen.
 */
public class AccountUtil {

    /** Logged in to the community: the community user has a ticket. */
    public static boolean isLogin() {
        return AllOnlineApp.getCommunityUser() != null
                && !StringUtils.isEmpty(AllOnlineApp.getCommunityUser().getTicket());
    }

    /** Opens the login screen. */
    public static void gotoLogin(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        // A context that is not an Activity, such as the application or a service, has no task to
        // hold the screen, so Android needs FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
