/*
 * Renders a community topic as a list item: content text, an optional thumbnail of the first
 * picture with a picture count, up to two latest replies, and praise and reply counts. Sizes come
 * from the view width: the thumbnail is the width (minus 4dp) divided by 4.76, and the text gets
 * 3.76 times that. Before layout the width is estimated from the screen. Sizes are computed in a
 * layout listener, or on demand in `setData` if no layout has run yet.
 */
package com.quavivio.app.all.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.R;
import com.quavivio.app.newbusiness.model.response.CommunityReply;
import com.quavivio.app.newbusiness.model.response.CommunityTopic;
import com.quavivio.app.newbusiness.model.response.Picture;
import com.quavivio.app.util.DisplayUtil;
import com.quavivio.app.util.EmojiUtil;
import com.quavivio.app.util.ListViewStyles;
import com.quavivio.app.util.SectionUtil;
import com.quavivio.app.util.StringUtils;
import com.muzhi.camerasdk.view.ThumbnailImageView;

import java.util.ArrayList;

public class TextMainlyView extends LinearLayout {
	private Context context;
	private TextView contentView, comment0View, comment1View, praiseView, commentView, imageNumView;
	private ThumbnailImageView thumbnailView;
	private CommunityTopic topic;
	/**
	 * `imageHeight` is the square thumbnail side. `textMaxWidth` caps the reply lines and is
	 * recomputed per topic.
	 */
	private int imageHeight, textMaxWidth;
	private View imageLayout, commentLayout, leftLayout;
	private boolean sizeReady = false;
	
	public TextMainlyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}
	
	public TextMainlyView(Context context) {
		super(context);
		initViews(context);
	}

	@SuppressLint("NewApi")
	public TextMainlyView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}
	
	/**
	 * Before layout `getWidth()` is 0, so the screen width minus the section margins stands in.
	 */
	public int getTheWidth() {
		return getWidth() > 0 ? getWidth() : (AllOnlineApp.screenWidth - SectionUtil.getHorizontalMargin());
	}
	
	private void initViews(Context context) {
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.text_mainly_layout, this);
		
		leftLayout = findViewById(R.id.leftLayout);
		commentLayout = findViewById(R.id.commentLayout);
		contentView = (TextView) findViewById(R.id.content);
		comment0View = (TextView) findViewById(R.id.comment0);
		comment1View = (TextView) findViewById(R.id.comment1);
		imageLayout = findViewById(R.id.imageLayout);
		thumbnailView = (ThumbnailImageView) findViewById(R.id.imageView);
		imageNumView = (TextView) findViewById(R.id.imageNumView);
		praiseView = (TextView) findViewById(R.id.praise);
		commentView = (TextView) findViewById(R.id.comment);
		
		// Recomputes sizes on each layout until `imageHeight` is positive, then removes itself on
		// the next pass.
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				if (getWidth() <= 0) {
				}
				if (imageHeight > 0)
					getViewTreeObserver().removeGlobalOnLayoutListener(this);
				else
					adjustImageSize();
			}
        });
	}
	
	private void adjustImageSize() {
		try {
			// For example, width 480 at density 2 gives (480 - 8) / 4.76 = 99; the text width then
			// becomes 99 * 3.76 = 372.
			imageHeight = (int) ((getTheWidth() - 4 * DisplayUtil.getDensity()) / 4.76f);
		    ViewGroup.LayoutParams fl = (ViewGroup.LayoutParams) thumbnailView.getLayoutParams();
			fl.height = imageHeight;
			thumbnailView.setLayoutParams(fl);
			leftLayout.setMinimumHeight(imageHeight);

			textMaxWidth = (int) (imageHeight * 3.76f);
			sizeReady = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void limitReplyWidth() {
		comment0View.setMaxWidth(textMaxWidth);
		comment1View.setMaxWidth(textMaxWidth);
	}
	
	public void setData(CommunityTopic topic) {
		if (topic == null)
			return;
		if (!sizeReady)
			adjustImageSize();
		this.topic = topic;
		
		imageNumView.setVisibility(View.GONE);
		int dp5 = (int)(5 * DisplayUtil.getDensity());
		// With no pictures, the text takes the full width less 5dp on each side, and the image
		// area collapses to a 10px minimum.
		if (this.topic.getPictures() == null || this.topic.getPictures().size() <= 0) {
			textMaxWidth = getTheWidth() - dp5 * 2;
			imageLayout.setVisibility(View.GONE);
			thumbnailView.getImageView().setMaxHeight(10);
			leftLayout.setMinimumHeight(10);
			thumbnailView.setVisibility(View.GONE);
		} else {
			imageLayout.setVisibility(View.VISIBLE);
			// With a picture, 480px at density 2 gives 372 minus 10 = 362 for text. The first
			// picture loads as a 99px square.
			textMaxWidth = (int) ((getTheWidth() - 4 * DisplayUtil.getDensity())/ 4.76f * 3.76f) - dp5;
			int height = (int) ((getTheWidth() -  4 * DisplayUtil.getDensity())/ 4.76f * 1);
			ListViewStyles.loadThumbnail(context, thumbnailView, (Picture) this.topic.getPictures().get(0), height, height);
			thumbnailView.setVisibility(View.VISIBLE);
			leftLayout.setMinimumHeight(imageHeight);
			
			int imgNum = topic.getPictures().size();
			// The count label appears only for two or more pictures. Its size span starts at the
			// first "张" in the formatted text.
			if (imgNum > 1) {
				imageNumView.setText(StringUtils.getString(R.string.picture_num, imgNum));
				imageNumView.setVisibility(View.VISIBLE);
				int start = imageNumView.getText().toString().indexOf("张");
				ListViewStyles.setTextSizeSpan(imageNumView, start, 11 * DisplayUtil.getDensity(), 10 * DisplayUtil.getDensity());
			}
		}
		limitReplyWidth();
		
		// 设置内容
		((MTextView) contentView).setMText(EmojiUtil.parseEmoji(context, contentView,
				this.topic.getContent()), 4);
		
		// Two or more replies show the last two, oldest of the pair first. A single reply fills
		// only the first slot, and none hides the whole reply area.
		ArrayList<CommunityReply> replyList = topic.getReplyList();
		comment0View.setVisibility(View.GONE);
		comment1View.setVisibility(View.GONE);
		if (replyList != null && replyList.size() > 0) {
			commentLayout.setVisibility(View.VISIBLE);
			comment0View.setVisibility(View.VISIBLE);
			if (replyList.size() >= 2) {
				comment1View.setVisibility(View.VISIBLE);
				ListViewStyles.showReply(context, replyList.get(replyList.size() - 2),
						comment0View, textMaxWidth);
				ListViewStyles.showReply(context, replyList.get(replyList.size() - 1),
						comment1View, textMaxWidth);
			} else {
				ListViewStyles.showReply(context, replyList.get(0), comment0View, textMaxWidth);
			}
		} else {
			commentLayout.setVisibility(View.GONE);
		}
		
		praiseView.setText(topic.getPraisecount() + "");
		commentView.setText(topic.getReplycount() + "");
	}
	
	/**
	 * Counts, thumbnail visibility and `textMaxWidth` are left for the next `setData`.
	 */
	public void clearContent() {
		contentView.setText("");
		comment0View.setText("");
		comment1View.setText("");
		commentLayout.setVisibility(View.GONE);
		imageLayout.setVisibility(View.GONE);
		thumbnailView.getImageView().setImageDrawable(null);
	}
	
}
