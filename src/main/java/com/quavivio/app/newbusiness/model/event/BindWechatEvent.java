/*
 * Carries a WeChat SDK SendAuth.Resp, which the constructor sets and the setter can replace, plus
 * a public action code that starts at 1.
 */
package com.quavivio.app.newbusiness.model.event;

import com.tencent.mm.sdk.modelmsg.SendAuth;

public class BindWechatEvent {
    public static final String BIND_WEICHAT_EVENT_STATE = "BIND_WEICHAT_EVENT_STATE";
    SendAuth.Resp response;

    public int actionCode=1;

    public BindWechatEvent(SendAuth.Resp response) {
        this.response = response;
    }

    public SendAuth.Resp getResponse() {
        return response;
    }

    public void setResponse(SendAuth.Resp response) {
        this.response = response;
    }
}
