/*
 * A compound view that shows a community section's logo, name, topic count and essence count,
 * inflated from a layout into itself. Every constructor runs initViews, which caches the child
 * views that the setters below write to. setData formats the topic count with the prefix stored at
 * that moment, so setCountText has to be called before setData for the prefix to show. clear
 * resets only the three texts.
 */
package com.quavivio.app.util;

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

public class SectionLogoView extends RelativeLayout {
    private ImageView logoView;// 版块logo
    private TextView sectionNameView;
    private TextView topicCountView;
    private ImageView topicCountIconView;
    private TextView essenceCountView;
    private Context context;
    private CommunitySection section;
    /**
     * Optional prefix placed before the topic count; when it is null no prefix is shown.
     */
    private String countText;

    public SectionLogoView(Context context) {
        super(context);
        this.initViews(context);
    }

    public SectionLogoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initViews(context);
    }

    public SectionLogoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initViews(context);
    }

    private void initViews(Context context) {
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        // Passing this as the root attaches the inflated children directly to this RelativeLayout.
        View view = inflater.inflate(R.layout.custom_section_logo, this);
        logoView = (ImageView) view.findViewById(R.id.sectionLogo);
        sectionNameView = (TextView) view.findViewById(R.id.sectionName);
        topicCountIconView = (ImageView) view.findViewById(R.id.topicCountIcon);
        topicCountView = (TextView) view.findViewById(R.id.topicCountTxt);
        essenceCountView = (TextView) view.findViewById(R.id.essence_count);
    }

    public void setTopicCountIcon(int res) {
        topicCountIconView.setImageResource(res);
    }

    /**
     * The logo and the topic count icon are left as they are.
     */
    public void clear() {
        sectionNameView.setText("");
        topicCountView.setText("");
        essenceCountView.setText("");
    }

    /**
     * With countText "Topics: " and a topic count of 12, the count view shows "Topics: 12"; with
     * countText null it shows "12".
     */
    public void setData(CommunitySection section) {
        this.section = section;
        sectionNameView.setText(this.section.getName());
        topicCountView
                .setText((countText != null ? countText : "") + this.section.getTopic_count() + "");
        // When the image URL is empty Glide is not called, so the logo keeps whatever image it
        // showed before.
        if (!TextUtils.isEmpty(section.getImg())) {
            Glide.with(context).load(section.getImg()).placeholder(R.drawable.ic_notify)
                    .error(R.drawable.ic_notify).into(logoView);
        }
        essenceCountView.setText(this.section.getClassic_topic_count() + "");
    }

    /**
     * The essence count keeps its own color.
     */
    public void setTextColor(int namecolor, int topiccolor) {
        sectionNameView.setTextColor(namecolor);
        topicCountView.setTextColor(topiccolor);
    }

    public void setCountText(String countText) {
        this.countText = countText;
    }

    /**
     * Only delegates to RelativeLayout, so measuring is unchanged.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
