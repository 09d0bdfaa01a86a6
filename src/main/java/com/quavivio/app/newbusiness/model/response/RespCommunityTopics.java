/*
 * Wraps a CommunityTopics payload in the data field of a RespBase response, with the class marked
 * Serializable.
 */
package com.quavivio.app.newbusiness.model.response;

import java.io.Serializable;

public class RespCommunityTopics extends RespBase implements Serializable {
    private CommunityTopics data;

    public CommunityTopics getData() {
        return data;
    }

    public void setData(CommunityTopics data) {
        this.data = data;
    }
}
