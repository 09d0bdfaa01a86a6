/*
 * Adds a duration in seconds to the file body. Its parcel layout is the parent's fields followed
 * by the duration int, so the private constructor reads super(in) first and writeToParcel writes
 * through super first. A change to either side must keep that order.
 */
package net.garroria.im.chat;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * 语音消息体: the recorded file and its length in seconds, body type 5.
 */
public class GMVoiceMessageBody extends GMFileMessageBody {
    private int duration;

    /**
     * The duration stays 0 until setDuration is called.
     */
    public GMVoiceMessageBody() {
        setBodyType(BODYTYPE_VOICE);
    }

    public GMVoiceMessageBody(File voiceFile, int duration) {
        super(voiceFile);
        setBodyType(BODYTYPE_VOICE);
        this.duration = duration;
    }

    private GMVoiceMessageBody(Parcel in) {
        super(in);
        setBodyType(BODYTYPE_VOICE);
        // setBodyType runs between the parent's read and this one, but it does not touch the
        // parcel, so the duration is still the next value.
        duration = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(duration);
    }

    /** Length in seconds. */
    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public String toString() {
        return "GMVoiceMessageBody{localPath='" + localPath + "', remotePath='" + remotePath
                + "', duration=" + duration + '}';
    }

    public static final Parcelable.Creator<GMVoiceMessageBody> CREATOR = new Parcelable.Creator<GMVoiceMessageBody>() {
        @Override
        public GMVoiceMessageBody createFromParcel(Parcel in) {
            return new GMVoiceMessageBody(in);
        }

        @Override
        public GMVoiceMessageBody[] newArray(int size) {
            return new GMVoiceMessageBody[size];
        }
    };
}
