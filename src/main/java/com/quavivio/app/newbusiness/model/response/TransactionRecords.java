/*
 * Groups a list of TransactionRecord items with a Readpos value, both Gson-exposed and settable
 * after parsing.
 */
package com.quavivio.app.newbusiness.model.response;

import com.quavivio.app.all.bean.Readpos;
import com.google.gson.annotations.Expose;

import java.util.List;

public class TransactionRecords {


    @Expose
    private Readpos readpos;
    /**
     * Stays null when the JSON lacks this key, since nothing here initialises the list.
     */
    @Expose
    private List<TransactionRecord> trade_records;

    public Readpos getReadpos() {
        return readpos;
    }

    public void setReadpos(Readpos readpos) {
        this.readpos = readpos;
    }

    public List<TransactionRecord> getTrade_records() {
        return trade_records;
    }

    public void setTrade_records(List<TransactionRecord> trade_records) {
        this.trade_records = trade_records;
    }
}
