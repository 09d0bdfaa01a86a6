/*
 * The stored reply comes under data as one CommunityReply, beside the usual code and msg.
 */
package com.quavivio.app.newbusiness.model.response;

import java.io.Serializable;

/** The answer to a reply: the reply as the server stored it (its id). */
public class RespReply extends RespBase implements Serializable {
    private CommunityReply data;

    public CommunityReply getData() {
        return data;
    }
}
