/*
 * The outcome is a second error, data.error, beside the frame's own code, so isSuccess alone does
 * not read data.error.
 */
package com.quavivio.app.newbusiness.model.response;

import com.quavivio.app.all.service.Error;

/**
 * The answer to a withdrawal: its own error code, 0 when the money went out.
 */
public class RespWithdraw extends RespBase {
    private Withdraw data;

    public Withdraw getData() {
        return data;
    }

    public static class Withdraw {
        private Error error;

        public Error getError() {
            return error;
        }
    }
}
