package com.hyphenate.chatui;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;

/** The chat module's session: its logout. */
public class DemoHelper {
    private static final DemoHelper instance = new DemoHelper();

    public static DemoHelper getInstance() {
        return instance;
    }

    /** Logs the account out of Hyphenate; the callback may be null. */
    public void logout(boolean unbindDeviceToken, EMCallBack callback) {
        EMClient.getInstance().logout(unbindDeviceToken, callback);
    }
}
