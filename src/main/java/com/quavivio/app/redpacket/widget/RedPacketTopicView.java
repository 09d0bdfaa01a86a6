/*
 * Topic red packet view that shows an allocation range and a location. setData copies a
 * RedPacketInfo into the view. A range of zero selects the no-range background and hides both the
 * range and the location text. A nonzero range writes the formatted distance into the range text
 * and shows a location name, falling back to a default string. Clicking the location opens the map
 * activity with the same info attached, and the setters rely on the views that initViews binds.
 */
package com.quavivio.app.redpacket.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavivio.app.all.R;
import com.quavivio.app.redpacket.activity.RedPacketMapActivity;
import com.quavivio.app.redpacket.util.DistanceFormatter;
import com.quavivio.app.redpacket.util.RedPacketExtendInfo;
import com.quavivio.app.redpacket.util.RedPacketInfo;

public class RedPacketTopicView extends RedPacketBaseView {

	private ImageView backgroundView;

	private TextView rangeView;

	private TextView locationView;

	public RedPacketTopicView(Context context, AttributeSet attrs) {
		// Layout-inflation constructor; the packet id starts as "0" until setData sets it from the
		// info.
		this(context, attrs, "0");
	}

	public RedPacketTopicView(Context context, String redPacketId) {
		this(context, null, redPacketId);
	}

	public RedPacketTopicView(Context context, AttributeSet attrs, String redPacketId) {
		this(context, attrs, 0, redPacketId);
	}

	public RedPacketTopicView(Context context, AttributeSet attrs, int defStyle, String redPacketId) {
		super(context, attrs, defStyle, redPacketId);
	}

	@Override
	protected void initViews() {
		view = inflater.inflate(R.layout.redpacket_topic_view, this);
		backgroundView = (ImageView) view.findViewById(R.id.rp_topic_bg);
		rangeView = (TextView) view.findViewById(R.id.range);
		locationView = (TextView) view.findViewById(R.id.location);

	}

	public void setRange(String range) {
		rangeView.setText(range);
	}

	private void setRangeVisibility(boolean visibility) {
		if (visibility) {
			rangeView.setVisibility(View.VISIBLE);
		} else {
			rangeView.setVisibility(View.GONE);
		}

	}

	public void setLocation(String location) {
		locationView.setText(location);
	}

	/**
	 * Takes a string resource id, which TextView.setText(int) resolves.
	 */
	public void setLocation(int location) {
		locationView.setText(location);
	}

	public void setLocationVisibility(boolean visibility) {
		if (visibility) {
			locationView.setVisibility(View.VISIBLE);
		} else {
			locationView.setVisibility(View.GONE);
		}
	}

	/**
	 * A null listener is ignored, so any listener set earlier stays in place.
	 */
	public void setLocationOnClickListener(OnClickListener listener) {
		if (listener != null) {
			locationView.setOnClickListener(listener);
		}
	}

	/**
	 * info must not be null, because its id is read straight away; it is declared final so the
	 * click listener below can capture it.
	 */
	public void setData(final RedPacketInfo info) {
		redPacketInfo = info;
		setRedPacketId(info.getRedpacket_id());
		setRedPacketSended(true);
		int range = info.getAlloc_range();
		// Zero means no range limit: for example, 0 picks the no-range background and hides the
		// range text, while any other value, such as 500, goes through DistanceFormatter into the
		// range-limit string.
		if (range == 0) {
			backgroundView.setImageResource(R.drawable.topic_recpacket_no_range);
			setRangeVisibility(false);
		} else {
			backgroundView.setImageResource(R.drawable.topic_redpacket_with_range);
			setRangeVisibility(true);
			String dis = DistanceFormatter.format(context, info.getAlloc_range());
			setRange(context.getString(R.string.redpacket_view_range_limit, dis));
		}
		RedPacketExtendInfo extendInfo = info.getExtend_item();
		// The non-short-circuit & still checks both coordinates; a non-numeric value is ignored
		// here.
		if (extendInfo != null && (extendInfo.getLat() != null) & (extendInfo.getLng() != null)) {
			// The coordinates are parsed but their values are not used
			try {
				Double.valueOf(extendInfo.getLat()).doubleValue();
				Double.valueOf(extendInfo.getLng()).doubleValue();
			} catch (NumberFormatException e) {
				// Unused values, so a malformed coordinate is skipped
			}
		}
		// The location follows the same zero test, so it is shown only when a range is set.
		if (range == 0) {
			setLocationVisibility(false);
		} else {
			setLocationVisibility(true);
			// A missing extend item or location name falls back to the default location name
			// resource.
			if (extendInfo != null && extendInfo.getLoc_name() != null) {
				setLocation(extendInfo.getLoc_name());
			} else {
				setLocation(R.string.redpacket_def_loc_name);
			}
		}
		setLocationOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), RedPacketMapActivity.class);
				// The whole info goes into the intent as an extra, so RedPacketInfo has to be
				// Serializable or Parcelable for this call to compile.
				intent.putExtra("redpacket_data", info);
				getContext().startActivity(intent);
			}
		});
	}

}
