/*
 * Draws a vertical timeline marker: a white circle at the top holding a centred title and
 * subtitle, then a dot, a line and a closing dot at the bottom edge. With no title, the subtitle
 * is drawn alone at a larger size. Sizes, colours and paints are rebuilt from screen density on
 * every `onDraw`. `setText` stores the texts and requests relayout and redraw.
 */
package com.quavivio.app.all.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.quavivio.app.all.R;
import com.quavivio.app.util.DisplayUtil;

/**
 * 时间线
 *
 */
public class TimerShaftView extends View {
	private int viewWidth, viewHeight, centerX, centerY, currentY;
	private Paint titlePaint, subtitlePaint, circlePaint, linePaint;
	private int titleColor, subtitleColor, strokeWidth, dotRadius;
	private float titleSize, subtitleSize, gapSize, iconTextSize, circleRadius, titleWidth, subtitleWidth;
	private String title, subtitle;
	private Context context;
	
	public TimerShaftView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	/**
	 * Reads the colours and sizes set by `initSizes`, so it only runs from there.
	 */
	private void initPaints() {
		titlePaint = new Paint();
		titlePaint.setColor(titleColor);
		titlePaint.setTextSize(titleSize);
		titlePaint.setFakeBoldText(false);
		titlePaint.setAntiAlias(true);
		
		subtitlePaint = new Paint();
		subtitlePaint.setColor(subtitleColor);
		subtitlePaint.setTextSize(subtitleSize);
		subtitlePaint.setFakeBoldText(false);
		subtitlePaint.setAntiAlias(true);
		
		linePaint = new Paint();
		linePaint.setColor(Color.WHITE);
		linePaint.setStrokeWidth(strokeWidth);
		linePaint.setFakeBoldText(true);
		
		circlePaint = new Paint();
		circlePaint.setColor(Color.WHITE);
		circlePaint.setTextSize(subtitleSize);
	}
	
	public void setText(String title, String subtitle) {
		this.title = title;
		this.subtitle = subtitle;
		requestLayout();
		invalidate();
	}
	
	/**
	 * Initialises `DisplayUtil` if density is still unknown. At density 2: gap 10, dot 4, title
	 * 20, subtitle 30, icon text 28, stroke 8.
	 */
	private void initSizes(Context context) {
		if (DisplayUtil.getDensity() <= 0.0f) {
			DisplayUtil.init(this.context);
		}
		
		titleColor = context.getResources().getColor(R.color.color_text_h);
		subtitleColor = context.getResources().getColor(R.color.color_main);
		
		float density = DisplayUtil.getDensity();
		gapSize = 5 * density;
		dotRadius = (int)(2 * density);
		titleSize = (int)(10 * density);
		subtitleSize = (int)(15 * density);
		iconTextSize = (int)(14 * density);
		strokeWidth = (int)(4 * density);
		
		initPaints();		
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		initSizes(getContext());
		
		viewWidth = getWidth();
		viewHeight = getHeight();
		centerY = viewHeight / 2;
		centerX = viewWidth / 2;
		// The circle's diameter fits title, subtitle and two gaps. At density 2 the radius is (20
		// + 30 + 20) / 2 = 35, centred 35px down, so it touches the top.
		circleRadius = (titleSize + subtitleSize + gapSize * 2) / 2;
		
		canvas.drawCircle(centerX, circleRadius, circleRadius, circlePaint);
		
		// Alone, the subtitle uses the icon size, with its baseline half a text height below the
		// circle centre.
		if (TextUtils.isEmpty(title)) {
			subtitlePaint.setTextSize(iconTextSize);
			subtitleWidth = measureTextWidth(subtitlePaint, subtitle);
			canvas.drawText(subtitle, (viewWidth - subtitleWidth) / 2, circleRadius + iconTextSize / 2.0f, subtitlePaint);
		} else {
			// At density 2 the title baseline is 30 and the subtitle baseline 60, inside the 70px
			// circle.
			currentY = (int) (gapSize + titleSize);
			titleWidth = measureTextWidth(titlePaint, title);
			canvas.drawText(title, (viewWidth - titleWidth) / 2.0f, currentY, titlePaint);
			
			currentY += subtitleSize;
			subtitlePaint.setTextSize(subtitleSize);
			subtitleWidth = measureTextWidth(subtitlePaint, subtitle);
			canvas.drawText(subtitle, (viewWidth - subtitleWidth) / 2.0f, currentY, subtitlePaint);
		}
		
		// At density 2 the first dot sits at 70 + 4 + 10 = 84. The line runs from 86 down to 4px
		// above the bottom, where the last dot touches the edge.
		currentY = (int) (2 * circleRadius + dotRadius + gapSize);
		canvas.drawCircle(centerX, currentY, dotRadius, linePaint);
		currentY += dotRadius / 2;
		canvas.drawLine(centerX, currentY, centerX, viewHeight - dotRadius, linePaint);
		canvas.drawCircle(centerX, viewHeight - dotRadius, dotRadius, linePaint);
	}

	/**
	 * Sums the per-character advance widths. Null or empty text gives 0.
	 */
	public static float measureTextWidth(Paint paint, String str) {
		float iRet = 0;
		if (!TextUtils.isEmpty(str)) {
			int len = str.length();
			float[] widths = new float[len];
			paint.getTextWidths(str, widths);
			for (int j = 0; j < len; j++) {
				iRet += widths[j];
			}
		}
		return iRet;
	}
}
