/*
 * A saved login as three plain strings, with no logic.
 */
package com.quavivio.app.all.bean;

/**
 * A saved login: the password is kept encrypted by CryptoUtils2.
 */
public class Account {
    public String account;
    public String password;
    public String time;
}
