/*
 * Renders one community topic as a card: the text body, then either a red-packet view or a grid of
 * picture thumbnails, then a footer with praise, comment, section and share controls. The
 * constructors inflate the layout through initView, which selects the left footer.
 * setBottomLayoutFlag can later swap the footer group and re-point praiseView and commentView.
 * setData fills the text, counts, section label and media, and builds a PictureAdapter that sizes
 * each cell from shared cached dimensions. Those dimensions (space, totalSpacing, imagesWidth,
 * imageSize) are computed once and kept while nonzero, so setTimeShaft, setImageSize and
 * setGridViewWidth only shape the layout if called before the first setData.
 */
package com.quavivio.app.all.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.R;
import com.quavivio.app.newbusiness.model.response.CommunitySection;
import com.quavivio.app.newbusiness.model.response.CommunityTopic;
import com.quavivio.app.newbusiness.model.response.Picture;
import com.quavivio.app.redpacket.util.RedPacketInfo;
import com.quavivio.app.redpacket.widget.RedPacketTopicView;
import com.quavivio.app.util.EmojiUtil;
import com.quavivio.app.util.ListViewStyles;
import com.quavivio.app.util.SectionUtil;
import com.quavivio.app.util.StringUtils;
import com.quavivio.app.util.TopicDimens;
import com.muzhi.camerasdk.view.ThumbnailImageView;

import java.io.File;
import java.util.ArrayList;

public class TopicContentView extends LinearLayout implements View.OnClickListener {
	/**
	 * setData casts this view to MTextView, so the layout's content view must be that type
	 * whenever the topic has text.
	 */
	public TextView contentText;
	private LinearLayout contentLayout;
	private RedPacketTopicView redPacketView;
	private View footerView;
	private CommunityGridView pictureGrid;
	private TextView sectionPrefixView;
	private TextView sectionView;
	private View rightLayout, centerLayout, leftLayout;
	private View centerShareLayout;
	private TextView praiseView, commentView;
	private TextView leftSectionView;
	private View shareView;
	private Context context;
	/**
	 * Zero means not read yet; getSpace fills it from TopicDimens.imageSpacing on first use.
	 */
	private int space;
	private CommunityTopic topic;
	private boolean inList = false;
	private int imageSize;
	private final int defaultLimit = 200;
	private boolean timeShaft = false;
	/**
	 * Cached by getTotalSpacing for the first column count it is asked about; every caller passes
	 * 3.
	 */
	private int totalSpacing;
	private boolean sectionVisible = false;
	// 底部布局类型：0-中间 1-右侧 2-左侧 3-中间带分享
	public static final int BOTTOM_CENTER = 0;
	public static final int BOTTOM_RIGHT = 1;
	public static final int BOTTOM_LEFT = 2;
	public static final int BOTTOM_SHARE = 3;
	/**
	 * Passed to MTextView.setMText with the content; setData(topic, limit) overwrites it, and the
	 * new value also applies to later calls of setData(topic).
	 */
	private int textLimit = 4;
	private int imagesWidth;

	public TopicContentView(Context context) {
		super(context);
		initView(context);
	}

	public TopicContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	@SuppressLint("NewApi")
	public TopicContentView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private int getSpace() {
		if (space == 0) {
			space = TopicDimens.imageSpacing;
		}
		return space;
	}

	/**
	 * Without the time shaft this is the screen width minus the horizontal padding on both sides;
	 * with it, the space_2x, space_4x and time_shaft dimensions and one padding are subtracted.
	 * The result is handed to each new PictureAdapter.
	 */
	private int getSingleImageMaxWidth() {
		int imageWidth;
		if (!timeShaft) {
			imageWidth = AllOnlineApp.screenWidth
					- getContext().getResources().getDimensionPixelSize(R.dimen.topic_horizon_padding) * 2;
		} else {
			imageWidth = AllOnlineApp.screenWidth
					- context.getResources().getDimensionPixelSize(R.dimen.space_2x)
					- context.getResources().getDimensionPixelSize(R.dimen.space_4x)
					- context.getResources().getDimensionPixelSize(R.dimen.time_shaft)
					- context.getResources().getDimensionPixelSize(R.dimen.topic_horizon_padding);
		}
		return imageWidth;
	}

	/**
	 * Only the first call computes, e.g. a spacing of 4 with num 3 gives 4 * 2 = 8, and later
	 * calls return 8 whatever num is.
	 */
	private int getTotalSpacing(int num) {
		if (totalSpacing == 0) {
			totalSpacing = getSpace() * (num - 1);
		}
		return totalSpacing;
	}

	public void setImageSize(int imageSize) {
		this.imageSize = imageSize;
	}

	/**
	 * Three equal cells with two gaps, using integer division: a width of 1000 and a total spacing
	 * of 8 give 992 / 3 = 330.
	 */
	private int getImageSize() {
		if (imageSize == 0) {
			imageSize = (getImagesWidth() - getTotalSpacing(3)) / 3;
		}
		return imageSize;
	}

	public void setTimeShaft(boolean timeShaft) {
		this.timeShaft = timeShaft;
	}

	/**
	 * 获取图片区域的宽度
	 * 
	 * @return
	 */
	private int getImagesWidth() {
		// The grid's horizontal and vertical spacing are applied only here, on the call that first
		// computes the width.
		if (imagesWidth == 0) {
			if (timeShaft) {
				imagesWidth = AllOnlineApp.screenWidth - SectionUtil.getContentHorizontalPadding() / 2
						- SectionUtil.getTimeShaftWidth() - getHorizontalPadding();
			} else {
				imagesWidth = AllOnlineApp.screenWidth - SectionUtil.getContentHorizontalPadding();
			}
			pictureGrid.setHorizontalSpacing(getSpace());
			pictureGrid.setVerticalSpacing(getSpace());
		}
		return imagesWidth;
	}

	/**
	 * Presets the width and cell size with rounding instead of truncation: maxWidth 1002, padding
	 * 20 and spacing 8 give (982 - 8) / 3 = 324.67, stored as 325. A maxWidth of zero or less
	 * leaves both cached values as they were.
	 */
	public void setGridViewWidth(int maxWidth) {
		if (maxWidth > 0) {
			imagesWidth = maxWidth - getHorizontalPadding();
			float f = (imagesWidth - getTotalSpacing(3)) / 3.0f;
			imageSize = (int) (f + 0.5f);

		}
	}

	private int getHorizontalPadding() {
		return getPaddingLeft() + getPaddingRight();
	}

	/**
	 * Inflating with this view as root attaches the layout to this view and returns it, so
	 * contentLayout refers to this view itself. Finishing with setBottomLayoutFlag(BOTTOM_LEFT)
	 * ensures praiseView and commentView are non-null before any setData.
	 */
	private void initView(Context context) {
		this.context = context;
		contentLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.custom_topic_content, this);
		this.contentText = (TextView) contentLayout.findViewById(R.id.content);
		pictureGrid = (CommunityGridView) contentLayout.findViewById(R.id.totpic_images);
		redPacketView = (RedPacketTopicView) contentLayout.findViewById(R.id.topic_content_redpacket);
		footerView = findViewById(R.id.topic_footer);
		sectionPrefixView = (TextView) contentLayout.findViewById(R.id.section_prefix);
		sectionView = (TextView)contentLayout.findViewById(R.id.section);
		contentText.setOnClickListener(this);
		sectionView.setOnClickListener(this);

		// A click on the grid outside any picture opens the detail for whichever topic setData
		// stored last.
		pictureGrid.setOnClickBlankPositionListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				StringUtils.openTopicDetail(context, topic, false);
			}
		});

		rightLayout = contentLayout.findViewById(R.id.rightLayout);
		centerLayout = contentLayout.findViewById(R.id.centerLayout);
		leftLayout = contentLayout.findViewById(R.id.leftLayout);
		centerShareLayout = contentLayout.findViewById(R.id.centerShareLayout);
		contentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, TopicDimens.contentTextSize);
		contentText.setTextColor(getResources().getColor(R.color.topic_name_content_color));
		setBottomLayoutFlag(BOTTOM_LEFT);
	}

	/**
	 * Replaces the built-in content click and removes the grid's blank-area handler, so empty grid
	 * space no longer opens the detail.
	 */
	public void setOnContentListener(OnClickListener listener) {
		contentText.setOnClickListener(listener);
		pictureGrid.setOnClickBlankPositionListener(null);

	}

	/**
	 * Acts on the footer selected now; setBottomLayoutFlag clears the praise listener, so call
	 * this after any flag change and after setData, since canOperate checks the stored topic.
	 */
	public void setOnPraiseClickListener(OnClickListener listener) {
		if (SectionUtil.canOperate(topic)) {
			praiseView.setOnClickListener(listener);
		} else {
			praiseView.setOnClickListener(null);
		}
	}

	public void setOnContentLongClickListener(OnLongClickListener listener) {
		contentText.setOnLongClickListener(listener);
	}

	/**
	 * Setting any listener, even null, makes an Android view clickable, so after this call
	 * bindCommentClick no longer replaces the listener with this view.
	 */
	public void setOnCommentClickListener(OnClickListener listener) {
		if (SectionUtil.canOperate(topic)) {
			if (commentView.isClickable()) {
				commentView.setOnClickListener(null);
			}
			commentView.setOnClickListener(listener);
		} else {
			commentView.setOnClickListener(null);
		}
	}

	/**
	 * The center and right footers mark their comment view non-clickable, so the first setData
	 * after choosing them installs this view's own onClick; whether the left and share footers
	 * start clickable depends on the layout.
	 */
	private void bindCommentClick() {
		if (commentView == null) {
			return;
		}
		if (!commentView.isClickable() && SectionUtil.canOperate(topic)) {
			commentView.setOnClickListener(this);
		}
	}

	/**
	 * Reads the count from the stored topic, so the caller updates the topic before calling; only
	 * a positive flag plays the scale animation.
	 */
	public void setPraiseFlag(int flag) {
		if (flag > 0) {
			praiseView.setText(topic.getPraisecount() + "");
			praiseView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.scale_alpha_ani));
		} else {
			praiseView.setText(topic.getPraisecount() + "");
		}
		praiseView.setSelected(flag > 0);
	}

	public void setSetionPrefixView(String name) {
		sectionPrefixView.setText(name);
	}

	/**
	 * The stored flag controls whether setData shows the section name; the footer view is hidden
	 * in both branches, and the left label exists only once the left footer has been chosen.
	 */
	public void setSectionLayout(boolean show) {
		this.sectionVisible = show;
		if (show) {
			footerView.setVisibility(GONE);
		} else {
			footerView.setVisibility(GONE);
		}
		if (leftSectionView != null) {
			leftSectionView.setVisibility(show ? VISIBLE : GONE);
		}
	}

	/**
	 * 设置底部布局类型
	 * 
	 * @param flag
	 *            0-中间 2-左侧 3-中间带分享 其他-右侧
	 */
	public void setBottomLayoutFlag(int flag) {
		if (praiseView != null) {
			praiseView.setOnClickListener(null);
		}
		if (BOTTOM_CENTER == flag) {
			centerLayout.setVisibility(VISIBLE);
			rightLayout.setVisibility(GONE);
			leftLayout.setVisibility(GONE);
			centerShareLayout.setVisibility(GONE);
			praiseView = (TextView) contentLayout.findViewById(R.id.center_praise);
			commentView = (TextView) contentLayout.findViewById(R.id.center_comment);
			// Non-clickable, so bindCommentClick will wire this view's own handler to the center
			// comment view.
			commentView.setClickable(false);

		} else if (BOTTOM_LEFT == flag) {
			centerLayout.setVisibility(GONE);
			rightLayout.setVisibility(GONE);
			centerShareLayout.setVisibility(GONE);
			leftLayout.setVisibility(VISIBLE);
			praiseView = (TextView) contentLayout.findViewById(R.id.left_praise);
			commentView = (TextView) contentLayout.findViewById(R.id.left_comment);
			shareView = contentLayout.findViewById(R.id.left_share);
			// The left share button stays hidden until setShareClickListener provides a listener.
			shareView.setVisibility(GONE);

			leftSectionView = (TextView) contentLayout.findViewById(R.id.left_section);
			leftSectionView.setOnClickListener(this);

		} else if (BOTTOM_SHARE == flag) {
			centerShareLayout.setVisibility(VISIBLE);
			centerLayout.setVisibility(GONE);
			rightLayout.setVisibility(GONE);
			leftLayout.setVisibility(GONE);
			shareView = (ImageView) contentLayout.findViewById(R.id.imageViewShareIcon);
			praiseView = (TextView) contentLayout.findViewById(R.id.textCenterPraise);
			commentView = (TextView) contentLayout.findViewById(R.id.textCenterComment);

		} else {
			rightLayout.setVisibility(VISIBLE);
			centerLayout.setVisibility(GONE);
			leftLayout.setVisibility(GONE);
			centerShareLayout.setVisibility(GONE);
			praiseView = (TextView) contentLayout.findViewById(R.id.right_praise);
			commentView = (TextView) contentLayout.findViewById(R.id.right_comment);
			commentView.setClickable(false);
		}
	}

	public void setData(CommunityTopic topic, int textLimit) {
		this.textLimit = textLimit;
		setData(topic);
	}

	public void setInListStatus(boolean inList) {
		this.inList = inList;
	}

	/**
	 * The topic must be non-null, since its content is read straight away.
	 */
	public void setData(CommunityTopic topic) {
		this.topic = topic;
		if (!TextUtils.isEmpty(this.topic.getContent())) {
			this.contentText.setVisibility(View.VISIBLE);
			MTextView mContent = (MTextView) contentText;
			mContent.setMText(EmojiUtil.getEmojiText(context, contentText, this.topic.getContent()), textLimit);
		} else {
			this.contentText.setText("");
			this.contentText.setVisibility(View.GONE);
		}

		// Runs after the topic is stored because canOperate examines it.
		bindCommentClick();

		if (sectionVisible) {
			// A missing section, or a failure while reading it, lands in the catch and hides the
			// label; an id of "0" or an empty name hides it too.
			try {
				CommunitySection section = this.topic.getSection();
				String sectionName = section.getName();
				if (leftSectionView != null) {
					if ("0".equals(section.getId()) || TextUtils.isEmpty(sectionName)) {
						leftSectionView.setVisibility(GONE);
					} else {
						leftSectionView.setText(sectionName);
						leftSectionView.setVisibility(VISIBLE);
					}
				}
			} catch (Exception e) { // 版区数据异常时不显示版区
				if (leftSectionView != null) {
					leftSectionView.setVisibility(GONE);
				}
			}
		} else {
			if (leftSectionView != null) {
				leftSectionView.setVisibility(GONE);
			}
		}
		footerView.setVisibility(GONE);
		if (this.topic.getPraise_flag() > 0) {
			praiseView.setSelected(true);
		} else {
			praiseView.setSelected(false);
		}
		int praisecount = this.topic.getPraisecount();
		// A negative count shows empty text instead of a number.
		if (praisecount >= 0) {
			praiseView.setText(praisecount + "");
		} else {
			praiseView.setText("");
		}

		int replycount = this.topic.getReplycount();
		if (replycount >= 0) {
			commentView.setText(replycount + "");
		} else {
			commentView.setText("");
		}

		// With no mark, or a mark whose red-packet value is 0, pictures are shown; otherwise the
		// red-packet view replaces the grid.
		if (topic.getMark() == null || topic.getMark().getRedpacket() == 0) {
			redPacketView.setVisibility(View.GONE);
			final ArrayList<Picture> pictures = this.topic.getPictures();
			if (pictures != null && pictures.size() != 0) {
				pictureGrid.setVisibility(View.VISIBLE);
				ViewGroup.LayoutParams lp = pictureGrid.getLayoutParams();
				// 为了适配gridview,设置高宽
				if (pictures.size() == 1) {
					pictureGrid.setNumColumns(1);
					lp.height = LayoutParams.WRAP_CONTENT;
					lp.width = (int) (getImageSize() * 2 + getSpace() * 1);// 两张图片宽，留一个间隔
				} else if (pictures.size() == 2) {
					pictureGrid.setNumColumns(3);
					lp.height = LayoutParams.WRAP_CONTENT;
					lp.width = (int) (getImageSize() * 3 + getSpace() * 2);// 三张图片宽，2个间隔
				} else if (timeShaft || !inList) {
					if (pictures.size() == 4) {
						pictureGrid.setNumColumns(2);
						lp.height = LayoutParams.WRAP_CONTENT;
						lp.width = (int) (getImageSize() * 2 + getSpace() * 1);
					} else if (pictures.size() > 0) {
						pictureGrid.setNumColumns(3);
						lp.height = LayoutParams.WRAP_CONTENT;
						lp.width = (int) (getImageSize() * 3 + getSpace() * 2);
					}
				} else if (pictures.size() > 0) {
					pictureGrid.setNumColumns(3);
					lp.height = LayoutParams.WRAP_CONTENT;
					lp.width = (int) (getImageSize() * 3 + getSpace() * 2);
				}
				pictureGrid.setLayoutParams(lp);
				// A new adapter is built on every setData, so the previous topic's pictures are
				// dropped.
				PictureAdapter adapter = new PictureAdapter(pictures, getSingleImageMaxWidth());
				pictureGrid.setAdapter(adapter);
				pictureGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Clicks within 500 ms of the last accepted one are ignored; lastClickTime
						// is shared by every grid click on this view.
						long currentTime = System.currentTimeMillis();
						if (currentTime - lastClickTime > 500) {
							lastClickTime = currentTime;
							StringUtils.openPictureViewer(context, pictures, position);
						}
					}
				});
			} else {
				pictureGrid.setVisibility(View.GONE);
			}
		} else {
			redPacketView.setVisibility(View.VISIBLE);
			RedPacketInfo redPacketInfo = topic.getRedpacket_detail();
			if (redPacketInfo != null) {
				redPacketView.setData(redPacketInfo);
			}
			pictureGrid.setVisibility(View.GONE);
		}

	}

	/**
	 * Does nothing while shareView is null, which is the case until the left or share footer has
	 * been selected.
	 */
	public void setShareClickListener(OnClickListener listener) {
		if (shareView != null) {
			shareView.setVisibility(VISIBLE);
			shareView.setOnClickListener(listener);
		}
	}

	/**
	 * Wires both section views only when the left section label exists; sectionView always
	 * forwards to the listener, while the left label gets it only if canOperate allows.
	 */
	public void setOnSectionClickListener(final OnClickListener listener) {
		if (leftSectionView != null) {
			if (SectionUtil.canOperate(topic)) {
				leftSectionView.setOnClickListener(listener);
			} else {
				leftSectionView.setOnClickListener(null);
			}
			sectionView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onClick(v);
				}
			});
		}

	}

	long lastClickTime = 0;

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.content:
			StringUtils.openTopicDetail(context, topic, false);
			break;
		case R.id.section:
			if (topic != null) {
				StringUtils.openSection(context, topic.getSection());
			}
			break;
		case R.id.center_comment:
		case R.id.right_comment:
			if (StringUtils.isLoggedIn()) {
				StringUtils.openTopicDetail(context, topic, true);
			} else {
				StringUtils.toLogin(context);
			}
			break;
		case R.id.left_comment:
			StringUtils.openTopicDetail(context, topic, false);
			break;
		case R.id.left_section:
			if (topic != null) {
				StringUtils.openSection(context, topic.getSection());
			}
			break;
		}
	}


	/**
	 * Supplies one ThumbnailImageView per picture and reads the outer view's sizes, inList and
	 * timeShaft flags on each call.
	 */
	public class PictureAdapter extends BaseAdapter {


		@Override
		public Object getItem(int arg0) {
			return getPicture(arg0);
		}

		private class ViewHolder {
			private ThumbnailImageView thumbnail;
		}

		private ArrayList<Picture> pictures;
		private int imageWidth = AllOnlineApp.screenWidth;

		public PictureAdapter(ArrayList<Picture> ps, int imageWidth) {
			pictures = ps;
			this.imageWidth = imageWidth;
		}

		@Override
		public int getCount() {
			// A null list gives 0 cells; in a list at most 3 cells are shown, e.g. 5 pictures give
			// 3.
			int count = 3;
			if (pictures != null) {
				if (inList) {
					// 只在列表显示3个图
					int pictureCount = pictures.size();
					count = pictureCount > 3 ? 3 : pictureCount;
				} else {
					count = pictures.size();
				}
			} else {
				count = 0;
			}
			return count;
		}

		/**
		 * Returns null for an index past the end instead of throwing.
		 */
		public Picture getPicture(int arg0) {
			if (pictures != null && pictures.size() > arg0) {
				return pictures.get(arg0);
			} else {
				return null;
			}
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(final int arg0, View arg1, ViewGroup arg2) {
			if (pictures != null && pictures.size() > arg0) {
				Picture ps = pictures.get(arg0);
				ViewHolder holder = null;
				// The holder is stored on the thumbnail under the layout id as tag key and read
				// back when a view is recycled.
				if (arg1 == null) {
					holder = new ViewHolder();
					holder.thumbnail = new ThumbnailImageView(context);
					holder.thumbnail.getImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);
					arg1 = holder.thumbnail;
					arg1.setTag(R.layout.custom_topic_content, holder);
				} else {
					holder = (ViewHolder) arg1.getTag(R.layout.custom_topic_content);
				}
				int pictureCount = pictures.size();// 图片数量
				int width = 0;
				int height = 0;
				// Several pictures all get square cells of getImageSize; a single picture gets its
				// size from ListViewStyles, limited to two cells plus one gap.
				if (pictureCount > 1) {
					if (pictureCount == 2 || ((timeShaft || !inList) && pictureCount == 4)) {
						height = width = getImageSize();
					} else {
						height = width = getImageSize();
					}
				} else {
					int[] topicImage = ListViewStyles.getSingleImageSize(context, ps, getImageSize() * 2 + getSpace());
					width = topicImage[0];
					height = topicImage[1];
				}
				// If either side is not positive, the cell falls back to a third of the screen
				// width and a third of the screen height.
				if (width <= 0 || height <= 0) {
					width = AllOnlineApp.screenWidth / 3;
					height = AllOnlineApp.screenHeight / 3;
				}
				holder.thumbnail.setLayoutParams(new AbsListView.LayoutParams(width, height));
				String picPath = ps.getPicture();
				// 设置图片数量
				if (!TextUtils.isEmpty(picPath)) {
					// The third cell of a list grid that hides pictures shows the total, e.g. 5
					// when only 3 are visible.
					if (inList && pictureCount > 3 && arg0 == 2) {// 只在列表中显示3个图
						holder.thumbnail.setImageCountText(pictureCount);
					}
					holder.thumbnail.setImageType(picPath);
					File file = new File(picPath);
					// A path to an existing file is loaded directly, with no thumbnail URL.
					if (file.exists() && file.isFile()) {
						Glide.with(context).load(file)
								.override(width, height).centerCrop().placeholder(R.drawable.image_default)
								.error(R.drawable.image_default_error).into(holder.thumbnail.getImageView());
					} else {
						// 若URL为本地URL，证明该图片为本地图，从AllOnlineApp.topicLocNetUrlMap中获取本地URL对应的远程URL
						if (!picPath.startsWith("http")) {
							if (AllOnlineApp.topicLocNetUrlMap.get(picPath) != null) {
								String localPath = picPath;
								picPath = AllOnlineApp.topicLocNetUrlMap.get(picPath);
								ps.setPicture(picPath);
								AllOnlineApp.topicLocNetUrlMap.remove(localPath);// 使用了之后，就移除对应的URL
							}
						}
						// A thumbnail URL at cell size is requested when the source is larger than
						// the cell; a smaller GIF is still fetched as a 200 by 200 thumbnail.
						if (ps.getWidth() > width || ps.getHeight() > height) {
							picPath = StringUtils.getThumbnailUrl(picPath, width, height);
						} else {
							if (picPath.endsWith(".gif")) {
								picPath = StringUtils.getThumbnailUrl(picPath, 200, 200);
							}
						}
						Glide.with(context).load(picPath)
								.override(width, height).centerCrop().placeholder(R.drawable.image_default)
								.error(R.drawable.image_default_error).into(holder.thumbnail.getImageView());
						// Records the URL actually loaded on the picture.
						ps.setThumbnailUrl(picPath);
					}
				} else {
					holder.thumbnail.getImageView().setImageResource(R.drawable.image_default_error);
				}
			}
			return arg1;
		}
	}
}
