/*
 * Keeps the app's generated pictures in folders under its cache directory and prepares community
 * pictures for sending. compressImage reads a picked file's bounds, decodes it subsampled, scales
 * it to at most MAX_SIDE and writes a JPEG copy whose path replaces the picture's source.
 * loadBitmap fetches a picture from the network or a file and keeps it in a weakly keyed map,
 * which getBitmapFromCache reads without fetching.
 */
package com.quavivio.app.util;

import android.content.Context;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.quavivio.app.newbusiness.model.response.CommunityImageInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Map;
import java.util.Collections;
import java.util.WeakHashMap;

/** The app's cache folders: the pictures it makes (photos, compressed copies) are kept there. */
public class CacheDirUtil {

    /** The folder name in the app's cache ("" the cache itself), made when missing. */
    public static File getCacheDir(Context context, String name) {
        File dir = new File(context.getCacheDir(), name);
        // mkdirs does nothing when the folder already exists; its result is not checked.
        dir.mkdirs();
        return dir;
    }

    /** The longest side of a picture sent to the community; larger pictures are scaled down. */
    private static final int MAX_SIDE = 1280;
    /** The largest GIF sent as it is. */
    private static final long MAX_GIF = 2 * 1024 * 1024;
    /**
     * The keys are held weakly: an entry can be dropped once its URL string is no longer held
     * elsewhere. So getBitmapFromCache may miss a picture that loadBitmap already fetched.
     */
    private static final Map<String, Bitmap> bitmaps = Collections.synchronizedMap(new WeakHashMap<String, Bitmap>());

    /**
     * Makes the picture ready to send: a copy of it, its longest side at most MAX_SIDE, in the
     * cache's "topic" folder becomes its source_image, and its width and height are set. Returns 0
     * when done, -2 for a GIF too large to send, -3 for a picture without a path (or missing), -4
     * when it cannot be read or written.
     */
    public static int compressImage(Context context, CommunityImageInfo image) {
        String path = image.getSource_image();
        if (path == null || path.length() == 0 || !new File(path).isFile()) {
            return -3;
        }
        // A bounds-only decode reads the size without allocating pixels. A file that is not a
        // picture leaves the sizes at 0 or below, which gives -4 next.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return -4;
        }
        // A GIF is never re-encoded, because a JPEG copy would keep only one frame. It keeps its
        // own path, and only its size is recorded.
        if (path.toLowerCase().endsWith(".gif")) {
            if (new File(path).length() > MAX_GIF) {
                return -2;
            }
            image.setWidth(bounds.outWidth);
            image.setHeight(bounds.outHeight);
            return 0;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Doubles the sample size until the decoded long side is at most twice MAX_SIDE; an
        // inSampleSize of 0 counts as 1. Example: a 5000 px side exceeds 2560, so the size becomes
        // 2 and the side 2500; the file is decoded at half size and only then scaled exactly.
        while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize == 0 ? 1 : options.inSampleSize) > MAX_SIDE * 2) {
            options.inSampleSize = options.inSampleSize == 0 ? 2 : options.inSampleSize * 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return -4;
        }
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longest > MAX_SIDE) {
            // Integer scaling by the longest side keeps the shape: 2500x1875 becomes 1280x960.
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * MAX_SIDE / longest,
                    bitmap.getHeight() * MAX_SIDE / longest, true);
            // The full-size decode is freed at once, so the two bitmaps are not both held while
            // the JPEG is written.
            bitmap.recycle();
            bitmap = scaled;
        }
        // Names taken from nanoTime keep successive copies from overwriting one another.
        File out = new File(getCacheDir(context, "topic"), System.nanoTime() + ".jpg");
        try (OutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream);
        } catch (Exception e) {
            return -4;
        }
        // The picture's fields change only after the copy has been written, so a failed write
        // leaves source_image pointing at the picked file.
        image.setWidth(bitmap.getWidth());
        image.setHeight(bitmap.getHeight());
        image.setSource_image(out.getAbsolutePath());
        bitmap.recycle();
        return 0;
    }

    /** The picture at the URL (or local path), fetched and kept for getBitmapFromCache; null when it cannot be had. */
    public static Bitmap loadBitmap(String url) {
        if (url == null) {
            return null;
        }
        // A hit returns the kept bitmap itself, not a copy.
        Bitmap bitmap = bitmaps.get(url);
        if (bitmap != null) {
            return bitmap;
        }
        try {
            // The "http" prefix also covers https addresses. openStream blocks, so such addresses
            // must be loaded off the main thread.
            if (url.startsWith("http")) {
                try (InputStream in = new URL(url).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            } else {
                bitmap = BitmapFactory.decodeFile(url);
            }
        } catch (Exception e) {
            return null;
        }
        if (bitmap != null) {
            bitmaps.put(url, bitmap);
        }
        return bitmap;
    }

    /** The picture of the URL if loadBitmap has fetched it, else null. */
    public static Bitmap getBitmapFromCache(String url) {
        return url == null ? null : bitmaps.get(url);
    }
}
