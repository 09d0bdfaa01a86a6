/*
 * Draws the view's bitmap inside a chat-bubble shape taken from the nine-patch resource held in
 * back. onDraw sizes the output to the bitmap's aspect ratio within the view, and
 * getRoundCornerImage masks the bitmap to the bubble. getShardImage then frames the result on a
 * fresh bubble before it is drawn. Drawables that are not BitmapDrawables are drawn normally.
 */
package com.hyphenate.easeui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.quavivio.app.all.R;

public class ChatRoundRectImageView extends ImageView{
	/**
	 * Must name a nine-patch drawable, since its chunk shapes both layers. setBack(0) restores
	 * this default at the next draw.
	 */
	private int back = R.drawable.ease_chatfrom_bg_normal;
	public ChatRoundRectImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setBack(int back){
		this.back = back;
	}

	public ChatRoundRectImageView(Context context) {
        this(context, null);
    }
	
	public ChatRoundRectImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		Drawable drawable = getDrawable();
		if(null == drawable){
			super.onDraw(canvas);
			return;
		}
		
		if(!(drawable instanceof BitmapDrawable)){
			super.onDraw(canvas);
		}else{
			if(back == 0){
				back = R.drawable.ease_chatfrom_bg_normal;
			}
			Bitmap b =  BitmapFactory.decodeResource(getResources(),back);
		    Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
		    float width = this.getWidth();
		    float height = this.getHeight();
		    float bw = bitmap.getWidth();
		    float bh = bitmap.getHeight();
		    // The axis on which the bitmap is relatively larger keeps the view's size, and the
		    // other axis is scaled to keep the aspect ratio, never below a quarter of the kept
		    // side. Example: a 400x400 view and a 1000x100 bitmap give 2.5 > 0.25, so height
		    // becomes 40, is raised to 100, and the result is 400x100.
		    if(bw/width > bh/height){
		    	height = width*bh/bw;
		    	if(height < width/4){
		    		height = width/4;
		    	}
		    }else{
		    	width = height*bw/bh;
		    	if(width < height/4){
		    		width = height/4;
		    	}
		    }
		    Bitmap image = getRoundCornerImage(b, bitmap,(int)width,(int)height);
		    image = getShardImage(b, image, (int)width,(int)height);
		    
		    Rect src = new Rect(0, 0, (int)width, (int)height);
		    Rect dst = new Rect(0, 0, (int)width, (int)height);
		    paint.reset();
		    canvas.drawBitmap(image, src, dst, paint);
		}
	}
	
	public Bitmap getRoundCornerImage(Bitmap bg, Bitmap bitmap, int dx, int dy){
		 Bitmap output = Bitmap.createBitmap(dx, dy, Bitmap.Config.ARGB_8888);
	     Canvas canvas = new Canvas(output);
	     Paint paint = new Paint();
	     Rect rect = new Rect(0, 0, dx, dy);
	     Rect rect1 = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
	     paint.setAntiAlias(true);
	     byte[] cn = bg.getNinePatchChunk();
	     NinePatch np = new NinePatch(bg, cn, null);
	     np.draw(canvas, rect);
	     // SRC_IN keeps bitmap pixels only where the stretched bubble is opaque, so the whole
	     // bitmap, scaled to dx by dy, takes the bubble's outline.
	     paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	     canvas.drawBitmap(bitmap, rect1, rect, paint);
	     return output;
	 }
	
	
	public Bitmap getShardImage(Bitmap bg, Bitmap bitmap, int dx, int dy){
		 Bitmap output = Bitmap.createBitmap(dx, dy, Bitmap.Config.ARGB_8888);
	     Canvas canvas = new Canvas(output);
	     Paint paint = new Paint();
	     Rect rect = new Rect(0, 0, dx, dy);
	     // The masked image is drawn 2 pixels inside each edge over a second copy of the bubble,
	     // leaving a 2-pixel bubble rim visible.
	     Rect rect1 = new Rect(2, 2, dx-2, dy-2);
	     paint.setAntiAlias(true);
	     byte[] cn = bg.getNinePatchChunk();
	     NinePatch np = new NinePatch(bg, cn, null);
	     np.draw(canvas, rect);
	     canvas.drawBitmap(bitmap, rect, rect1, paint);
	     return output;
	 }
	
	
	/**
	 * Shared by onDraw and reset before each use.
	 */
	Paint paint = new Paint();
}
