/*
 * Holds an address and a coordinate pair, with no range check on either number. The parcel layout
 * is the body type int, then the address string, then latitude and longitude as doubles.
 * writeToParcel and the private constructor must list the same four values in the same order, or
 * every value after the first mismatch is read from the wrong place.
 */
package net.garroria.im.chat;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 位置消息体: an address with its latitude and longitude, body type 4.
 */
public class GMLocationMessageBody extends GMMessageBody {
    private String address;
    private double latitude;
    private double longitude;

    public GMLocationMessageBody(String address, double latitude, double longitude) {
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
        setBodyType(BODYTYPE_LOCATION);
    }

    /**
     * Reads bodyType from the parcel directly rather than through setBodyType, keeping the type
     * that was written.
     */
    private GMLocationMessageBody(Parcel in) {
        bodyType = in.readInt();
        address = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(bodyType);
        dest.writeString(address);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "GMLocationMessageBody{address='" + address + "', latitude=" + latitude + ", longitude=" + longitude + '}';
    }

    public static final Parcelable.Creator<GMLocationMessageBody> CREATOR = new Parcelable.Creator<GMLocationMessageBody>() {
        @Override
        public GMLocationMessageBody createFromParcel(Parcel in) {
            return new GMLocationMessageBody(in);
        }

        @Override
        public GMLocationMessageBody[] newArray(int size) {
            return new GMLocationMessageBody[size];
        }
    };
}
