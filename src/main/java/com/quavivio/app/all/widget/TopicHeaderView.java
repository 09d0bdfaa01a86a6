/*
 * Binds a community topic, or only a user, into a header row with avatar, display name, a status
 * or time line, an optional city and a right-side image button. setData(CommunityTopic, boolean)
 * fills every part from the topic and its user. For topics added locally it shows the send state,
 * and for others it shows a formatted display time. setData(CommunityUser) is a lighter variant
 * that puts the user's label in the status line. setRightButtonType decides whether the right
 * button shows, from the list flag, login state, whether the bound user is the current one, and
 * the user's listen value. Tapping the avatar opens the bound user's page.
 */
package com.quavivio.app.all.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavivio.app.all.R;
import com.quavivio.app.all.bean.CommunityLocation;
import com.quavivio.app.newbusiness.model.response.CommunityTopic;
import com.quavivio.app.newbusiness.model.response.CommunityUser;
import com.quavivio.app.util.DensityUtil;
import com.quavivio.app.util.StringUtils;
import com.quavivio.app.util.TimeUtil;
import com.tencent.bugly.crashreport.CrashReport;

public class TopicHeaderView extends RelativeLayout implements View.OnClickListener {

	/**
	 * Modes for setRightButtonType. Once the login and self checks pass, only BUTTON_TYPE_ARROW
	 * makes the button visible, and every other value, including unknown ones, hides it.
	 */
	public static final int BUTTON_TYPE_HIDDEN = 0;
	public static final int BUTTON_TYPE_ONE = 1;
	public static final int BUTTON_TYPE_TWO = 2;
	public static final int BUTTON_TYPE_ARROW = 20;
	public static final int BUTTON_TYPE_THREE = 30;
	private Context context;
	private ImageView posterIcon;
	private TextView posterName;
	private ImageView timeIcon;
	private TextView postTime;
	private TextView fromCity;
	private ImageView rightButton;
	private CommunityUser user;
	private CommunityTopic topic;
	/**
	 * Last mode accepted by setRightButtonType, read by onClick. It is forced to HIDDEN when
	 * logged out and left unchanged in list status or for the current user.
	 */
	private int rightButtonType = BUTTON_TYPE_HIDDEN;
	private boolean showCity = false;
	private boolean inListStatus = false;
	/**
	 * Shared by all instances: 35 dp in pixels, so density 3.0 gives 105. It is computed when the
	 * class loads, and if that gives 0, loadAvatar recomputes it.
	 */
	private static int avatarSize = (int) (35 * DensityUtil.getDensity());

	private void updateAvatarSize() {
		avatarSize = (int) (35 * DensityUtil.getDensity());
	}

	public TopicHeaderView(Context context) {
		super(context);
		initViews(context);
	}

	public TopicHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public TopicHeaderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	/**
	 * Inflating with this as the root attaches the layout's children directly to this view. The
	 * final call applies the initial HIDDEN mode while user is still null and inListStatus is
	 * false.
	 */
	private void initViews(Context context) {
		this.context = context;
		LayoutInflater factory = LayoutInflater.from(context);
		View view = factory.inflate(R.layout.custom_topic_header, this);
		posterIcon = (ImageView) view.findViewById(R.id.poster_icon);
		posterName = (TextView) view.findViewById(R.id.poster_name);
		timeIcon = (ImageView) view.findViewById(R.id.time_icon);
		postTime = (TextView) view.findViewById(R.id.post_time);
		fromCity = (TextView) view.findViewById(R.id.from_city);
		postTime.setSingleLine(false);
		rightButton = (ImageView) view.findViewById(R.id.poster_flag);

		posterIcon.setOnClickListener(this);
		rightButton.setOnClickListener(this);

		setRightButtonType(rightButtonType);
	}

	/**
	 * Clears the avatar, name and status line only; the city and the right button keep whatever an
	 * earlier bind set.
	 */
	public void reset() {
		posterIcon.setImageResource(R.drawable.login_icon);
		posterName.setText("");
		timeIcon.setVisibility(View.GONE);
		postTime.setText("");
	}

	public void setShowCity(boolean b) {
		showCity = b;
	}

	/**
	 * Must be called before setData, because setRightButtonType reads this flag each time it runs
	 * and hides the button immediately when it is set.
	 */
	public void setInListStatus(boolean listStatus) {
		inListStatus = listStatus;
	}

	// 是否显示“发布”二字。true显示，false不显示
	public void setData(CommunityTopic item, boolean isReleased) {
		// A null topic leaves every child showing its previous content.
		if (null != item) {
			this.topic = item;
			this.user = topic.getUser();
			if (user != null) {
				loadAvatar(user);

				// An empty name falls back to the uid.
				if (TextUtils.isEmpty(user.getName())) {
					posterName.setText(user.getUid());
				} else {
					posterName.setText(user.getName());
				}
				// The user's listen value becomes the right-button mode.
				setRightButtonType(user.getListen());
			} else {
				// reset does not touch the right button, so it keeps its value from the previous
				// topic in a recycled view.
				reset();
			}

			CommunityLocation loc = topic.getLocation();
			// With a null location, fromCity is cleared and hidden.
			if (loc != null) {
				if (StringUtils.isBlank(loc.getCity())) {
					fromCity.setText("");
					fromCity.setVisibility(View.GONE);
				} else {
					fromCity.setText(loc.getCity());
					fromCity.setVisibility(View.VISIBLE);
				}
			} else {
				fromCity.setText("");
				fromCity.setVisibility(View.GONE);
			}

			// Topics added locally show their send state instead of a time. The three error states
			// use red text plus the error icon, and any state not listed shows the sending text.
			if (topic.isAddTopic()) {
				switch (topic.getTopicState()) {
				case FAILED:
					postTime.setTextColor(0xffff0000);
					postTime.setText(R.string.topic_send_failed);
					timeIcon.setImageResource(R.drawable.icon_post_error);
					timeIcon.setVisibility(View.VISIBLE);
					break;
				case FREQUENCY:
					postTime.setTextColor(0xffff0000);
					postTime.setText(R.string.topic_send_frequency);
					timeIcon.setImageResource(R.drawable.icon_post_error);
					timeIcon.setVisibility(View.VISIBLE);
					break;
				case IMAGE_ERROR:
					postTime.setTextColor(0xffff0000);
					postTime.setText(R.string.topic_send_image_error);
					timeIcon.setImageResource(R.drawable.icon_post_error);
					timeIcon.setVisibility(View.VISIBLE);
					break;
				case SUCCESS:
					postTime.setText("");
					timeIcon.setVisibility(View.GONE);

					// Each SUCCESS bind also reports a caught exception to the crash reporter.
					CrashReport.postCatchedException(new Exception("topic is send success!"));
					break;
				default:
					postTime.setTextColor(getResources().getColor(R.color.color_text_l));
					postTime.setText(R.string.topic_sending);
					timeIcon.setVisibility(View.GONE);
					break;
				}
			} else {
				String time = "";
				postTime.setTextColor(getResources().getColor(R.color.color_text_l));
				// An empty or "0" display time leaves the line blank. Otherwise the formatted time
				// is shown, and the release word is appended only if formatting produced text, so
				// a null or empty result never shows the suffix alone.
				if (!TextUtils.isEmpty(topic.getDisplay_time()) && !topic.getDisplay_time().equals("0")) {
					time = TimeUtil.formatDisplayTime(topic.getDisplay_time());
					if (TextUtils.isEmpty(time)) {
						time = "";
					} else {
						if (isReleased) {
							time += this.context.getString(R.string.release);
						}
					}

				}
				postTime.setText(time);

				timeIcon.setVisibility(View.GONE);
			}

		}
	}

	// 加载头像
	private void loadAvatar(CommunityUser user) {
		// Reads this.user rather than the argument; both callers assign the field first, so they
		// match. If the size is still 0 after a retry, the image loads unscaled; otherwise Glide
		// requests an avatarSize square, center-cropped, with login_icon as placeholder and error
		// image.
		if (!TextUtils.isEmpty(this.user.getImg())) {
			if (avatarSize == 0) {
				updateAvatarSize();
			}
			if (avatarSize == 0) {
				com.bumptech.glide.Glide.with(context).load(this.user.getImg()).placeholder(R.drawable.login_icon).error(R.drawable.login_icon).into(posterIcon);
			} else {
				com.bumptech.glide.Glide.with(context).load(this.user.getImg()).override(avatarSize, avatarSize).centerCrop()
						.placeholder(R.drawable.login_icon).error(R.drawable.login_icon).into(posterIcon);
			}
		} else {
			posterIcon.setImageResource(R.drawable.login_icon);
		}
	}

	/**
	 * Fills the status line with the user's label and sets it to a single line, which stays in
	 * effect for later topic binds because nothing here turns it back. Unlike the topic binding,
	 * an empty name is not replaced by the uid, and a null user leaves the right button as it was.
	 */
	public void setData(CommunityUser item) {
		user = item;
		if (user != null) {
			loadAvatar(user);
			posterName.setText(user.getName());
			timeIcon.setVisibility(View.GONE);
			postTime.setText(user.getLabel());
			postTime.setSingleLine(true);

			setRightButtonType(user.getListen());
		} else {
			posterIcon.setImageResource(R.drawable.login_icon);
			posterName.setText("");
			timeIcon.setVisibility(View.GONE);
			postTime.setText("");
		}
	}

	/**
	 * Checks run in order: list status hides the button without storing the type; logged out
	 * stores HIDDEN; the current user hides it but keeps the previous mode; otherwise the type is
	 * stored and applied.
	 */
	public void setRightButtonType(int type) {
		if (this.inListStatus) {
			rightButton.setVisibility(View.GONE);
			return;
		}
		if (!StringUtils.isLogin()) {
			rightButtonType = BUTTON_TYPE_HIDDEN;
			rightButton.setVisibility(View.GONE);
		} else if (StringUtils.isSelf(user)) {
			rightButton.setVisibility(View.GONE);
		} else {
			rightButtonType = type;
			if (rightButtonType == BUTTON_TYPE_HIDDEN) {
				rightButton.setVisibility(View.GONE);
			} else if (BUTTON_TYPE_ONE == rightButtonType) {
				rightButton.setVisibility(View.GONE);
			} else if (BUTTON_TYPE_TWO == rightButtonType) {
				rightButton.setVisibility(View.GONE);
			} else if (BUTTON_TYPE_ARROW == rightButtonType) {
				rightButton.setImageResource(R.drawable.arrow_more_gray);
				rightButton.setVisibility(View.VISIBLE);
			} else if (BUTTON_TYPE_THREE == rightButtonType) {
				rightButton.setVisibility(View.GONE);
			} else {
				rightButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shows the button whatever the current mode is and replaces this view's own click listener,
	 * so the login redirect in onClick no longer runs for it. A later setRightButtonType call can
	 * hide the button again.
	 */
	public void setRightButton(int res_id, OnClickListener onClickListener) {
		rightButton.setImageResource(res_id);
		rightButton.setVisibility(View.VISIBLE);
		setRightButtonClickListener(onClickListener);
	}

	public void setRightButtonClickListener(OnClickListener onClickListener) {
		rightButton.setOnClickListener(onClickListener);
	}

	public void setRightButtonImg(int res_id) {
		rightButton.setImageResource(res_id);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void onClick(View v) {
		// Tapping the avatar opens the page of whichever user is currently bound, which is null
		// before any bind. A logged-out tap on the right button goes to the login screen.
		switch (v.getId()) {
		case R.id.poster_icon:
			StringUtils.openUserPage(context, user);
			break;
		case R.id.poster_flag:
			if (!StringUtils.isLogin()) {
				StringUtils.toLogin(context);
				return;
			}
			if (BUTTON_TYPE_ONE == rightButtonType) {
			} else if (BUTTON_TYPE_ARROW == rightButtonType) {
			}
			break;
		}

	}

}
