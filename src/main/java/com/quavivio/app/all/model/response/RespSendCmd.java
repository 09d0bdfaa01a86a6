package com.quavivio.app.all.model.response;

import com.quavivio.app.newbusiness.model.response.RespBase;

/** The answer to commands sent to a device. */
public class RespSendCmd extends RespBase {
}
