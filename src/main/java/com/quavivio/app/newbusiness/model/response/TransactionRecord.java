/*
 * Holds one trade record: type, id, timestamp, url, description, tips, a money_type code and a
 * long amount, set once in the constructor or by Gson.
 */
package com.quavivio.app.newbusiness.model.response;

import com.google.gson.annotations.Expose;

public class TransactionRecord {

    /**
     * No field is checked against these codes here, and MONEY_IN and RECORD_TYPE_ALL both equal 0.
     */
    public static final int MONEY_IN = 0;

    public static final int MONEY_OUT = 1;

    public static final int RECORD_TYPE_ALL = 0;

    public static final int RECORD_TYPE_REDPACKET = 1;

    public static final int RECORD_TYPE_ACTIVITY = 2;

    @Expose
    private int type;
    @Expose
    private long id;
    @Expose
    private long timestamp;
    @Expose
    private String url;
    @Expose
    private String desc;

    @Expose
    private String tips;
    @Expose
    private int money_type;
    @Expose
    private long money;


    /**
     * Takes tips last although it is declared before money_type, so positional callers must pass
     * it as the eighth argument.
     */
    public TransactionRecord(int type, long id, long timestamp, String url, String desc, int money_type, long money, String tips) {
        this.type = type;
        this.id = id;
        this.timestamp = timestamp;
        this.url = url;
        this.desc = desc;
        this.tips = tips;
        this.money_type = money_type;
        this.money = money;
    }

    public int getType() {
        return type;
    }

    public long getId() {
        return id;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getUrl() {
        return url;
    }

    public String getDesc() {
        return desc;
    }

    public String getTips() {
        return tips;
    }

    /**
     * Keeps the snake_case spelling of its field, whose name Gson uses as the JSON key by default.
     */
    public int getMoney_type() {
        return money_type;
    }

    public long getMoney() {
        return money;
    }
}
