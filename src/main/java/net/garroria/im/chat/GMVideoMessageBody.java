/*
 * Represents a video attachment as a file body tagged with body type 3, built from a local path
 * and a size or rebuilt from a Parcel.
 */
package net.garroria.im.chat;

import android.os.Parcel;
import android.os.Parcelable;

public class GMVideoMessageBody extends GMFileMessageBody {

    public GMVideoMessageBody(Parcel in) {
        // The superclass reads its fields from the parcel first, and body type 3 is set
        // afterwards.
        super(in);
        setBodyType(3);
    }

    public long getDuration() {
        return 0;
    }

    public GMVideoMessageBody(String localPath, String attachedHint, int width, long fileSize) {
        super(localPath);
        // The cast keeps only the low 32 bits, so sizes above Integer.MAX_VALUE (2147483647) wrap
        // to a different, possibly negative, value.
        this.fileLength = (int) fileSize;
        setBodyType(3);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<GMVideoMessageBody> CREATOR = new Parcelable.Creator<GMVideoMessageBody>() {
        @Override
        public GMVideoMessageBody[] newArray(int size) {
            return new GMVideoMessageBody[size];
        }

        @Override
        public GMVideoMessageBody createFromParcel(Parcel in) {
            return new GMVideoMessageBody(in);
        }
    };
}
