package com.quavivio.app.framework.app;

/**
 * Builds server addresses from the host handed out by the domain lookup.
 */
public class BaseApiClient {

    public static String buildBaseUrl(int httpsFlag, String host) {
        if (host == null) {
            return null;
        }
        if (host.startsWith("http://") || host.startsWith("https://")) {
            return host.endsWith("/") ? host : host + "/";
        }
        return (httpsFlag == 1 ? "https://" : "http://") + host + "/";
    }
}
