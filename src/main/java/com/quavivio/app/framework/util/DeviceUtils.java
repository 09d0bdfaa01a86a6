package com.quavivio.app.framework.util;

public class DeviceUtils {

    /** The last path segment of a URL, without its query. */
    public static String getFileName(String url) {
        String path = url;
        int q = path.indexOf('?');
        if (q >= 0) {
            path = path.substring(0, q);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
