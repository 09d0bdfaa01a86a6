/*
 * Keeps per-account profile fields in one private SharedPreferences file, through a single
 * process-wide instance. Each value sits under a key made of the account name and a field suffix.
 * Every write is its own apply, so the call returns at once and the disk write happens later.
 */
package com.quavivio.app.all.service;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What the phone keeps of each account's community profile between logins, by account name.
 */
public class UserInfoStore {
    private static UserInfoStore instance;
    private final SharedPreferences prefs;

    private UserInfoStore(Context context) {
        // Only the application context is used, so the singleton does not hold on to the caller's
        // activity.
        prefs = context.getApplicationContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);
    }

    /**
     * The first caller's context creates the instance; contexts passed in later calls are not
     * used.
     */
    public static synchronized UserInfoStore getInstance(Context context) {
        if (instance == null) {
            instance = new UserInfoStore(context);
        }
        return instance;
    }

    /** Keeps the address of the account's new avatar. */
    public void updateAvatar(String account, String path) {
        // Example: account u1 stores its avatar under "u1.avatar", while another account's values
        // sit under that account's own prefix.
        prefs.edit().putString(account + ".avatar", path).apply();
    }

    public void updateSex(String account, int sex) {
        prefs.edit().putInt(account + ".sex", sex).apply();
    }

    public void updateName(String account, String name) {
        prefs.edit().putString(account + ".name", name).apply();
    }

    /** Keeps the account's signature. */
    public void updateLabel(String account, String label) {
        prefs.edit().putString(account + ".label", label).apply();
    }

    /** Keeps the profile the server answered (as JSON), under the account the user signed in with. */
    public void saveUser(com.quavivio.app.newbusiness.model.response.CommunityUser user) {
        // The key's account comes from the user object itself, and the whole object is stored as
        // one JSON string under the ".user" suffix.
        prefs.edit().putString(user.getAccount() + ".user", new com.google.gson.Gson().toJson(user)).apply();
    }

    /** Keeps the account's page background: its pictures as a JSON list. */
    public void saveBackground(String account, String json) {
        prefs.edit().putString(account + ".background", json).apply();
    }
}
