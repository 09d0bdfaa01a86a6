/*
 * Compound view showing a section's logo, name, topic count and essence count. Callers first
 * configure the icon, text colours and count prefix, then `setData` fills the texts. The logo is
 * loaded through Glide, with the default section icon used as both placeholder and error image.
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

import com.bumptech.glide.Glide;
import com.quavivio.app.all.R;
import com.quavivio.app.newbusiness.model.response.CommunitySection;

/**
 * 版块头像以及名称、主题数、精华帖数等
 *
 */
public class SectionLogoView extends RelativeLayout {
	private Context context;
	private TextView nameView;
	private TextView topicCountView, essenceCountView;
	private ImageView topicCountIconView;
	private CommunitySection section;
	private ImageView logoImageView;
	/**
	 * Optional text put before the topic count. Null means none. It is read only in `setData`, so
	 * it must be set before that call.
	 */
	private String countPrefix;
	
	public SectionLogoView(Context context) {
		super(context);
		initViews(context);
	}

	public SectionLogoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}
	
	public SectionLogoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}
	
	private void initViews(Context context) {
		this.context = context;
		View v = LayoutInflater.from(context).inflate(R.layout.custom_section_logo, this);
		logoImageView = (ImageView) v.findViewById(R.id.sectionLogo);
		nameView = (TextView) v.findViewById(R.id.sectionName);
		topicCountIconView = (ImageView) v.findViewById(R.id.topicCountIcon);
		topicCountView = (TextView) v.findViewById(R.id.topicCountTxt);
		essenceCountView = (TextView) v.findViewById(R.id.essence_count);
	}
	
	public void setTopicCountIcon(int resId) {
		topicCountIconView.setImageResource(resId);
	}
	
	/**
	 * Only the texts are cleared; the logo image stays as it was.
	 */
	public void clearContent() {
		nameView.setText("");
		topicCountView.setText("");
		essenceCountView.setText("");
	}
	
	/**
	 * Needs a non-null section. With an empty image URL no load is started, so the logo keeps
	 * whatever it showed before.
	 */
	public void setData(CommunitySection section) {
		this.section = section;
		nameView.setText(this.section.getName());
		topicCountView.setText((countPrefix != null ? countPrefix : "") + this.section.getTopic_count() + "");
		if (!TextUtils.isEmpty(section.getImg()))
			Glide.with(context).load(section.getImg()).placeholder(R.drawable.community_section_icon).error(R.drawable.community_section_icon).into(logoImageView);
		essenceCountView.setText("" + this.section.getClassic_topic_count());	
	}
	
	/**
	 * Colours only the name and topic count; the essence count keeps its layout colour.
	 */
	public void setTextColor(int name, int count) {
		nameView.setTextColor(name);
		topicCountView.setTextColor(count);
	}
	
	public void setCountText(String prefix) {
		countPrefix = prefix;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
