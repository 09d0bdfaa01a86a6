/*
 * Builds one intent for the system crop action, with a 1:1 aspect and a JPEG output URI, and
 * starts it for a result. The crop itself is done by whichever app answers that action.
 */
package com.quavivio.app.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/** Asks the system's picture cropper for a square crop of a picture. */
public class ImageCropUtil {

    /** Opens the cropper on src; the square it cuts is written to out and the result comes back with request code req. */
    public static void startCrop(Activity activity, Uri src, int req, Uri out) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(src, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("scale", true);
        // With return-data false, the cropped picture is written to out rather than sent back
        // inside the result intent.
        intent.putExtra("return-data", false);
        intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, out);
        intent.putExtra("outputFormat", "JPEG");
        // Lets the cropper read src and write out through their URIs. If no app handles the
        // action, startActivityForResult throws ActivityNotFoundException.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, req);
    }
}
