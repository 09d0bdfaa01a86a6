/*
 * Holds one process-wide profile provider that the chat UI asks for a username's nickname and
 * avatar. It stays null until setUserProfileProvider is called, and each later call replaces the
 * previous provider.
 */
package com.hyphenate.easeui.controller;

import com.hyphenate.easeui.domain.EaseUser;

/** The chat UI module's settings: who tells it the nickname and avatar of an account. */
public class EaseUI {
    public interface EaseUserProfileProvider {
        EaseUser getUser(String username);
    }

    private static final EaseUI instance = new EaseUI();
    private EaseUserProfileProvider userProvider;

    public static EaseUI getInstance() {
        return instance;
    }

    public void setUserProfileProvider(EaseUserProfileProvider provider) {
        this.userProvider = provider;
    }

    public EaseUserProfileProvider getUserProfileProvider() {
        return userProvider;
    }
}
