/*
 * Draws an array of letters in equal-height cells down the view and turns a touch's height into
 * one of them, highlighting it in blue and reporting it to the listener each time the touched
 * letter changes. Lifting or cancelling the touch clears the highlight.
 */
package com.quavivio.app.all.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/** The letters of a list's sections down the side; touching one tells the listener which. */
public class SideBar extends View {
    public interface TouchingLetterListener {
        void onTouchingLetterChanged(String letter);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String[] letters = new String[0];
    private TouchingLetterListener listener;
    private int touched = -1;

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnTouchingLetterChangedListener(TouchingLetterListener listener) {
        this.listener = listener;
    }

    /** The letters to show, and their size in pixels. */
    public void setSideBarText(String[] letters, int textSize) {
        this.letters = letters == null ? new String[0] : letters;
        paint.setTextSize(textSize);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (letters.length == 0) {
            return;
        }
        // Each letter gets an equal slice of the height: 26 letters in 520 pixels give cells of
        // 20, centred at 10, 30 and so on.
        float cell = getHeight() / (float) letters.length;
        for (int i = 0; i < letters.length; i++) {
            paint.setColor(i == touched ? Color.BLUE : Color.DKGRAY);
            // Adding a third of the text size moves the baseline down so the glyph sits roughly
            // centred in its cell.
            canvas.drawText(letters[i], getWidth() / 2f, cell * i + cell / 2 + paint.getTextSize() / 3, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (letters.length == 0 || getHeight() == 0) {
            return false;
        }
        // With y 250, height 520 and 26 letters, 250 / 520 * 26 = 12.5, so letter 12; the clamp
        // keeps drags above or below the view on the first or last letter.
        int index = (int) (event.getY() / getHeight() * letters.length);
        index = Math.max(0, Math.min(letters.length - 1, index));
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            touched = -1;
        } else if (index != touched) {
            touched = index;
            if (listener != null) {
                listener.onTouchingLetterChanged(letters[index]);
            }
        }
        invalidate();
        // Consuming the event, ACTION_DOWN included, keeps the move and up events coming to this
        // view.
        return true;
    }
}
