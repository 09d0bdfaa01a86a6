/*
 * Draws a battery icon whose fill follows a charge fraction set from outside. setPercent stores
 * the clamped value and invalidates the view. onDraw then repaints the outline, cap and fill from
 * the view's current size.
 */
package com.quavivio.app.all.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A battery drawn as an outline with a cap, filled to the device's charge (green, red at 20% or
 * less).
 */
public class BatteryState extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float percent;

    public BatteryState(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The charge, 0 to 1. */
    public void setPercent(float percent) {
        // Values outside 0..1 are clamped, so 1.5 draws a full battery and -0.2 an empty one.
        this.percent = Math.max(0, Math.min(1, percent));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Sizes follow the view. For 100x40, cap is 10 wide and line is 4, so the fill spans x 6
        // to 84 when full and 6 to 45 at half.
        float w = getWidth(), h = getHeight(), cap = w / 10, line = Math.max(1, h / 10);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(line);
        paint.setColor(Color.GRAY);
        // The outline is inset by half the stroke so the whole stroke stays inside the view.
        canvas.drawRect(line / 2, line / 2, w - cap - line / 2, h - line / 2, paint);
        paint.setStyle(Paint.Style.FILL);
        // The cap is drawn while the paint is still gray, now in fill style.
        canvas.drawRect(w - cap, h / 3, w, h * 2 / 3, paint);
        paint.setColor(percent <= 0.2f ? Color.RED : Color.rgb(0x5a, 0xc8, 0x7e));
        canvas.drawRect(line * 1.5f, line * 1.5f, line * 1.5f + (w - cap - line * 3) * percent, h - line * 1.5f, paint);
    }
}
