package com.quavivio.app.util;

import android.content.Context;

import java.io.File;

/** The app's cache folders: the pictures it makes (photos, compressed copies) are kept there. */
public class CacheDirUtil {

    /** The folder name in the app's cache ("" the cache itself), made when missing. */
    public static File getCacheDir(Context context, String name) {
        File dir = new File(context.getCacheDir(), name);
        dir.mkdirs();
        return dir;
    }
}
