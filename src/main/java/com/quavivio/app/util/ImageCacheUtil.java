/*
 * Maps an image address to a local path only when that path is an existing file. Remote addresses
 * never name a file, so they give null.
 */
package com.quavivio.app.util;

import java.io.File;

/** Where an image is on the device, when it is there: nothing is downloaded. */
public class ImageCacheUtil {

    /** The local file of the image: its address when that names a file on the device, else null. */
    public static String getCachedImagePath(String url) {
        if (url == null || url.length() == 0) {
            return null;
        }
        String path = url.startsWith("file://") ? url.substring(7) : url;
        return new File(path).isFile() ? path : null;
    }
}
