/*
 * Wraps a CommunityTopic payload in the data field of a RespBase response, with the class marked
 * Serializable.
 */
package com.quavivio.app.newbusiness.model.response;

import java.io.Serializable;

public class RespCommunityTopic extends RespBase implements Serializable {
    private CommunityTopic data;

    public CommunityTopic getData() {
        return data;
    }

    public void setData(CommunityTopic data) {
        this.data = data;
    }
}
