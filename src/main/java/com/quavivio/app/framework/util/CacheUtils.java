/*
 * Empties the app's cache directory, skipping top-level entries whose names are in keep, and
 * deletes each directory depth first so it is empty before it is removed.
 */
package com.quavivio.app.framework.util;

import android.content.Context;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class CacheUtils {

    /** Deletes the app's cached files, except those named in keep. */
    public static void clearCache(Context context, String[] keep) {
        // Names are matched only against top-level entries, so a kept name inside a subdirectory
        // is not spared.
        List<String> kept = Arrays.asList(keep);
        // listFiles gives null when the directory cannot be read, which leaves nothing to do.
        File[] files = context.getCacheDir().listFiles();
        if (files != null) {
            for (File f : files) {
                if (!kept.contains(f.getName())) {
                    delete(f);
                }
            }
        }
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }
}
