/*
 * Shows a profile header with avatar, name, label and a background picture that gets sharper and
 * loses its slight darkening as the user drags the header down. setData binds the user, loads the
 * avatar, and starts loading the first background picture with Glide. The loaded picture goes
 * through setBackgroundBmp into applyBlur, which draws into backgroundImage. onTouchEvent grows
 * the height by half the vertical drag, turns the extra height into a blur offset, and on release
 * snaps back to the height captured at the first layout. The view adds itself to ActivityService
 * when built and shows toasts for its follow result; unregisterService removes it again.
 */
package com.quavivio.app.all.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.quavivio.app.all.R;
import com.quavivio.app.all.service.ActivityService;
import com.quavivio.app.framework.app.Result;
import com.quavivio.app.newbusiness.model.response.CommunityUser;
import com.quavivio.app.newbusiness.model.response.Picture;
import com.quavivio.app.util.BitmapUtil;
import com.quavivio.app.util.BlurUtil;
import com.quavivio.app.util.StringUtils;

public class UserHeadView extends RelativeLayout implements View.OnClickListener,
		ActivityService.RequestCallback {

	/**
	 * Reports the outcome of setBackground. onSuccess runs on the main thread after the bitmap
	 * step, even if both conversion attempts failed; onFailure runs when Glide cannot load the
	 * picture.
	 */
	public interface BackgroundCallback {
		void onSuccess();

		void onFailure();
	}

	public static final int TYPE_FIRST = 0;
	public static final int TYPE_SECOND = 1;
	public static final int TYPE_THIRD = 2;

	private Context context;
	private ViewGroup container;
	private ImageView backIcon;
	private ImageView moreIcon;
	private ImageView iconView;
	private TextView nameView;
	private TextView labelView;
	private CommunityUser user;

	/**
	 * Target of every blur and color filter; setBackgroundImage can swap it for another view.
	 */
	public ImageView backgroundImage;
	/**
	 * Unblurred source that each blur is computed from.
	 */
	private Bitmap backgroundBitmap;
	private float lastX;
	private float lastY;
	private float deltaX;
	private float deltaY;
	private int headerHeight;
	/**
	 * Blur level last drawn, used to skip re-blurring while a drag stays at the same level.
	 * ACTION_UP sets it to -1 to force a redraw.
	 */
	private int lastBlurLevel = 0;
	private int blurLevel;
	private Bitmap blurredBitmap = null;
	/**
	 * Blur level at rest; every 20 px of stretch lowers it by one.
	 */
	final int maxBlurLevel = 20;
	/**
	 * Color translation at rest: it subtracts 10 from each RGB channel on the 0-255 scale, and it
	 * is cancelled once the stretch offset reaches 10 px.
	 */
	private int baseOffset = -10;
	private int rightFlag = 0;

	public ActivityService service;
	/**
	 * callback acts on an API result only when the incoming request code equals this value.
	 */
	private int requestCode = -1;

	public UserHeadView(Context context) {
		super(context);
		initViews(context);
	}

	public UserHeadView(Context context, AttributeSet attr) {
		super(context, attr);
		initViews(context);
	}

	public UserHeadView(Context context, AttributeSet attr, int style) {
		super(context, attr, style);
		initViews(context);
	}

	private void initViews(Context context) {
		this.context = context;
		// Registering first means the view receives service callbacks from construction on, until
		// unregisterService is called.
		registerService(context);
		container = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.head_user, this);

		backgroundImage = (ImageView) findViewById(R.id.background);
		backIcon = (ImageView) findViewById(R.id.head_user_back);
		moreIcon = (ImageView) findViewById(R.id.head_user_more);
		iconView = (ImageView) findViewById(R.id.head_user_icon);
		nameView = (TextView) findViewById(R.id.head_user_name);
		labelView = (TextView) findViewById(R.id.head_user_label);

		Bitmap defaultBmp = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.personal_top_default_bg);
		// backgroundImage was looked up above, and it must exist before this call because
		// applyBlur draws into it.
		setBackgroundBmp(defaultBmp);

		// The first layout pass with a non-zero height stores it, for example 600 px, and the next
		// pass removes the listener. A measured height of 0 keeps it listening.
		getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						if (headerHeight > 0) {
							getViewTreeObserver().removeGlobalOnLayoutListener(this);
							return;
						}
						headerHeight = getMeasuredHeight();
					}
				});
	}

	public void setRightFlag(int flag) {
		rightFlag = flag;
	}

	public void setIconAction(View.OnClickListener listener) {
		iconView.setOnClickListener(listener);
	}

	public void setBackAction(View.OnClickListener listener) {
		backIcon.setOnClickListener(listener);
	}

	/**
	 * Only the first drawable is used; passing none keeps the current image and only sets the
	 * listener.
	 */
	public void setBackImage(View.OnClickListener listener, int... drawable) {
		if (drawable != null && drawable.length > 0) {
			backIcon.setImageResource(drawable[0]);
		}
		backIcon.setOnClickListener(listener);
	}

	public void setBackImage(int drawable, View.OnClickListener listener) {
		backIcon.setImageResource(drawable);
		backIcon.setOnClickListener(listener);
	}

	public void setMoreVisibility(int visibility) {
		moreIcon.setVisibility(View.GONE);
	}

	public void setMoreListener(View.OnClickListener listener) {
		moreIcon.setOnClickListener(listener);
	}

	public void setData(CommunityUser user) {
		// A null user clears the texts but keeps the previously bound user and its avatar.
		// Otherwise the label falls back to the default string, the avatar is loaded as a square
		// of the community_personal_head_icon dimension, and the background load starts.
		if (user == null) {
			nameView.setText("");
			labelView.setText("");
			moreIcon.setVisibility(View.GONE);
		} else {
			this.user = user;
			nameView.setText(this.user.getName());
			labelView.setText(StringUtils.isEmpty(this.user.getLabel()) ? getResources().getString(
					R.string.community_default_label) : this.user.getLabel());
			int iconWidth = getResources().getDimensionPixelSize(
					R.dimen.community_personal_head_icon);
			com.bumptech.glide.Glide.with(context).load(this.user.getImg()).override(iconWidth, iconWidth)
					.placeholder(R.drawable.head_user_icon).error(R.drawable.head_user_icon).into(iconView);
			clearBackground();
		}
	}

	private void clearBackground() {
		// Starts the background load with a callback that ignores both outcomes.
		setBackground(new BackgroundCallback() {
			@Override
			public void onSuccess() {
			}

			@Override
			public void onFailure() {
			}
		});
	}

	public void setBackground(final BackgroundCallback callback) {
		// Returns without calling the callback when there is no user or no picture; only the first
		// picture is used. submit() loads without binding to a view, so the listener applies the
		// result, and returning false leaves Glide's normal handling in place.
		if (user == null || user.getBackground() == null || user.getBackground().size() == 0) return;
		Picture item = user.getBackground().get(0);
		com.bumptech.glide.Glide.with(context).load(item.getPicture()).listener(new RequestListener() {
			@Override
			public boolean onResourceReady(Object resource, Object model, Target target,
					DataSource dataSource, boolean isFirstResource) {
				return handleResource((Drawable) resource, model, target, dataSource,
						isFirstResource);
			}

			@Override
			public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target,
					boolean isFirstResource) {
				if (callback != null) callback.onFailure();
				return false;
			}

			public boolean handleResource(final Drawable resource, Object model,
					Target<Drawable> target, com.bumptech.glide.load.DataSource
					dataSource, boolean isFirstResource) {
				// submit() answers on the loader's thread: the views change on the main thread.
				post(new Runnable() {
					@Override
					public void run() {
						// If converting or applying fails, for example from running out of memory,
						// it asks for garbage collection and tries once more. After a second
						// failure the previous background stays.
						try {
							setBackgroundBmp(BitmapUtil.drawableToBitmap(resource));
						} catch (Throwable e) {
							System.gc();
							try {
								setBackgroundBmp(BitmapUtil
										.drawableToBitmap(resource));
							} catch (Throwable t) {
								System.gc();
							}
						}
						if (callback != null) callback.onSuccess();
					}
				});
				return false;
			}

		}).submit();
	}

	/**
	 * Draws the resting state: offset 0 gives blur level 20 and the -10 color shift. A null bitmap
	 * is replaced with the default picture inside applyBlur.
	 */
	private void setBackgroundBmp(Bitmap bitmap) {
		try {
			backgroundBitmap = bitmap;
			applyBlur(0);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Throwable t) {
			t.printStackTrace();
			System.gc();
		}
	}

	@Override
	public void onClick(View v) {
		v.getId();
	}

	private void registerService(Context context) {
		// Uses the application context to fetch the shared service instance.
		service = ActivityService.getInstance(context.getApplicationContext());
		service.addCallback(this);
	}

	public void unregisterService() {
		if (service != null) {
			service.removeCallback(this);
		}
	}

	@Override
	public void callback(int requestCode, Result result) {
		// A status code of -10 shows the network-error toast for any request. Only api code 2539
		// with a matching request code is handled, where success sets the user's listen value and
		// rightFlag to 1. Any exception, such as from an unbound user, is dropped.
		try {
			if (result.statusCode == -10) {
				StringUtils.showToast(context.getString(R.string.network_error));
			}
			if (this.requestCode == requestCode) {
				switch (result.apiCode) {
					case 2539:
						if (result != null && result.success) {
							user.setListen(1);
							StringUtils
									.showToast(context.getString(R.string.attention_success));
							setRightFlag(1);
						} else {
							StringUtils.showToast(context
									.getString(R.string.attention_failed));
						}
						break;
				}
			}
		} catch (Exception e) {
		}
	}

	public void setBackgroundImage(ImageView backgroundImage) {
		this.backgroundImage = backgroundImage;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The layout params are cast to LinearLayout.LayoutParams, so the parent must be a
		// LinearLayout.
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastX = ev.getX();
				lastY = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				// A lastY of 0, set on release, means there is no start point yet: the first move
				// only records one and consumes the event.
				if (lastY <= 0) {
					lastY = ev.getY();
					lastX = ev.getX();
					return true;
				}
				deltaX = ev.getX() - lastX;
				deltaY = ev.getY() - lastY;
				lastX = ev.getX();
				lastY = ev.getY();
				// A vertical drag adds half its distance to the height. From 600 px, a 40 px
				// downward move gives 620, and applyBlur(20) draws blur level 19 with no
				// darkening. A result below headerHeight, such as an upward drag at rest, leaves
				// the height unchanged and returns false.
				if (Math.abs(deltaY) > Math.abs(deltaX)) {
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) getLayoutParams();
					int height = (int) (deltaY / 2f + lp.height);
					if (height >= headerHeight) {
						lp.height = height;
						setLayoutParams(lp);
						applyBlur(lp.height - headerHeight);
						return true;
					}
					return false;
				}
				break;
			case MotionEvent.ACTION_UP:
				// Forcing lastBlurLevel to -1 and lastY to 0 makes the next drag start fresh.
				// Writing headerHeight into the params gives later drags a pixel height to add to.
				lastBlurLevel = -1;
				deltaX = ev.getX() - lastX;
				deltaY = ev.getY() - lastY;
				lastY = 0;
				applyColorOffset(backgroundImage, 0);
				applyBlur(0);
				// The stretched header goes back to its measured height.
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) getLayoutParams();
				lp.height = headerHeight;
				setLayoutParams(lp);
				// A release more than 5 px below the last point that is mostly vertical is
				// consumed here.
				if (deltaY > 5 && Math.abs(deltaY) > Math.abs(deltaX)) {
					return true;
				}
				break;
		}
		return super.onTouchEvent(ev);
	}

	private void applyBlur(int offset) {
		// Negative offsets are ignored. For level = 20 - offset/20, clamped to at least 1: offset
		// 100 gives 15, and 380 or more gives 1, which shows the unblurred bitmap. Level 20 always
		// re-blurs, so a new background set at rest is drawn even though the level is unchanged.
		if (offset >= 0) {
			if (backgroundBitmap == null) {
				backgroundBitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.personal_top_default_bg);
			}
			blurLevel = maxBlurLevel - (offset / 20);
			if (blurLevel < 1) {
				blurLevel = 1;
			}
			if (blurLevel > 1) {
				if (lastBlurLevel != blurLevel || blurLevel == maxBlurLevel) {
					blurredBitmap = BlurUtil.blur(backgroundBitmap, 1f, blurLevel);
				}
			} else {
				blurredBitmap = backgroundBitmap;
			}
			lastBlurLevel = blurLevel;
			backgroundImage.setImageBitmap(blurredBitmap);
			applyColorOffset(backgroundImage, offset);
		}
	}

	private void applyColorOffset(ImageView imageView, int offset) {
		// The translation is -10 + offset, capped at 0: offset 4 gives -6 on each of R, G and B,
		// and offset 10 or more gives no shift. Alpha is left untouched.
		int finalTranslate = baseOffset + offset;
		if (finalTranslate > 0) {
			finalTranslate = 0;
		}
		ColorMatrix cm = new ColorMatrix();
		cm.set(new float[] { 1, 0, 0, 0, finalTranslate, 0, 1, 0, 0, finalTranslate, 0, 0, 1, 0,
				finalTranslate, 0, 0, 0, 1, 0 });
		imageView.setColorFilter(new ColorMatrixColorFilter(cm));
	}

}
