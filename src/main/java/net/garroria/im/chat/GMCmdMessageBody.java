/*
 * Carries a command string as a message body of the command type. The parcel layout is the body
 * type int followed by the action string, and writeToParcel and the private constructor must keep
 * that order.
 */
package net.garroria.im.chat;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 透传消息体: a command passed to the receiving app and not shown, body type 8.
 */
public class GMCmdMessageBody extends GMMessageBody {
    private String action;

    public GMCmdMessageBody(String action) {
        this.action = action;
        setBodyType(BODYTYPE_CMD);
    }

    /** The command. */
    public String action() {
        return action;
    }

    /**
     * Assigns bodyType straight from the parcel rather than through setBodyType, so the type that
     * was written is restored.
     */
    private GMCmdMessageBody(Parcel in) {
        bodyType = in.readInt();
        action = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(bodyType);
        dest.writeString(action);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "GMCmdMessageBody{action='" + action + "'}";
    }

    /**
     * Parcel uses this to rebuild bodies and arrays of them.
     */
    public static final Parcelable.Creator<GMCmdMessageBody> CREATOR = new Parcelable.Creator<GMCmdMessageBody>() {
        @Override
        public GMCmdMessageBody createFromParcel(Parcel in) {
            return new GMCmdMessageBody(in);
        }

        @Override
        public GMCmdMessageBody[] newArray(int size) {
            return new GMCmdMessageBody[size];
        }
    };
}
