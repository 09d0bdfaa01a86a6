/*
 * Holds a message's text and tags the body as type 1. It can be built from a String or from bytes,
 * or rebuilt from a Parcel by CREATOR in the reverse of writeToParcel.
 */
package net.garroria.im.chat;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 文本消息。
 */
public class GMTextMessageBody extends GMMessageBody {
    private String text;

    public GMTextMessageBody(String message) {
        this.text = message;
        setBodyType(1);
    }

    public GMTextMessageBody(byte[] data) {
        // Decodes the bytes with the platform default charset, so the resulting text depends on
        // the device's charset.
        this.text = new String(data);
        setBodyType(1);
    }

    /**
     * 从Parcel中重建消息体
     */
    private GMTextMessageBody(Parcel in) {
        // 读取消息体类型
        bodyType = in.readInt();
        // 读取消息内容
        text = in.readString();
    }

    /**
     * Writes the body type and then the text. The Parcel constructor reads them in the same order,
     * so the two must change together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // 消息体类型
        dest.writeInt(bodyType);
        // 文本消息
        dest.writeString(text);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getMessage() {
        return this.getText();
    }

    /**
     * 指示此Parcelable封送时的特殊对象类型。
     **/
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "GMTextMessageBody{" +
                "text='" + text + '\'' +
                '}';
    }

    /**
     * Android uses this to rebuild bodies from parcels. newArray only allocates an array of nulls.
     */
    public static final Parcelable.Creator<GMTextMessageBody> CREATOR = new Parcelable.Creator<GMTextMessageBody>() {
        @Override
        public GMTextMessageBody createFromParcel(Parcel in) {
            return new GMTextMessageBody(in);
        }

        @Override
        public GMTextMessageBody[] newArray(int size) {
            return new GMTextMessageBody[size];
        }
    };
}
