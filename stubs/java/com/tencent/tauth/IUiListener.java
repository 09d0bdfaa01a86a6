// Stand-in for QQ connect (not served): the listener of a QQ sign-in request.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
