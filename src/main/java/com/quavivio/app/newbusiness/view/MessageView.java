/*
 * Lets code drive a screen's loading state and messages without depending on its class.
 */
package com.quavivio.app.newbusiness.view;

/**
 * A screen that can show a loading state and short messages.
 */
public interface MessageView {
    void hideLoading();

    void showMessageOrLoading(String message);

    void showMessage(String message);
}
