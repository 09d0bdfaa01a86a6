/*
 * Draws a tab-style cell: a resource icon, scaled to 1.5 times its size, sits centred near the
 * top, with a grey bold label centred below it. The cell width is a quarter of the app's screen
 * width, while the height, text size and padding follow the display density. initParams sets these
 * sizes before the icon is decoded. setShade builds gradient shaders from the selected and
 * unselected colours and reads the bitmap, so it can only run after construction.
 */
package com.menu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.quavivio.app.all.AllOnlineApp;

public class RadioStateDrawable extends Drawable{

	public static final int SHADE_WHITE=0;
	public static final int SELECTED_COLOR=11;
    private int padding;

	public static final int UN_SELECTED_COLOR=2;

	private Bitmap bitmap;
	private int containerWidth;
	private int containerHeight;

	private float textSize;

	private int unSelectedColor;

	private int selectedColor;

	private String label;

	private boolean highlight;
	private Shader textShader;
	private Shader shader;

	private float ICON_SCALE=1.5f;

	private Matrix matrix ;
	
	Context context;
	
	public RadioStateDrawable(Context context,int resId,String label,boolean highlight,int shade){
		this.highlight=highlight;
		this.context=context;
		this.label=label;
		initParams();

		bitmap= BitmapFactory.decodeResource(context.getResources(),resId);
		matrix = new Matrix();
		matrix.reset();//重置矩阵
		matrix.postScale(ICON_SCALE, ICON_SCALE);//缩放

		// createBitmap with the matrix returns a new, filtered copy 1.5 times larger; for example,
		// a 48 px icon becomes 72 px.
		bitmap = Bitmap.createBitmap(bitmap, 0, 0,
				bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
	
	public void initParams(){
		// Sizes scale with the screen density; if it is 2, height is 108, text size 28 and padding 8.
		containerWidth=(int)(AllOnlineApp.screenWidth/4.0f);
		float textsize=android.content.res.Resources.getSystem().getDisplayMetrics().density;
		containerHeight=(int)(textsize*54);
		textSize=14*textsize;

        padding = (int) (textsize * 4);
	}

	public void setShade(int shade) {
		int[] grad = new int[2];
		
		// selectedColor and unSelectedColor start at 0, and only SHADE_WHITE assigns them, setting
		// both to opaque white; any other shade value leaves the gradient at {0, 0}.
		switch(shade){
		case SELECTED_COLOR:
			grad[0]=selectedColor;
			grad[1]=selectedColor;
			break;
		case UN_SELECTED_COLOR:
			grad[0]=unSelectedColor;
			grad[1]=unSelectedColor;
			break;
		case SHADE_WHITE:
			grad[0]=0xFFFFFFFF;
			grad[1]=0xFFFFFFFF;
			
			selectedColor=0xFFFFFFFF;
			unSelectedColor=0xFFFFFFFF;
			break;
		}
		
		shader = new LinearGradient(0, 0, 0, bitmap.getHeight(), grad, null,
				Shader.TileMode.MIRROR);
		
		// The highlight flag picks which colour the label shader uses.
		if(highlight){
			textShader = new LinearGradient(0, 0, 0, 10, new int[]{selectedColor,selectedColor}, null, Shader.TileMode.MIRROR);
		}else{
			textShader = new LinearGradient(0, 0, 0, 10, new int[]{unSelectedColor,unSelectedColor}, null, Shader.TileMode.MIRROR);
		}
	}

	private float refitText(String text, float textSize,
            float maxWidth,Paint paint) {
        paint.setTextSize(textSize);
        // Shrinks the size in 0.3 steps until the text fits maxWidth, returning 1 once it drops to
        // 1 or below; for example, 14 tries 13.7, then 13.4, and so on.
        while (textSize > 0.7 && paint.measureText(text) > maxWidth) {
        	textSize-=0.3;
        	if(textSize<=1){
        		return 1;
        	}
            paint.setTextSize(textSize);
        }
        return textSize;
    }

	@Override
	public void draw(Canvas canvas) {
		int width = bitmap.getWidth();

        canvas.drawColor(Color.TRANSPARENT);

        Paint textPaint = new Paint();
        textPaint.setColor(Color.GRAY);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setFakeBoldText(true);
        textPaint.setTextAlign(Paint.Align.LEFT);

        int w=0;
        textPaint.setAntiAlias(true);
        float[] widths = new float[label.length()];
        textPaint.getTextWidths(label, widths);
        for (float a : widths) {
			// The compound add narrows the running total back to int on each step, which drops
			// fractional widths.
			w+=a;
		}
        // With a screen width of 1080 the cell is 270 wide, so a 60 px label starts at x 105.
        int startXf = (containerWidth-w)/2;
        // The baseline sits one and a half paddings above the bottom of the cell.
        canvas.drawText(label,startXf,containerHeight-padding*1.5f,textPaint);

        float left, top;
        // A 72 px icon in a 270 px cell gets a left edge of 99.
        left = (containerWidth - width) / 2.0f;
        top = padding;
        
        canvas.drawBitmap(bitmap, left, top, textPaint);
	}

	@Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

	@Override
	public void setAlpha(int i) {

	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
    }
}
