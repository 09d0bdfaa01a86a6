/*
 * Wraps a TransactionRecords payload in the data field of a RespBase response; @Expose keeps it
 * when Gson requires exposure.
 */
package com.quavivio.app.newbusiness.model.response;

import com.google.gson.annotations.Expose;

public class RespTradeHistory extends RespBase {


    @Expose
    private TransactionRecords data;


    public TransactionRecords getData() {
        return data;
    }

    public void setData(TransactionRecords data) {
        this.data = data;
    }
}
