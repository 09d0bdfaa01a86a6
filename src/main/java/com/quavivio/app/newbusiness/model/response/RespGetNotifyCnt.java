/*
 * Wraps a CommunityCommentCount payload in a RespBase response.
 */
package com.quavivio.app.newbusiness.model.response;

import com.quavivio.app.all.bean.CommunityCommentCount;
import com.google.gson.annotations.SerializedName;

public class RespGetNotifyCnt extends RespBase {
    /**
     * Pins the JSON key to "data", so renaming the Java field would not break parsing.
     */
    @SerializedName("data")
    private CommunityCommentCount data;

    public CommunityCommentCount getData() {
        return data;
    }

    public void setData(CommunityCommentCount data) {
        this.data = data;
    }
}
