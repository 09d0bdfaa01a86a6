/*
 * Passes a reply's picture to CacheDirUtil.compressImage, so it is read, sized, written and
 * updated exactly as a topic picture is, and returns that method's code unchanged.
 */
package com.quavivio.app.util;

import android.content.Context;

import com.quavivio.app.all.bean.ImageInfo;

/**
 * Saves a picture taken or picked for a reply the way a topic's pictures are saved: a copy in the
 * app's cache, sized to send, which then is the picture's source_image, with its width and height.
 */
public class ImageSaveUtil {

    /** 0 when saved; below 0 as CacheDirUtil.compressImage answers (-2 GIF too large, -3 no file, -4 unreadable). */
    public static int save(Context context, ImageInfo image) {
        return CacheDirUtil.compressImage(context, image);
    }
}
