/*
 * Builds the header of a community section: a logo block with name and counts, over a background
 * image that is blurred and slightly darkened. The background is the cached section image if one
 * is on disk, otherwise a default drawable. `setSection` must come before `refreshData` or any
 * click, since both read the section. A vertical drag stretches the view's height and lowers the
 * blur level as the extra height grows. Releasing restores full blur and the default dimming.
 * `originalHeight`, recorded on the first layout with a non-zero measure, is the floor for
 * stretching.
 */
package com.quavivio.app.all.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.quavivio.app.all.R;
import com.quavivio.app.all.activity.CommunityEssenceActivity;
import com.quavivio.app.newbusiness.model.response.CommunitySection;
import com.quavivio.app.util.BlurUtil;
import com.quavivio.app.util.ImageCacheUtil;
import com.quavivio.app.util.StringUtils;

/**
 * 版块顶部的view，包含版块头像、背景、名称、主贴数量等
 */
public class SectionInfoView extends RelativeLayout implements View.OnClickListener {
	private Context context;
	private ViewGroup rootView;
	public ImageView backgroundView;
	SectionLogoView logoView;
	View essenceView;
	
	private CommunitySection section;
	private Bitmap backgroundBitmap;
	private float downX;
	private float downY;
	private float deltaX;
	private float deltaY;
	/**
	 * Measured height from the first layout pass that reports more than zero; the drag never
	 * applies a height below it.
	 */
	private int originalHeight;
	private int blurLevel;
	/**
	 * Blur level of the image currently shown, used to skip re-blurring when the level has not
	 * changed.
	 */
	private int lastBlurLevel = 0;
	// 当前已经模糊处理过的图片
	private Bitmap blurredBitmap = null;
	// 下拉高度每增加这么多，模糊级别降低1
	final int blurSteps = 20;
	/**
	 * Added to the red, green and blue channels; each pixel of stretch raises it by one until it
	 * reaches 0, where no dimming is applied.
	 */
	private int brightnessOffset = -10;
	
	public SectionInfoView(Context context) {
		super(context);
		initViews(context);
	}
	
	public SectionInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public SectionInfoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}
	
	public void setSection(CommunitySection section) {
		this.section = section;
		refreshData();
	}
	
	/**
	 * Needs a non-null section. A null cached path passes null, so `applyBlur` falls back to the
	 * default drawable. The logo's click listener is cleared, leaving only the essence entry
	 * clickable.
	 */
	public void refreshData() {
		logoView.setData(section);
		logoView.setOnClickListener(null);
		
		String path = ImageCacheUtil.getCachedImagePath(section.getImg());
		if (path != null) {
			setBackgroundBmp(BitmapFactory.decodeFile(path));
		} else { // 本地没有就用默认背景
			setBackgroundBmp(null);
		}
		applyBlur(0);

	}
	
	private void initViews(Context context) {
		this.context = context;
		rootView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.community_section_top, this);
		backgroundView = (ImageView) rootView.findViewById(R.id.background);
		logoView = (SectionLogoView) rootView.findViewById(R.id.sectionLogoView);
		logoView.setTopicCountIcon(R.drawable.icon_topic_large);
		logoView.findViewById(R.id.custom_section_logo_root).setBackgroundColor(0);
		logoView.setTextColor(Color.WHITE, Color.WHITE);
		logoView.setCountText(context.getString(R.string.community_section_topic_num));
		
		essenceView = logoView.findViewById(R.id.section_essense);
		essenceView.setOnClickListener(this);
		
		// Keeps sampling the measured height while it is still 0. The first layout after a
		// positive height was stored removes the listener.
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (originalHeight > 0) {
					getViewTreeObserver().removeGlobalOnLayoutListener(this);
				} else {
					originalHeight = getMeasuredHeight();
				}
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.section_essense:
			intent = new Intent(context, CommunityEssenceActivity.class);
			intent.putExtra("sectionData", section);
			StringUtils.startActivity(context, intent);
			break;
		}
	}
	
	/**
	 * A `Throwable` from decoding or blurring is caught and a collection is requested. The image
	 * view then keeps its previous bitmap, although `backgroundBitmap` already holds the new one.
	 */
	private void setBackgroundBmp(Bitmap bmp) {
		try {
			backgroundBitmap = bmp;
			applyBlur(0);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Throwable t) {
			t.printStackTrace();
			System.gc();
		}
	}
	
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	switch(event.getAction()) {
    	case MotionEvent.ACTION_DOWN:
             downX = event.getX();
             downY = event.getY();
			break;
    	case MotionEvent.ACTION_MOVE:
    		// `downY` is 0 when no down event reached this view, because ACTION_UP resets it. The
    		// first move then only seeds the coordinates.
    		if (downY <= 0) {
    			downY = event.getY();
                downX = event.getX();
                // 第一个down落在子view上，一直没机会执行onTouchEvent，一直到move落在本view上才开始执行
                return true;
    		} else {
    			// The start point moves with every event, so these are per-event steps, not
    			// distances from the original touch.
    			deltaX = event.getX() - downX;
                deltaY = event.getY() - downY;
                
                downX = event.getX();
                downY = event.getY();

            	// 如果横向偏移量比较大，不处理，或不在此代码里做处理
                if (Math.abs(deltaY) > Math.abs(deltaX)) {
	            	// The parent must supply `LinearLayout.LayoutParams`, or this cast throws.
	            	LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getLayoutParams();
	            	// Height grows by half the finger step. For example, a 40px downward step adds
	            	// 20px.
	            	params.height = (int) (params.height + deltaY / 2);
	            	// A step that would take the height below `originalHeight` is not applied and
	            	// returns false.
	            	if (params.height >= originalHeight) {
	            		setLayoutParams(params);
	            		applyBlur(params.height - originalHeight);
	            		return true;
	            	}
	            	return false;
	            }
    		}
    		break;
    	case MotionEvent.ACTION_UP:
    		// Ends the gesture: the next move must reseed the start point, and `applyBlur(0)`
    		// brings back level 20 and the default dimming.
    		lastBlurLevel =-1;
             deltaX = event.getX() - downX;
             deltaY = event.getY() - downY;
             downY = 0;
             applyBlur(0);
             
            // The deltas here measure from the last move event. A release more than 5px further
            // down and mostly vertical is consumed.
            if (deltaY > 5 && Math.abs(deltaY) > Math.abs(deltaX)) {
                return true;
            }
            break;
    	}
        
        return super.onTouchEvent(event);
    }
    
    /**
     * 回收模糊的图片和背景图片所占用的bitmap
     */
    public void recycleBitmaps() {
        try {
            if (blurredBitmap != null && !blurredBitmap.isRecycled()) {
                blurredBitmap.recycle();
            }
            blurredBitmap = null;
            
            if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
            	backgroundBitmap.recycle();
            }
            backgroundBitmap = null;
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Negative heights are ignored. Level is 20 minus one per 20px of stretch, floored at 1. For
     * example, 0px gives 20, 100px gives 15, and 380px or more gives 1, the unblurred original.
     */
    private void applyBlur(int deltaHeight){
    	if(deltaHeight >= 0){
    		if (backgroundBitmap == null) {
    			backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.community_section_icon);
    		}
	    	blurLevel = 20 - deltaHeight / blurSteps;
	    	if (blurLevel < 1) {
				blurLevel = 1;
			}
	  
	    	
	    	if (blurLevel > 1) {// 如果模糊级别为1，实际是不模糊
	    		// Level 20 is always re-blurred, so a freshly set background at rest gets blurred
	    		// even if the previous level was also 20.
	    		if (lastBlurLevel != blurLevel || blurLevel == 20) { // 如果需要模糊的级别变了才需要处理
			    	blurredBitmap = BlurUtil.blur(backgroundBitmap, 1f, blurLevel);
	    		}
	    	} else {
	    		blurredBitmap = backgroundBitmap;
	    	}
			
			lastBlurLevel = blurLevel;
	    	
	    	backgroundView.setImageBitmap(blurredBitmap);
			applyColorOffset(backgroundView, deltaHeight);
	    }
    }
	
	/**
	 * The offset is -10 plus the stretch, capped at 0. At rest each colour channel drops by 10 out
	 * of 255, and from 10px of stretch on, colours are unchanged. Alpha is never shifted.
	 */
	private void applyColorOffset(ImageView backView,int deltaHeight){
		int offset = brightnessOffset + deltaHeight;
		if(offset > 0){
			offset = 0;
		}
		
		
		ColorMatrix colorMatrix = new ColorMatrix();
		colorMatrix.set(new float[] { 
	    		1, 0, 0, 0, offset, 
	      		0, 1, 0, 0, offset, 
	      		0, 0, 1, 0, offset, 
	     		0, 0, 0, 1, 0 });
	    
	    ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
	    backView.setColorFilter(filter);
	}
	
}
