/*
 * Any code other than 1, including the default 0 of an absent field, makes isSuccess false; msg
 * then carries the server's text.
 */
package com.quavivio.app.newbusiness.model.response;

/**
 * The frame of every answer of the newer server interface: {"code", "msg", "data"}; code 1 is success.
 * Answers that carry data extend it with their "data" field.
 */
public class RespBase {
    private int code;
    private String msg;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public boolean isSuccess() {
        return code == 1;
    }
}
