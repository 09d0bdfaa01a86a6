/*
 * Chat-style red packet view. Each constructor passes its arguments down to the four-argument base
 * constructor, and initViews fills the image, title, hint and explain fields it inherits from the
 * chat layout.
 */
package com.quavivio.app.redpacket.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavivio.app.all.R;

public class RedPacketNormalView extends RedPacketBaseView {

	public RedPacketNormalView(Context context, String redPacketId) {
		this(context, null, redPacketId);
	}

	public RedPacketNormalView(Context context, AttributeSet attrs, String redPacketId) {
		this(context, attrs, 0, redPacketId);
	}

	public RedPacketNormalView(Context context, AttributeSet attrs, int defStyle, String redPacketId) {
		super(context, attrs, defStyle, redPacketId);
	}

	@Override
	protected void initViews() {
		// Passing this as the root attaches the inflated layout to this view and returns this
		// view, so the lookups below search the new children.
		view = inflater.inflate(R.layout.redpacket_chat_view, this);
		imageView = (ImageView) view.findViewById(R.id.imageViewRedpacket);
		titleView = (TextView) view.findViewById(R.id.redpacketTitle);
		hintView = (TextView) view.findViewById(R.id.redpacketHint);
		explainView = (TextView) view.findViewById(R.id.redpacketExplain);
	}

}
