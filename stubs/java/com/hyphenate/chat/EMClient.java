/*
 * Stands in for the Hyphenate IM SDK (com.hyphenate, not served): the client. It logs one account in
 * at a time against the server stand-in (com.hyphenate.standin.EMServer) and keeps, per account, the
 * conversations and groups on the device in memory. Requests that go to the server answer on the
 * client's network thread a moment later, as the SDK's callbacks do.
 */
package com.hyphenate.chat;

import com.hyphenate.EMCallBack;
import com.hyphenate.standin.EMServer;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class EMClient {
    private static final long REPLY_DELAY_MS = 100;
    private static EMClient instance;

    private final EMChatManager chatManager = new EMChatManager(this);
    private final EMGroupManager groupManager = new EMGroupManager(this);
    private final EMPushManager pushManager = new EMPushManager();
    private final ScheduledExecutorService network = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "hyphenate-network");
        t.setDaemon(true);
        return t;
    });
    private volatile String currentUser;

    /**
     * Usable at once here, unlike the SDK, where init(context, options) must run first.
     */
    public static synchronized EMClient getInstance() {
        if (instance == null) {
            instance = new EMClient();
        }
        return instance;
    }

    /** Checks the account with the server; the answer comes later on the network thread. */
    public void login(final String username, final String password, final EMCallBack callback) {
        later(() -> {
            int code = EMServer.get().login(username, password, chatManager.device(username));
            if (code == EMServer.OK) {
                currentUser = username;
                callback.onSuccess();
            } else {
                callback.onError(code, code == EMServer.USER_NOT_FOUND ? "User dosn't exist" : "invalid password");
            }
        });
    }

    /** Logs out at once; the device keeps the account's data for its next login. */
    public int logout(boolean unbindToken) {
        // The unbindToken flag is ignored here; the SDK unbinds the device's push token when it is
        // true.
        EMServer.get().logout(chatManager.device(currentUser));
        currentUser = null;
        return EMServer.OK;
    }

    public void logout(final boolean unbindToken, final EMCallBack callback) {
        later(() -> {
            logout(unbindToken);
            if (callback != null) {
                callback.onSuccess();
            }
        });
    }

    public boolean isLoggedInBefore() {
        // Only this process's login counts here; the SDK also answers true for a login saved
        // before a restart.
        return currentUser != null;
    }

    public String getCurrentUser() {
        return currentUser;
    }

    public EMChatManager chatManager() {
        return chatManager;
    }

    public EMPushManager pushManager() {
        return pushManager;
    }

    public EMGroupManager groupManager() {
        return groupManager;
    }

    /** Runs a server answer on the network thread, a moment after the request. */
    void later(final Runnable answer) {
        network.schedule(() -> {
            try {
                answer.run();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }, REPLY_DELAY_MS, TimeUnit.MILLISECONDS);
    }
}
