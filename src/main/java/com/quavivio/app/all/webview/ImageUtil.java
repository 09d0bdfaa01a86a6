/*
 * Lets a web page's file field get a picture from the gallery or the camera, then turns what was
 * picked into a local file path. choosePicture builds the chooser and, when it can, an empty
 * MediaStore image for the camera to write into, with its address stored in the chooser.
 * retrievePath takes the gallery's result, or else that stored address. A content address is
 * copied into the app's picture folder.
 */
package com.quavivio.app.all.webview;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.quavivio.app.all.AllOnlineApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Picking a picture for a web page's file field: from the gallery or a new photo, handed back as
 * a file of the app's picture folder.
 */
public class ImageUtil {
    /**
     * Extra name for the camera target stored in the chooser. The caller must hand the same
     * chooser intent back to retrievePath for the photo to be found.
     */
    private static final String EXTRA_PHOTO_URI = "com.quavivio.app.all.webview.PHOTO_URI";

    /** The folder of the pictures picked for web pages. */
    public static String getDirPath() {
        // The external folder is null when shared storage is not available, so a pictures folder
        // in internal storage is used instead.
        File dir = AllOnlineApp.mApp.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = new File(AllOnlineApp.mApp.getFilesDir(), "pictures");
        }
        return dir.getAbsolutePath();
    }

    /** A chooser between the gallery and the camera; the photo the camera takes goes to the gallery. */
    public static Intent choosePicture() {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        Intent chooser = Intent.createChooser(pick, null);
        ContentValues values = new ContentValues();
        // The time in the title keeps the titles of new photo entries apart.
        values.put(MediaStore.Images.Media.TITLE, "photo-" + System.currentTimeMillis());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri photo = null;
        try {
            // The camera needs a place to write its photo. Without shared storage the insert fails
            // or returns null, and the chooser then offers the gallery alone.
            photo = AllOnlineApp.mApp.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (RuntimeException e) {
            // no shared storage: the gallery only
        }
        if (photo != null) {
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, photo);
            // Adds the camera to the choices next to the apps that answer the gallery request.
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
            chooser.putExtra(EXTRA_PHOTO_URI, photo);
        }
        return chooser;
    }

    /**
     * The file of the picture chosen through chooserIntent (choosePicture): the gallery's pick
     * from result, else the camera's photo; null if there is none.
     */
    public static String retrievePath(Context context, Intent chooserIntent, Intent result) {
        // The gallery's pick comes first. When the result has no data, the camera target stored in
        // the chooser is used.
        Uri uri = result == null ? null : result.getData();
        if (uri == null && chooserIntent != null) {
            uri = chooserIntent.getParcelableExtra(EXTRA_PHOTO_URI);
        }
        if (uri == null) {
            return null;
        }
        // A file address already points to a path, so it is returned without copying.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Any other address, such as a content address, is copied into a new file named with the
        // time, so the page gets a real path.
        File file = new File(getDirPath(), "picked-" + System.currentTimeMillis() + ".jpg");
        // The folder may not exist yet, for example the internal pictures fallback.
        file.getParentFile().mkdirs();
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            // The resolver can give no stream for the address; then there is no file to return.
            if (in == null) {
                return null;
            }
            byte[] buf = new byte[8192];
            // Copies in chunks of up to 8192 bytes until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }
}
