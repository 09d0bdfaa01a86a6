/*
 * Holds one text payload as a message body with type code 7 and carries it across Android Parcels.
 * The parcel holds the body type int followed by the text, and the private Parcel constructor,
 * reached through CREATOR, reads them back in that order.
 */
package net.garroria.im.chat;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 自定义消息体
 */
public class GMCustomMessageBody extends GMMessageBody {
    private String text;

    public GMCustomMessageBody(String text) {
        this.text = text;
        setBodyType(7);
    }

    private GMCustomMessageBody(Parcel in) {
        // bodyType is read from the parcel rather than set to 7, so whatever value was written
        // comes back.
        bodyType = in.readInt();
        this.text = in.readString();
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(bodyType);
        dest.writeString(this.text);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<GMCustomMessageBody> CREATOR = new Parcelable.Creator<GMCustomMessageBody>() {
        @Override
        public GMCustomMessageBody createFromParcel(Parcel source) {
            return new GMCustomMessageBody(source);
        }

        @Override
        public GMCustomMessageBody[] newArray(int size) {
            return new GMCustomMessageBody[size];
        }
    };

    @Override
    public String toString() {
        return "GMCustomMessageBody{" +
                "text='" + text + '\'' +
                '}';
    }
}
