// Stand-in for QQ connect (not served): QQ sign-in is not available here, so every login answers
// with an error. As in the real SDK, the session is valid once an access token and an openId are set
// (the app sets them from an authorization answer; here only a test can hand one over).
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.connect.auth.QQToken;

public class Tencent {
    public static final int ERROR_NOT_AVAILABLE = -6;
    private final QQToken token = new QQToken();

    private Tencent() {
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public boolean isSessionValid() {
        return token.getAccessToken() != null && token.getOpenId() != null;
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        listener.onError(new UiError(ERROR_NOT_AVAILABLE, "QQ登录不可用", null));
        return ERROR_NOT_AVAILABLE;
    }

    public void logout(Context context) {
        token.setAccessToken(null);
        token.setOpenId(null);
    }

    public QQToken getQQToken() {
        return token;
    }

    /**
     * expiresIn is ignored in this stub, so the session never expires.
     */
    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken);
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    /**
     * Always false here and never calls the listener, unlike the real SDK, which hands the result
     * to it.
     */
    public static boolean handleLoginData(Intent data, IUiListener listener) {
        return false;
    }
}
