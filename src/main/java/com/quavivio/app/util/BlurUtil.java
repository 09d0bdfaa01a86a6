/*
 * Shrinks a picture and blurs it by averaging pixels over a window, first along rows and then
 * along columns, for two rounds. Shrinking first keeps the work small, because each pass costs the
 * pixel count times the window width.
 */
package com.quavivio.app.util;

import android.graphics.Bitmap;

/** A blurred copy of a picture (a box blur of the given radius, run twice), for the blurred page heads. */
public class BlurUtil {

    /** The picture scaled by scale and blurred with radius (1 or less: a plain copy). */
    public static Bitmap blur(Bitmap source, float scale, int radius) {
        // The target size is rounded and never below 1: a 1080x600 picture at scale 0.1 becomes
        // 108x60.
        int w = Math.max(1, Math.round(source.getWidth() * scale));
        int h = Math.max(1, Math.round(source.getHeight() * scale));
        // The copy is mutable and ARGB_8888, which setPixels needs, so the source bitmap is never
        // written to.
        Bitmap bitmap = Bitmap.createScaledBitmap(source, w, h, true).copy(Bitmap.Config.ARGB_8888, true);
        if (radius <= 1) {
            return bitmap;
        }
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] tmp = new int[w * h];
        // Each round blurs rows from pixels into tmp, then columns from tmp back into pixels, so
        // the result always ends in pixels. The second round smooths the square-edged look a
        // single box blur leaves.
        for (int pass = 0; pass < 2; pass++) {
            boxBlur(pixels, tmp, w, h, radius, true);
            boxBlur(tmp, pixels, w, h, radius, false);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /** Averages each pixel with its neighbours within radius along rows (horizontal) or columns. */
    private static void boxBlur(int[] in, int[] out, int w, int h, int radius, boolean horizontal) {
        int lines = horizontal ? h : w, length = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                // Near the edges the window is clipped rather than padded: with radius 2, pixel 0
                // averages pixels 0 to 2, so n is 3, not 5.
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    int c = in[horizontal ? line * w + k : k * w + line];
                    // The unsigned shift keeps alpha in 0..255; the other channels are masked to
                    // 0..255 after a signed shift.
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    n++;
                }
                out[horizontal ? line * w + i : i * w + line] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }
}
