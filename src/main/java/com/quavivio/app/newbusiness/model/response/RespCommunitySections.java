/*
 * Wraps a CommunitySections payload in the data field of a RespBase response, with the class
 * marked Serializable.
 */
package com.quavivio.app.newbusiness.model.response;

import java.io.Serializable;

public class RespCommunitySections extends RespBase implements Serializable {
    private CommunitySections data;

    public CommunitySections getData() {
        return data;
    }

    public void setData(CommunitySections data) {
        this.data = data;
    }
}
