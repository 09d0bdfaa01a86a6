/*
 * A read-only pair of status code and message; the shown code never sets either field, so they
 * keep their defaults of zero and null.
 */
package com.quavivio.app.all.service;

/**
 * The outcome the server reports inside a successful answer: code 0 when the request went
 * through, else why not (msg).
 */
public class Error {
    private int code;
    private String msg;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
