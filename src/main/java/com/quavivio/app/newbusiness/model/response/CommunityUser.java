/*
 * A Serializable bean for a community account, filled from the server's answers and partly changed
 * through setters. The no-argument constructor gives the empty, logged-out user, and the
 * three-argument one gives the slim form of another user. Two checks are derived rather than
 * stored: isLogin from the ticket and isBindPhone from the phone's format.
 */
package com.quavivio.app.newbusiness.model.response;

import java.io.Serializable;

/**
 * The community account of the user; an empty one until the user logs in to the community. Other
 * users' accounts (members of a chat) carry only uid, name and img.
 */
public class CommunityUser implements Serializable {
    private static final long serialVersionUID = 1L;
    private String uid;
    private String ticket;
    private String name;
    /** The user has bound a WeChat account (the wallet and red packets need one). */
    private boolean wechatBinded;
    private String img;
    /** The Hyphenate IM account and its password. */
    private String hxAccount;
    private String hxPwd;
    /** The city code whose community the user reads. */
    private String querycity;
    /** The phone bound to the community account. */
    private String tel;

    public String getUid() {
        return uid;
    }

    public String getTicket() {
        return ticket;
    }

    public String getName() {
        return name;
    }

    public boolean isWechatBinded() {
        return wechatBinded;
    }

    /** Logged in to the community: the login handed out a ticket. */
    public boolean isLogin() {
        // Null and "" both count as logged out; any non-empty ticket counts as logged in, with no
        // further check.
        return ticket != null && ticket.length() > 0;
    }

    /** The avatar's address. */
    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getHxAccount() {
        return hxAccount;
    }

    public String getHxPwd() {
        return hxPwd;
    }

    public String getQuerycity() {
        return querycity;
    }

    /** A phone is bound: an 11-digit number starting with 1. */
    public boolean isBindPhone() {
        // matches needs the whole string to fit: 13800000000 passes, while +8613800000000, a
        // 10-digit number or one with spaces fails.
        return tel != null && tel.matches("1\\d{10}");
    }

    /** 1 male, 2 female, 0 not set. */
    private int sex;
    /** The signature. */
    private String label;

    public String getTel() {
        return tel;
    }

    /**
     * The value set here decides isBindPhone; a value that does not fit the 11-digit pattern reads
     * as not bound.
     */
    public void setTel(String tel) {
        this.tel = tel;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /** I follow this user (1) or not (0). */
    private int listen;

    public int getListen() {
        return listen;
    }

    public void setListen(int listen) {
        this.listen = listen;
    }

    /** The pictures of the user's page header (the first is shown). */
    private java.util.ArrayList<Picture> background;

    /**
     * Leaves every field null, 0 or false, so isLogin and isBindPhone are both false.
     */
    public CommunityUser() {
    }

    /** Another user as a reply names it. */
    public CommunityUser(String uid, String name, String img) {
        this.uid = uid;
        this.name = name;
        this.img = img;
    }

    /**
     * May be null; the list is returned as it is held, so changes to it change this user.
     */
    public java.util.ArrayList<Picture> getBackground() {
        return background;
    }

    /** The counts of the user's page: topics, users followed, fans. */
    private int topic_count, follow_count, fans_count;
    /** The tracking account the community user signed in with (kept on the phone only). */
    private String account;

    public int getTopic_count() {
        return topic_count;
    }

    public int getFollow_count() {
        return follow_count;
    }

    public int getFans_count() {
        return fans_count;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    /**
     * Setting a non-empty ticket is what makes isLogin true, and null or "" makes it false again.
     */
    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    public void setBackground(java.util.ArrayList<Picture> background) {
        this.background = background;
    }

    public String getAccount() {
        return account;
    }
}
