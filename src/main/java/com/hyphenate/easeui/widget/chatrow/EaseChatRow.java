/*
 * Base for chat message rows, built as a template. The constructor calls onInflateView, then looks
 * up the progress bar and status view in what was inflated, then calls onFindViewById, so
 * subclasses must inflate into this row before doing their own lookups. setUpView rebinds the row
 * to a message and position and then calls onSetUpView. setMessageSendCallback ties the current
 * message's send status to onUpdateView, which runs on the UI thread.
 */
package com.hyphenate.easeui.widget.chatrow;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMMessage;
import com.quavivio.app.all.R;

/**
 * A row of a Hyphenate chat for one message: the subclass inflates its layout (which holds the
 * send progress "progress_bar" and the failed mark "msg_status"), finds its views and fills them
 * from the message; a sent message's progress comes back through setMessageSendCallback.
 */
public abstract class EaseChatRow extends LinearLayout {

    /** What a row tells the list of taps on its message. */
    public interface MessageListItemClickListener {
        void onBubbleLongClick(EMMessage message);
    }

    protected LayoutInflater inflater;
    protected Context context;
    protected BaseAdapter adapter;
    protected EMMessage message;
    protected int position;
    protected ProgressBar progressBar;
    protected View statusView;
    protected MessageListItemClickListener itemClickListener;

    /**
     * The abstract hooks run from this constructor, before the subclass's own field initializers
     * have run, so overrides must not rely on fields the subclass sets in their declarations.
     */
    public EaseChatRow(Context context, EMMessage message, int position, BaseAdapter adapter) {
        super(context);
        this.context = context;
        this.message = message;
        this.position = position;
        this.adapter = adapter;
        inflater = LayoutInflater.from(context);
        onInflateView();
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        statusView = findViewById(R.id.msg_status);
        onFindViewById();
    }

    /** Shows message (at position) in this row. */
    public void setUpView(EMMessage message, int position, MessageListItemClickListener itemClickListener) {
        // A recycled row can be rebound to another message here; setMessageSendCallback attaches
        // to whichever message is current when it runs.
        this.message = message;
        this.position = position;
        this.itemClickListener = itemClickListener;
        onSetUpView();
    }

    /** The row follows the sending of its message and redraws as it goes. */
    protected void setMessageSendCallback() {
        message.setMessageStatusCallback(new EMCallBack() {
            @Override
            public void onSuccess() {
                updateView();
            }

            @Override
            public void onError(int code, String error) {
                updateView();
            }

            // Progress reports are ignored; the row redraws only when sending ends, whether it
            // succeeds or fails.
            @Override
            public void onProgress(int progress, String status) {
            }
        });
    }

    private void updateView() {
        // Callbacks can arrive on another thread. Without an Activity context there is no
        // runOnUiThread, and the row is not redrawn.
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onUpdateView();
                }
            });
        }
    }

    protected abstract void onInflateView();

    protected abstract void onFindViewById();

    protected abstract void onSetUpView();

    protected abstract void onUpdateView();

    protected abstract void onBubbleClick();
}
