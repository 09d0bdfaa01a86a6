/*
 * Links a page's scripts to its screen and web view, and release drops both references.
 */
package com.quavivio.app.all.webview;

import android.app.Activity;
import android.webkit.WebView;

/**
 * The page's bridge to the app (the "native" object of its scripts). It holds its screen and web
 * view until release(), which the screen calls when it closes.
 */
public class JSInterface {
    private Activity activity;
    private WebView webView;

    public JSInterface(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    public void release() {
        // Nulling the fields lets the closed screen and its web view be collected even if the
        // page's script object lives on.
        activity = null;
        webView = null;
    }
}
