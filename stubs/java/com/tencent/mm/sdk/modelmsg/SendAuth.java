// Stand-in for the old WeChat SDK package com.tencent.mm.sdk (not served; the served opensdk uses
// com.tencent.mm.opensdk): the answer of a WeChat sign-in request. WeChat sign-in is not available here.
package com.tencent.mm.sdk.modelmsg;

public class SendAuth {

    /**
     * Empty in this stub, unlike the WeChat SDK, whose Resp carries the sign-in code.
     */
    public static class Resp {
    }
}
