/*
 * Decodes the app's default picture from its resources. Each call decodes a new bitmap, and
 * nothing is kept between calls.
 */
package com.quavivio.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.quavivio.app.all.R;

/**
 * Pictures the app has of its own.
 */
public class BitmapUtils {

    /** The picture shown (or shared) when the real one is missing. */
    public static Bitmap getDefaultBitmap(Context context) {
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.image_default);
    }
}
