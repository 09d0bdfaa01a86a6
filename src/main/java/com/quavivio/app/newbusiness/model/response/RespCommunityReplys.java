/*
 * Wraps a CommunityReplys payload in the data field of a RespBase response, with the class marked
 * Serializable.
 */
package com.quavivio.app.newbusiness.model.response;

import java.io.Serializable;

public class RespCommunityReplys extends RespBase implements Serializable {
    private CommunityReplys data;

    public CommunityReplys getData() {
        return data;
    }

    public void setData(CommunityReplys data) {
        this.data = data;
    }
}
