/*
 * Plain record whose public fields are assigned and read directly, holding the login answer: the
 * access token, the account, the user type, service-point details, a community id and a default
 * map position.
 */
package com.quavivio.app.all.bean;

import java.io.Serializable;

/**
 * Login answer of the server.
 */
public class Token implements Serializable {
    private static final long serialVersionUID = 1L;
    public String access_token;
    public String account;
    public String name;
    public String loginType;
    public int usertype;
    public String sp_name;
    public String sp_contact;
    public String sp_phone;
    public String sp_addr;
    public String ticket;
    public long community_id;
    public double lat;
    public double lng;
}
