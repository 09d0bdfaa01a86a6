/*
 * Keeps web navigation inside the WebView and sends other link schemes to outside apps.
 * shouldOverrideUrlLoading decides for each link. http and https pages go through modifyUrl, which
 * swaps in the server from AllOnlineApp, and are reloaded in the same view. Anything else becomes
 * an ACTION_VIEW intent. Pages whose certificate check fails are not shown.
 */
package com.quavivio.app.all.webview;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.framework.util.StringUtils;

/**
 * Loads the app's web pages: links stay in the view (through modifyUrl), other schemes (tel:,
 * mailto:, ...) go to the app that handles them.
 */
public class ReWebViewClient extends WebViewClient {

    /**
     * The address to load for a page URL: when the server setting (PREF_SERVER) names a server,
     * the page's host is replaced by it; otherwise the URL stays as it is.
     */
    public static String modifyUrl(String url) {
        String server = AllOnlineApp.getServerAddress();
        // With no URL or no server set, the address comes back untouched, so an empty server
        // setting turns the rewrite off.
        if (StringUtils.isEmpty(url) || StringUtils.isEmpty(server)) {
            return url;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        // Only web addresses are rewritten; a tel: or mailto: link keeps its own form.
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            return url;
        }
        return uri.buildUpon().scheme("http").encodedAuthority(server).build().toString();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        String scheme = Uri.parse(url).getScheme();
        // The method returns true below for every link, so the view never loads a URL by itself;
        // web links are reloaded here through modifyUrl instead.
        if ("http".equals(scheme) || "https".equals(scheme)) {
            view.loadUrl(modifyUrl(url));
        } else {
            try {
                // startActivity throws when no app takes the scheme; the catch turns the tap into
                // a no-op instead of a crash.
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception e) {
                // no app takes this link
            }
        }
        return true;
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Cancelling stops the load of any page with a certificate error.
        handler.cancel();
    }
}
