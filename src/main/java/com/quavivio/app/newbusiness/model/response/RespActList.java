/*
 * Wraps a CommunityActs payload in data beside what RespBase declares; @Expose keeps it when Gson
 * requires exposure.
 */
package com.quavivio.app.newbusiness.model.response;

import com.quavivio.app.all.bean.CommunityActs;
import com.google.gson.annotations.Expose;

public class RespActList extends RespBase {

    @Expose
    private CommunityActs data;


    public CommunityActs getData() {
        return data;
    }

    public void setData(CommunityActs data) {
        this.data = data;
    }
}
