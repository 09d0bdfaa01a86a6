/*
 * Holds one account's display data. The username is fixed at construction, while nick and avatar
 * start as null and may be set afterwards.
 */
package com.hyphenate.easeui.domain;

/** A Hyphenate account as the chat screens show it: its nickname and avatar. */
public class EaseUser {
    private final String username;
    private String nick;
    private String avatar;

    public EaseUser(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
