/*
 * An image body is a file body with the image type. It adds no fields, so its parcel layout is
 * exactly the parent's.
 */
package net.garroria.im.chat;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * 图片消息体: the image file, body type 2.
 */
public class GMImageMessageBody extends GMFileMessageBody {

    public GMImageMessageBody(File imageFile) {
        super(imageFile);
        setBodyType(BODYTYPE_IMAGE);
    }

    private GMImageMessageBody(Parcel in) {
        super(in);
        // Set after super(in), so the type is image whatever the parent constructor restored.
        setBodyType(BODYTYPE_IMAGE);
    }

    public static final Parcelable.Creator<GMImageMessageBody> CREATOR = new Parcelable.Creator<GMImageMessageBody>() {
        @Override
        public GMImageMessageBody createFromParcel(Parcel in) {
            return new GMImageMessageBody(in);
        }

        @Override
        public GMImageMessageBody[] newArray(int size) {
            return new GMImageMessageBody[size];
        }
    };
}
