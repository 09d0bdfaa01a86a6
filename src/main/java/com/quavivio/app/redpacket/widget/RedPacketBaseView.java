/*
 * Gives the packet cards their shared tap behaviour. The constructor calls the subclass's
 * initViews first, so the protected views exist before any setter touches them. A tap sends one
 * detail request for the first page of shares (0, 15), registering this view with ActivityService
 * only until its own answer comes back. A successful answer starts DetailRedPacketActivity with
 * the packet. A failure shows a toast.
 */
package com.quavivio.app.redpacket.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.app.all.R;
import com.quavivio.app.all.service.ActivityService;
import com.quavivio.app.framework.app.Result;
import com.quavivio.app.redpacket.activity.DetailRedPacketActivity;
import com.quavivio.app.redpacket.util.RedPacketInfo;
import com.quavivio.app.util.StringUtils;

/**
 * A red packet card (in a topic, a reply or a chat) of the packet redPacketId. Once the packet is
 * sent, a tap asks the server for it with its first page of shares and opens its detail.
 * Subclasses inflate their layout in initViews and fill the shared views they have.
 */
public abstract class RedPacketBaseView extends FrameLayout implements View.OnClickListener,
        ActivityService.RequestCallback {
    protected Context context;
    protected LayoutInflater inflater;
    protected View view;
    protected RedPacketInfo redPacketInfo;
    protected ImageView imageView;
    protected TextView titleView, hintView, explainView;
    private String redPacketId;
    /**
     * Starts false, so taps do nothing until setRedPacketSended(true).
     */
    private boolean sended;
    /**
     * -1 means no request is pending. Any other value is the id of the latest tap's request.
     */
    private int requestId = -1;

    public RedPacketBaseView(Context context, AttributeSet attrs, int defStyle, String redPacketId) {
        super(context, attrs, defStyle);
        this.context = context;
        inflater = LayoutInflater.from(context);
        // Runs inside this constructor, before any subclass field initializer or constructor body,
        // so initViews can rely only on what this class has set.
        initViews();
        setRedPacketId(redPacketId);
        setOnClickListener(this);
    }

    protected abstract void initViews();

    public void setRedPacketId(String redPacketId) {
        this.redPacketId = redPacketId;
    }

    /** A sent packet can be opened. */
    public void setRedPacketSended(boolean sended) {
        this.sended = sended;
        // A subclass that has no hint view leaves hintView null, and only the flag changes.
        if (hintView != null) {
            hintView.setText(sended ? R.string.redpacket_view_open : R.string.redpacket_view_sending);
        }
    }

    public void setRedPacketTitle(CharSequence title, TextView.BufferType type) {
        if (titleView != null) {
            titleView.setText(title, type);
        }
    }

    @Override
    public void onClick(View v) {
        // An id of "0" counts as no packet, just like null.
        if (!sended || redPacketId == null || "0".equals(redPacketId)) {
            return;
        }
        ActivityService service = ActivityService.getInstance(context);
        // Registered per tap and removed in callback, so the view does not keep listening between
        // taps.
        service.addCallback(this);
        // A second tap before the answer replaces requestId, so only the latest request's answer
        // opens the detail.
        requestId = service.requestRedPacketDetail(hashCode(), StringUtils.getAccessToken(), redPacketId, 0, 15,
                null, null, null, 0);
    }

    @Override
    public void callback(int reqId, Result result) {
        // ActivityService answers every listener, so answers to other requests are dropped here.
        if (reqId != requestId) {
            return;
        }
        // Cleared before handling, so the same answer delivered twice is ignored the second time.
        requestId = -1;
        ActivityService.getInstance(context).removeCallback(this);
        if (result.success && result.mResult instanceof RedPacketInfo) {
            redPacketInfo = (RedPacketInfo) result.mResult;
            Intent intent = new Intent(context, DetailRedPacketActivity.class);
            intent.putExtra(DetailRedPacketActivity.EXTRA_REDPACKET_INFO, redPacketInfo);
            context.startActivity(intent);
        } else {
            // Status -10 shows the network-error text; any other failure shows the generic
            // open-failed text.
            Toast.makeText(context, result.statusCode == -10 ? R.string.network_error : R.string.redpacket_open_fail,
                    Toast.LENGTH_SHORT).show();
        }
    }
}
