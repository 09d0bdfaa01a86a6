// Stand-in for QQ connect (not served): reading a QQ user's profile is not available here.
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class UserInfo {

    public UserInfo(Context context, QQToken token) {
    }

    /**
     * Always fails here; QQ connect fetches the profile.
     */
    public void getUserInfo(IUiListener listener) {
        listener.onError(new UiError(-6, "QQ登录不可用", null));
    }
}
