/*
 * Runs a one-second countdown rendered into a TextView. create fixes the style, label, box
 * drawable and target view, and the setters adjust how the numbers look. start draws the first
 * frame, starts a CountDownTimer and cancels it when the view detaches. Each frame is a spannable
 * string whose digit runs are drawn by BoxSpan on top of the box drawable. The last text written
 * is kept in shown, and every callback compares it with the view's current text, so the timer
 * stops as soon as anything else replaces that text.
 */
package com.quavivio.app.all.ui.countdown;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ReplacementSpan;
import android.view.View;
import android.widget.TextView;

import com.quavivio.app.all.R;
import com.quavivio.app.all.bean.CommunityActDetail;

/**
 * Counts down on a text view to the moment an event's sign-up opens: a label, then days (style 0
 * only), hours, minutes and seconds, each number on a small box. When it reaches zero the event
 * is open (status 3) and the view says so. It stops when the view leaves the window or gets
 * another text.
 */
public class CountdownBuilder {
    /**
     * With this style the seconds are split into days plus hours mod 24; any other style shows
     * total hours and no days.
     */
    public static final int STYLE_DAYS = 0;

    private final int style;
    private final Context context;
    private final TextView view;
    private final long millis;
    private final String label;
    private final Drawable box;
    private final CommunityActDetail detail;
    private int timeColor;
    private float timeSize;
    private CountDownTimer timer;
    /**
     * Plain text of the last frame written, compared by stillMine; it is null until show first
     * runs.
     */
    private String shown;

    private CountdownBuilder(int style, Context context, TextView view, long millis, String label, int boxRes,
                             CommunityActDetail detail) {
        this.style = style;
        this.context = context;
        this.view = view;
        this.millis = millis;
        // A null or empty label falls back to the register_countdown string.
        this.label = label == null || label.isEmpty() ? context.getString(R.string.register_countdown) : label;
        this.box = context.getResources().getDrawable(boxRes);
        this.detail = detail;
        // The numbers start with the view's own colour and size; BoxSpan reads timeColor and
        // timeSize every time it measures or draws.
        this.timeColor = view.getCurrentTextColor();
        this.timeSize = view.getTextSize();
    }

    /** millis: time left; label: the words before the numbers ("": the default ones). */
    public static CountdownBuilder create(int style, Context context, TextView view, Long millis, String label,
                                          int boxRes, CommunityActDetail detail) {
        // A null millis counts as zero: the first frame shows all zeros and the timer finishes at
        // once.
        return new CountdownBuilder(style, context, view, millis == null ? 0 : millis, label, boxRes, detail);
    }

    /** The view's padding. */
    public CountdownBuilder setPadding(int left, int top, int right, int bottom) {
        view.setPadding(left, top, right, bottom);
        return this;
    }

    /** The colour of the words. */
    public CountdownBuilder setTextColor(int color) {
        // This colours the whole view, meaning the label and the unit words; the digits take
        // timeColor from BoxSpan instead.
        view.setTextColor(color);
        return this;
    }

    /** The size of the numbers, in pixels. */
    public CountdownBuilder setTextSize(int px) {
        // Also scales the box padding, because BoxSpan adds timeSize / 2 to each number's width.
        timeSize = px;
        return this;
    }

    /** The colour of the numbers. */
    public CountdownBuilder setTimeTextColor(int color) {
        timeColor = color;
        return this;
    }

    public CountdownBuilder start() {
        // Writes the first frame, and so sets shown, before the timer exists, so the first
        // stillMine check has a frame to compare against.
        show(millis);
        // A negative millis is clamped to zero; ticks come every 1000 ms.
        timer = new CountDownTimer(Math.max(0, millis), 1000) {
            @Override
            public void onTick(long left) {
                if (stillMine()) {
                    show(left);
                }
            }

            @Override
            public void onFinish() {
                if (stillMine()) {
                    // The status is written into the shared detail object, so other code holding
                    // it sees the event as open.
                    detail.setStatus(3);
                    view.setText(R.string.register_now);
                }
            }
        };
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // The timer is created before this listener is added, so the reference here is
                // never null.
                timer.cancel();
            }
        });
        timer.start();
        return this;
    }

    /** False (and stopped) once someone else wrote on the view. */
    private boolean stillMine() {
        // Only the characters are compared, not the spans, so any text set by other code ends the
        // countdown.
        if (shown != null && shown.equals(view.getText().toString())) {
            return true;
        }
        timer.cancel();
        return false;
    }

    private void show(long left) {
        // Rounds up to whole seconds: 1500 ms shows as 2 s and 1000 ms as 1 s. With STYLE_DAYS,
        // 90061 s reads 1 day, 1 h, 1 min, 1 s.
        long s = Math.max(0, (left + 999) / 1000);
        SpannableStringBuilder text = new SpannableStringBuilder(label);
        if (style == STYLE_DAYS) {
            number(text, s / 86400, R.string.countdown_day);
            number(text, s / 3600 % 24, R.string.countdown_hour);
        } else {
            // Hours are not wrapped here, so 90061 s shows 25 h.
            number(text, s / 3600, R.string.countdown_hour);
        }
        number(text, s / 60 % 60, R.string.countdown_minute);
        number(text, s % 60, R.string.countdown_second);
        view.setText(text);
        shown = text.toString();
    }

    private void number(SpannableStringBuilder text, long value, int unit) {
        int start = text.length();
        // Pads single digits, so 5 becomes "05"; values of 100 or more keep all their digits.
        text.append(value < 10 ? "0" + value : String.valueOf(value));
        // The span covers only the digits; the unit appended next falls outside it and is drawn as
        // normal text.
        text.setSpan(new BoxSpan(), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.append(context.getString(unit));
    }

    /** Draws a number on the box, in the numbers' size and colour. */
    private class BoxSpan extends ReplacementSpan {
        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            Paint p = numberPaint(paint);
            if (fm != null) {
                // Widens the line's metrics so a number font larger than the text is not clipped.
                Paint.FontMetricsInt own = p.getFontMetricsInt();
                fm.ascent = Math.min(fm.ascent, own.ascent);
                fm.top = Math.min(fm.top, own.top);
                fm.descent = Math.max(fm.descent, own.descent);
                fm.bottom = Math.max(fm.bottom, own.bottom);
            }
            // Adds timeSize / 2 to the digit width; draw shifts the text by timeSize / 4, leaving
            // equal margins. With timeSize 40 that is 20 px extra, 10 px on each side.
            return Math.round(p.measureText(text, start, end) + timeSize / 2);
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom,
                         Paint paint) {
            Paint p = numberPaint(paint);
            float width = p.measureText(text, start, end) + timeSize / 2;
            Paint.FontMetricsInt fm = p.getFontMetricsInt();
            // The box runs from the number font's ascent to its descent around the baseline y.
            box.setBounds(Math.round(x), y + fm.ascent, Math.round(x + width), y + fm.descent);
            box.draw(canvas);
            canvas.drawText(text, start, end, x + timeSize / 4, y, p);
        }

        private Paint numberPaint(Paint paint) {
            // Works on a copy, so the size and colour changes do not leak into the paint used for
            // the rest of the line.
            Paint p = new Paint(paint);
            p.setTextSize(timeSize);
            p.setColor(timeColor);
            return p;
        }
    }
}
