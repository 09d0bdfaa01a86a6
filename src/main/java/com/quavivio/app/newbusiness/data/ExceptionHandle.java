/*
 * Maps any throwable from a request to a ResponeThrowable that carries a code and a message to
 * display. Server refusals keep the server's code and text, while HTTP, parse and network failures
 * get the negative codes defined here. The original throwable is kept as the cause, which
 * ApiSubscriber inspects.
 */
package com.quavivio.app.newbusiness.data;

import com.google.gson.JsonParseException;
import com.quavivio.app.newbusiness.model.response.RespBase;

import java.io.IOException;

import retrofit2.HttpException;

/**
 * Turns what went wrong with a request into one error the screens can show.
 */
public class ExceptionHandle {
    /** The request did not reach the server or its answer did not come back. */
    public static final int NETWORK_ERROR = -10;
    /** The server answered with an HTTP error. */
    public static final int HTTP_ERROR = -11;
    /** The answer could not be read. */
    public static final int PARSE_ERROR = -12;

    public static ResponeThrowable handleException(Throwable e) {
        // An error that is already converted passes through unchanged, so converting twice does no
        // harm.
        if (e instanceof ResponeThrowable) {
            return (ResponeThrowable) e;
        }
        if (e instanceof ServerException) {
            ServerException se = (ServerException) e;
            return new ResponeThrowable(se, se.code, se.getMessage());
        }
        if (e instanceof HttpException) {
            // The HTTP status goes into the message; for example, a 500 answer becomes code -11
            // with 服务器错误(500).
            return new ResponeThrowable(e, HTTP_ERROR, "服务器错误(" + ((HttpException) e).code() + ")");
        }
        // The checks run in this order and the first match wins; an IllegalStateException of any
        // origin is reported as a parse error.
        if (e instanceof JsonParseException || e instanceof IllegalStateException) {
            return new ResponeThrowable(e, PARSE_ERROR, "数据解析错误");
        }
        if (e instanceof IOException) {
            return new ResponeThrowable(e, NETWORK_ERROR, "网络连接失败，请检查网络");
        }
        // Anything unrecognized also gets PARSE_ERROR, with the throwable's toString in the
        // message.
        return new ResponeThrowable(e, PARSE_ERROR, "未知错误: " + e);
    }

    /** An error as the screens see it: a code and the text to show for it. */
    public static class ResponeThrowable extends Exception {
        private static final long serialVersionUID = 1L;
        private final int code;

        public ResponeThrowable(Throwable cause, int code, String message) {
            super(message, cause);
            this.code = code;
        }

        public String getErrCodeMessage() {
            return getMessage();
        }

        /** The server's code, or one of the codes above. */
        public int getErrCode() {
            return code;
        }
    }

    /** The server answered, with a code other than success. */
    public static class ServerException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        /**
         * Package-private so that handleException can copy it into the ResponeThrowable.
         */
        final int code;

        public ServerException(int code, String msg) {
            super(msg);
            this.code = code;
        }

        /** The refusal the answer carries. */
        public ServerException(RespBase resp) {
            this(resp.getCode(), resp.getMsg());
        }
    }
}
