/*
 * Wraps a CommunitySection payload in the data field of a RespBase response, with the class marked
 * Serializable.
 */
package com.quavivio.app.newbusiness.model.response;

import java.io.Serializable;

public class RespCommunitySection extends RespBase implements Serializable {
    private CommunitySection data;

    public CommunitySection getData() {
        return data;
    }

    public void setData(CommunitySection data) {
        this.data = data;
    }
}
