/*
 * Stores the current Hyphenate user name in preferences and handles logout. On a successful logout
 * it closes that user's database before passing the result to the optional callback.
 */
package com.hyphenate.chatui;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chatui.db.DemoDBManager;
import com.quavivio.app.framework.util.PrefsUtil;

/** The chat module's session: which Hyphenate account is in use, and its logout. */
public class DemoHelper {
    private static final String PREF_USER = "hx_current_user";
    private static final DemoHelper instance = new DemoHelper();

    public static DemoHelper getInstance() {
        return instance;
    }

    /**
     * DemoDBManager reads this name to choose the database file, so it should be set before that
     * database is first opened.
     */
    public void setCurrentUserName(String username) {
        PrefsUtil.put(PREF_USER, username);
    }

    public String getCurrentUserName() {
        // Returns an empty string when no user has been stored.
        return PrefsUtil.getString(PREF_USER, "");
    }

    /** Logs the account out of Hyphenate and closes its database; the callback may be null. */
    public void logout(boolean unbindDeviceToken, final EMCallBack callback) {
        EMClient.getInstance().logout(unbindDeviceToken, new EMCallBack() {
            @Override
            public void onSuccess() {
                // The database is closed only on success, so after a failed logout it stays open
                // for the same account.
                DemoDBManager.getInstance().closeDB();
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(int code, String error) {
                if (callback != null) {
                    callback.onError(code, error);
                }
            }

            // Logout progress is not passed on to the caller's callback.
            @Override
            public void onProgress(int progress, String status) {
            }
        });
    }
}
