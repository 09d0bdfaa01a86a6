/*
 * Shows a red-packet chat message as a row: it inflates a sent or received layout by message
 * direction and places a RedPacketNormalView inside the bubble. Each setup then fills in the
 * packet id and a smiley-parsed title, and updates either the send status or the read receipt.
 * onFindViewById must run before onSetUpView, because the latter writes into the view the former
 * creates. Long presses are forwarded to the row's item click listener.
 */
package com.hyphenate.easeui.widget.chatrow;

import android.content.Context;
import android.text.Spannable;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavivio.app.all.R;
import com.quavivio.app.redpacket.widget.RedPacketBaseView;
import com.quavivio.app.redpacket.widget.RedPacketNormalView;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.hyphenate.easeui.utils.EaseSmileUtils;
import com.hyphenate.exceptions.HyphenateException;

public class EaseChatRowRedPacket extends EaseChatRow {
	protected View msgRlayout;
	private RedPacketBaseView redPacketBaseView;

	public EaseChatRowRedPacket(Context context, EMMessage message, int position, BaseAdapter adapter) {
		super(context, message, position, adapter);

	}

    @Override
    protected void onInflateView() {
    	inflater.inflate(message.direct() == EMMessage.Direct.RECEIVE ?
                R.layout.ease_row_received_redpacket : R.layout.ease_row_sent_redpacket, this);
    }
    
	@Override
	protected void onFindViewById() {
		msgRlayout = findViewById(R.id.msgRlayout);
		LinearLayout bubble = (LinearLayout) findViewById(R.id.bubble);
		EaseCommonUtils.getRedPacketType(message);
		// The packet id comes from a message attribute, falling back to "0" when it is absent.
		redPacketBaseView = new RedPacketNormalView(getContext(), message.getStringAttribute("caronline.ext.redpacket.id", "0"));

		redPacketBaseView.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (itemClickListener != null) {
					itemClickListener.onBubbleLongClick(message);
				}
				// Returning true consumes the long press, so no ordinary click is delivered after
				// it.
				return true;
			}
		});

		bubble.addView(redPacketBaseView);
	}

	@Override
	public void onSetUpView() {
		Spannable span = EaseSmileUtils.getSmiledText(context, EaseCommonUtils.getRedPacketMessage(getContext(),message,false), itemClickListener);
		// The id and title are written on every setup, not only at creation, so the view reflects
		// the message this call is given.
		redPacketBaseView.setRedPacketId(message.getStringAttribute("caronline.ext.redpacket.id", "0"));
		redPacketBaseView.setRedPacketTitle(span, TextView.BufferType.SPANNABLE);
		// Only SUCCESS sets the sent flag; other statuses leave whatever flag the view already
		// holds.
		if(message.status() == EMMessage.Status.SUCCESS){//发送成功，标记为已发送
			redPacketBaseView.setRedPacketSended(true);
		}

		// 发送状态与已读回执
		handleTextMessage();

	}

	/**
	 * 更新发送状态，或对收到的单聊消息发送已读回执
	 */
	protected void handleTextMessage() {
		// For outgoing messages, CREATE and FAIL show the status icon, INPROGRESS shows only the
		// spinner, and SUCCESS hides both.
		if (message.direct() == EMMessage.Direct.SEND) {
			setMessageSendCallback();
			switch (message.status()) {
			case CREATE:
				progressBar.setVisibility(View.GONE);
				statusView.setVisibility(View.VISIBLE);
				break;
			case SUCCESS:
				progressBar.setVisibility(View.GONE);
				statusView.setVisibility(View.GONE);
				break;
			case FAIL:
				progressBar.setVisibility(View.GONE);
				statusView.setVisibility(View.VISIBLE);
				break;
			case INPROGRESS:
				progressBar.setVisibility(View.VISIBLE);
				statusView.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		} else {
			// Incoming one-to-one messages get a read receipt, and the isAcked check skips those
			// already acknowledged; group messages are never acked here.
			if (!message.isAcked()) {
			    if(message.getChatType() == EMMessage.ChatType.Chat){
			        try {
			            EMClient.getInstance().chatManager().ackMessageRead(message.getFrom(), message.getMsgId());
			        } catch (HyphenateException e) {
			            // A failed receipt is only logged, and the row still renders.
			            e.printStackTrace();
			        }
			    }
			}
		}
	}

	@Override
	protected void onUpdateView() {
		// Refreshes the whole list rather than this row alone.
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onBubbleClick() {
	}
}
