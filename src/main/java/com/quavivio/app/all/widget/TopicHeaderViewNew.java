/*
 * Binds a community topic, or only a user, into a header row with avatar, display name, a status
 * or time line, a city and a source label; it has no right-side button. setData(CommunityTopic)
 * fills every part. Topics added locally show their send state, and others show a formatted
 * display time with no release suffix. setData(CommunityUser) puts the user's label in the status
 * line instead. The static avatar size is shared by all instances, and the view's own click
 * handler only reacts to the avatar, opening the bound user's page.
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

public class TopicHeaderViewNew extends RelativeLayout implements View.OnClickListener {

	private Context context;
	private ImageView posterIcon;
	private TextView posterName;
	private ImageView timeIcon;
	private TextView postTime;
	private TextView fromCity;
	private TextView source;

	private CommunityUser user;
	/**
	 * 35 dp in pixels, so density 2.0 gives 70. It is shared by all instances and recomputed by
	 * loadAvatar if it is 0.
	 */
	private static int avatarSize = (int) (35 * DensityUtil.getDensity());

	private void updateAvatarSize() {
		avatarSize = (int) (35 * DensityUtil.getDensity());
	}

	public TopicHeaderViewNew(Context context) {
		super(context);
		initViews(context);
	}

	public TopicHeaderViewNew(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public TopicHeaderViewNew(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	private void initViews(Context context) {
		this.context = context;
		LayoutInflater factory = LayoutInflater.from(context);
		// Inflating with this as the root attaches the children directly to this layout. Only the
		// avatar gets this view as its click listener.
		View view = factory.inflate(R.layout.topic_header, this);
		posterIcon = (ImageView) view.findViewById(R.id.poster_icon);
		posterName = (TextView) view.findViewById(R.id.poster_name);
		timeIcon = (ImageView) view.findViewById(R.id.time_icon);
		postTime = (TextView) view.findViewById(R.id.post_time);
		fromCity = (TextView) view.findViewById(R.id.from_city);

		postTime.setSingleLine(false);
		source = (TextView) view.findViewById(R.id.source);

		posterIcon.setOnClickListener(this);

	}

	/**
	 * Unlike the status line, the source label is also hidden here; the city keeps its previous
	 * state.
	 */
	public void reset() {
		posterIcon.setImageResource(R.drawable.login_icon);
		posterName.setText("");
		timeIcon.setVisibility(View.GONE);
		postTime.setText("");

		source.setText("");
		source.setVisibility(View.GONE);
	}

	public void setData(CommunityTopic item) {
		// A null topic leaves every child showing its previous content.
		if (null != item) {
			this.user = item.getUser();
			if (user != null) {
				loadAvatar(user);

				if (TextUtils.isEmpty(user.getName())) {
					posterName.setText(user.getUid());
				} else {
					posterName.setText(user.getName());
				}
			} else {
				// With no user, the avatar falls back to login_icon and the name is cleared. The
				// status line cleared here is rewritten further down.
				posterIcon.setImageResource(R.drawable.login_icon);
				posterName.setText("");
				timeIcon.setVisibility(View.GONE);
				postTime.setText("");
			}

			// A blank source hides the label.
			if (StringUtils.isBlank(item.getSource())) {
				source.setText("");
				source.setVisibility(View.GONE);
			} else {
				// The source text shows the source value.
				source.setText(item.getSource());
				source.setVisibility(View.VISIBLE);
			}
			CommunityLocation loc = item.getLocation();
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

			// The three error states set red text and the error icon. SUCCESS clears the line and
			// reports a caught exception to the crash reporter, and any other state shows the
			// sending text.
			if (item.isAddTopic()) {
				switch (item.getTopicState()) {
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
				// An empty or "0" time shows nothing. formatDisplayTime may return null, which is
				// normalized to "".
				if (!TextUtils.isEmpty(item.getDisplay_time()) && !item.getDisplay_time().equals("0")) {
					time = TimeUtil.formatDisplayTime(item.getDisplay_time());
					if (TextUtils.isEmpty(time)) {
						time = "";
					}
				}
				postTime.setText(time);

				// The icon image is set but the icon stays hidden for normal topics.
				timeIcon.setImageResource(R.drawable.icon_post_error);
				timeIcon.setVisibility(View.GONE);
			}

		}
	}

	// 加载头像
	private void loadAvatar(CommunityUser user) {
		// Reads this.user; both callers assign it before calling. A size still at 0 after the
		// retry loads the image unscaled; otherwise Glide requests a center-cropped square of
		// avatarSize pixels.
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
	 * Unlike setData(CommunityTopic), an empty name is shown as is, with no uid fallback. The
	 * status line keeps its multi-line setting from initViews, and the source and city are left
	 * unchanged.
	 */
	public void setData(CommunityUser item) {
		user = item;
		if (user != null) {
			loadAvatar(user);

			posterName.setText(user.getName());
			timeIcon.setVisibility(View.GONE);
			postTime.setText(user.getLabel());

		} else {
			posterIcon.setImageResource(R.drawable.login_icon);
			posterName.setText("");
			timeIcon.setVisibility(View.GONE);
			postTime.setText("");
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.poster_icon:
			StringUtils.openUserPage(context, user);
			break;
		}
	}

	public void onHeaderClick() {
	}

}
