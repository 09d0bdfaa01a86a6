/*
 * The flags sit in a nested AuthPage under data; platrecharge defaults to false, so a missing flag
 * reads as no renewal right.
 */
package com.quavivio.app.newbusiness.model.response;

/** Which pages the community user's tracking account may open. */
public class RespAuthPage extends RespBase {
    private AuthPage data;

    public AuthPage getData() {
        return data;
    }

    public static class AuthPage {
        /** The account may renew its devices' platform service. */
        private boolean platrecharge;

        public boolean haPlatrechargeAuth() {
            return platrecharge;
        }
    }
}
