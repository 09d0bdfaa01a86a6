/*
 * Renders a view that has not been attached to a window into a bitmap, at the size the view asks
 * for.
 */
package com.quavivio.app.all.markColection.baidu;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/** Pictures of views, for map markers. */
public class BitmapUtil {
    /** Measures and lays the view out at its own size and draws it. */
    public static Bitmap getBitmapFromView(View view) {
        // UNSPECIFIED lets the view pick its own size with no limit imposed.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // Each side is at least one pixel because Bitmap.createBitmap rejects a zero width or
        // height, which an empty view would measure.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getMeasuredWidth()), Math.max(1, view.getMeasuredHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
