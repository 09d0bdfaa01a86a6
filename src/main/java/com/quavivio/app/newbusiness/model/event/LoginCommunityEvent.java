/*
 * Carries only whether the community login succeeded, which receivers read through isLoginSucc.
 */
package com.quavivio.app.newbusiness.model.event;

/** Posted on the EventBus when a community login started by CommonService has ended. */
public class LoginCommunityEvent {
    private final boolean loginSucc;

    public LoginCommunityEvent(boolean loginSucc) {
        this.loginSucc = loginSucc;
    }

    public boolean isLoginSucc() {
        return loginSucc;
    }
}
