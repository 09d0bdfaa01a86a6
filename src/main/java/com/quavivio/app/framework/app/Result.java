/*
 * A plain holder filled by request code such as BaseApiClient.post and read by callers.
 */
package com.quavivio.app.framework.app;

/**
 * Reply of one server request: statusCode 1 is success, -10 a network error, 10006 or below -10
 * an expired login; mResult holds the parsed answer.
 */
public class Result {
    public int apiCode;
    public int statusCode;
    public boolean success;
    public String errorMessage;
    /**
     * post copies statusCode here.
     */
    public int errcode;
    public String msg;
    public Object mResult;
    public Object mResultTry;
}
