package com.quavivio.app.framework.util;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.bean.Account;

import java.util.List;

/**
 * Text and login-state helpers.
 */
public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }

    /**
     * How the start logs in: 1 as the trial account, 3 with the saved account and password.
     * A manual logout or no saved password means the trial account.
     */
    public static int getLoginMode() {
        List<Account> accounts = AllOnlineApp.mDb.getAccounts();
        if (accounts.isEmpty() || isEmpty(accounts.get(0).password) || PrefsUtil.getBoolean("manual_logout", false)) {
            return 1;
        }
        return 3;
    }

    /** The launch advert is asked for only when there is a network to fetch it over. */
    public static boolean isAdEnabled() {
        return NetworkUtil.isNetworkAvailable(AllOnlineApp.mApp);
    }

    /** Logged in to the community (and so to its IM): the community user has a ticket. */
    public static boolean isLoggedIn() {
        return AllOnlineApp.getCommunityUser() != null && !isEmpty(AllOnlineApp.getCommunityUser().getTicket());
    }
}
