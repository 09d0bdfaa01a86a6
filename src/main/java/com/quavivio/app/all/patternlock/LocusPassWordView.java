/*
 * Draws a 3x3 lock grid and turns a touch drag into a pattern string, and also stores and checks
 * one saved pattern in private preferences. Touch events add each newly hit point to selected,
 * which onDraw paints as lines and highlighted dots; on release the digits go to the listener if
 * enough points were hit, otherwise the grid clears. savePassword and verifyPassword use
 * CryptoUtils2 with the same KEY, so what one encrypts the other can decrypt.
 */
package com.quavivio.app.all.patternlock;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.quavivio.app.framework.util.CryptoUtils2;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 grid of points; dragging across them draws a pattern, given to the listener as the
 * digits of the points in order ("0" to "8"). The saved pattern is kept encrypted.
 */
public class LocusPassWordView extends View {
    private static final String KEY = "pattern-lock-key";

    public interface OnCompleteListener {
        void onComplete(String password);
    }

    private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Point indexes 0 to 8 in the order hit, numbered row by row from the top left; the contains
     * check keeps each point in at most once.
     */
    private final List<Integer> selected = new ArrayList<Integer>();
    private OnCompleteListener listener;
    /**
     * A release with fewer points than this clears the pattern instead of reporting it.
     */
    private int minLength = 4;

    public LocusPassWordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(Color.rgb(0x33, 0x99, 0xff));
        linePaint.setStrokeWidth(8);
    }

    public void setOnCompleteListener(OnCompleteListener listener) {
        this.listener = listener;
    }

    public void setPasswordMinLength(int minLength) {
        this.minLength = minLength;
    }

    public void clearPattern() {
        selected.clear();
        invalidate();
    }

    public void savePassword(String password) {
        // commit writes synchronously, so a verifyPassword straight afterwards sees the new value.
        prefs().edit().putString("password", new CryptoUtils2().encrypt(KEY, password)).commit();
    }

    public boolean verifyPassword(String password) {
        String saved = new CryptoUtils2().decrypt(KEY, prefs().getString("password", null));
        // When decrypt gives null nothing matches, not even a null password.
        return saved != null && saved.equals(password);
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences("pattern_lock", Context.MODE_PRIVATE);
    }

    private float cellSize() {
        // The grid is square and sized by the shorter side, so in a 300x600 view each cell is 100
        // pixels.
        return Math.min(getWidth(), getHeight()) / 3f;
    }

    private float centerX(int i) {
        // Columns come from i % 3 and the grid is centred in the leftover space; in that 300x600
        // view point 4 sits at (150, 300).
        return (i % 3 + 0.5f) * cellSize() + (getWidth() - 3 * cellSize()) / 2;
    }

    private float centerY(int i) {
        return (i / 3 + 0.5f) * cellSize() + (getHeight() - 3 * cellSize()) / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Dots are drawn with a radius of a sixth of a cell, smaller than the third-of-a-cell hit
        // radius in pointAt, so a touch just outside a dot still selects it.
        float r = cellSize() / 6;
        for (int i = 1; i < selected.size(); i++) {
            canvas.drawLine(centerX(selected.get(i - 1)), centerY(selected.get(i - 1)), centerX(selected.get(i)),
                    centerY(selected.get(i)), linePaint);
        }
        for (int i = 0; i < 9; i++) {
            pointPaint.setColor(selected.contains(i) ? Color.rgb(0x33, 0x99, 0xff) : Color.GRAY);
            canvas.drawCircle(centerX(i), centerY(i), r, pointPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // No break: a new touch clears the old pattern and falls into the move case, so
                // the point under the finger is taken at once.
                selected.clear();
            case MotionEvent.ACTION_MOVE:
                int hit = pointAt(event.getX(), event.getY());
                if (hit >= 0 && !selected.contains(hit)) {
                    selected.add(hit);
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (selected.size() >= minLength && listener != null) {
                    StringBuilder sb = new StringBuilder();
                    for (int i : selected) {
                        sb.append(i);
                    }
                    listener.onComplete(sb.toString());
                } else {
                    clearPattern();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private int pointAt(float x, float y) {
        // Points are a cell apart and each hit circle spans two thirds of a cell, so the circles
        // never overlap and at most one point can match.
        float r = cellSize() / 3;
        for (int i = 0; i < 9; i++) {
            float dx = x - centerX(i);
            float dy = y - centerY(i);
            if (dx * dx + dy * dy <= r * r) {
                return i;
            }
        }
        return -1;
    }
}
