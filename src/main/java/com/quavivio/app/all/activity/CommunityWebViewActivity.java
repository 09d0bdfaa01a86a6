/*
 * Shared setup and teardown for screens that show a web page. initWebView configures the WebView
 * that a subclass has put into webView, and onDestroy detaches and destroys that view. initWebView
 * needs webView to be assigned first, because it starts by reading its settings.
 */
package com.quavivio.app.all.activity;

import android.annotation.SuppressLint;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.quavivio.app.all.webview.ReWebViewClient;

/**
 * Base of the screens that show a web page: the subclass finds its WebView, assigns it to
 * webView and calls initWebView().
 */
public class CommunityWebViewActivity extends ExActivity {
    protected WebView webView;
    protected ReWebViewClient webViewClient;

    @SuppressLint("SetJavaScriptEnabled")
    protected void initWebView() {
        WebSettings settings = webView.getSettings();
        // JavaScript and DOM storage are turned on for the pages shown.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDefaultTextEncodingName("UTF-8");
        // With a wide viewport and overview mode, a page is laid out at its own width and then
        // zoomed out to fit the screen.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        webViewClient = new ReWebViewClient();
        webView.setWebViewClient(webViewClient);
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // The view is taken out of its parent before destroy(), and the field is cleared so
            // nothing later touches a destroyed view.
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.removeView(webView);
            }
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
