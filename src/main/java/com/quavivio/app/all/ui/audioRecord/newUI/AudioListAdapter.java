/*
 * Shows a device's voice recordings in a RecyclerView. setData walks the conversation's loaded
 * messages, keeps those with voice bodies, wraps each in an AudioItem and puts it at the front, so
 * the rows come out in reverse message order. The first row is shown as live while the record
 * state is one of the two recording states. The adapter keeps no link to the conversation, so new
 * messages appear only when setData runs again.
 */
package com.quavivio.app.all.ui.audioRecord.newUI;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavivio.app.all.R;

import net.garroria.im.chat.GMConstant;
import net.garroria.im.chat.GMConversation;
import net.garroria.im.chat.GMMessage;
import net.garroria.im.chat.GMVoiceMessageBody;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The recordings of a device: the voice clips of its voice room, the newest first; while the
 * device records, the newest is marked as the one being recorded. A click plays a clip
 * (AudioOldActivity).
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.Holder> {

    /** One recording: a voice message of the room. */
    public static class AudioItem {
        private final GMMessage message;

        public AudioItem(GMMessage message) {
            this.message = message;
        }

        /** Sent from this phone (not a recording of the device). */
        public boolean isOwnMessage() {
            return message.getDirection() == GMConstant.MsgDirection.SEND;
        }

        /** Where its sound is: the local file once downloaded, else its address. */
        public String getSource() {
            // The cast holds for items made by setData, which admits only GMVoiceMessageBody
            // bodies; an AudioItem built from another body type throws ClassCastException here.
            GMVoiceMessageBody body = (GMVoiceMessageBody) message.getMsgBody();
            // A null or empty local path falls back to the remote path, so a clip that has not
            // been downloaded still has a source.
            return TextUtils.isEmpty(body.getLocalPath()) ? body.getRemotePath() : body.getLocalPath();
        }

        /** Its length in seconds. */
        public int getDuration() {
            return ((GMVoiceMessageBody) message.getMsgBody()).getDuration();
        }

        /** When it arrived, in ms. */
        public long getTime() {
            return message.getTimestamp();
        }
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView time;
        final TextView duration;

        Holder(View v) {
            super(v);
            time = (TextView) v.findViewById(R.id.audio_item_time);
            duration = (TextView) v.findViewById(R.id.audio_item_duration);
        }
    }

    private final Context context;
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * Replaced on each setData and compared in onBindViewHolder with the activity's two recording
     * states to decide whether the first row is live.
     */
    private int recordState;

    public AudioListAdapter(Context context) {
        this.context = context;
    }

    /** The room's voice clips as the conversation holds them, and whether the device records. */
    public void setData(GMConversation conversation, int recordState) {
        this.recordState = recordState;
        // Clearing first makes each setData a full rebuild: two calls with the same conversation
        // give the same rows, not duplicates.
        items.clear();
        if (conversation != null) {
            for (GMMessage m : conversation.getAllMessages()) {
                // Both tests must pass: a message flagged VOICE whose body is some other class is
                // skipped, which keeps the casts in AudioItem valid.
                if (m.getBodyType() == GMConstant.MsgBodyType.VOICE && m.getMsgBody() instanceof GMVoiceMessageBody) {
                    // Inserting each match at index 0 reverses the conversation's order: messages
                    // [m1, m2, m3] become rows [m3, m2, m1].
                    items.add(0, new AudioItem(m));
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_audio_record, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final AudioItem item = items.get(position);
        // Month-day and 24-hour time are taken from the ms timestamp in the device's default time
        // zone; a new formatter is made on each bind.
        holder.time.setText(new SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA).format(new Date(item.getTime())));
        // Only position 0 can be live. For example, while recording with three rows, row 0 uses
        // audio_item_live and rows 1 and 2 use audio_item_duration, both filled with the clip's
        // seconds.
        boolean live = position == 0 && (recordState == AudioListActivity.STATE_RECORDING
                || recordState == AudioListActivity.STATE_RECORDING_ALT);
        holder.duration.setText(live ? context.getString(R.string.audio_item_live, item.getDuration())
                : context.getString(R.string.audio_item_duration, item.getDuration()));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast requires that the adapter was built with an Activity context; any other
                // context throws ClassCastException on click.
                AudioOldActivity.start((Activity) context, item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
