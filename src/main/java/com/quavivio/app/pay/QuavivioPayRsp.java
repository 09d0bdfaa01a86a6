/*
 * Holds the fields of a prepared WeChat payment exactly as the server sends them, with getters
 * only and no setters. QuavivioPayer.payByWechat and, through RedPacketInfo.getWx_pay,
 * CreateRedPacketActivity hand the whole object to PayTask.pay.
 */
package com.quavivio.app.pay;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The server's answer to a payment it prepared: the order and what WeChat pay needs to pay it.
 */
public class QuavivioPayRsp implements Serializable {
    private static final long serialVersionUID = 1L;
    private long order_id;
    private String appid;
    private String partnerid;
    private String prepayid;
    /**
     * "package" is a Java keyword and cannot be a field name, so Gson maps the JSON key "package"
     * onto packageValue.
     */
    @SerializedName("package")
    private String packageValue;
    private String noncestr;
    private String timestamp;
    private String sign;

    public long getOrder_id() {
        return order_id;
    }

    public String getAppid() {
        return appid;
    }

    public String getPartnerid() {
        return partnerid;
    }

    public String getPrepayid() {
        return prepayid;
    }

    public String getPackageValue() {
        return packageValue;
    }

    public String getNoncestr() {
        return noncestr;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getSign() {
        return sign;
    }
}
