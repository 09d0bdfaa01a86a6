package com.quavivio.app.newbusiness.model.response;

import java.io.Serializable;

/**
 * The community account of the user; an empty one until the user logs in to the community.
 */
public class CommunityUser implements Serializable {
    private static final long serialVersionUID = 1L;
    private String uid;
    private String ticket;
    /** The user has bound a WeChat account (the wallet and red packets need one). */
    private boolean wechatBinded;

    public String getUid() {
        return uid;
    }

    public String getTicket() {
        return ticket;
    }

    public boolean isWechatBinded() {
        return wechatBinded;
    }
}
