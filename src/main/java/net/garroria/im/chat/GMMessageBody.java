/*
 * Abstract base for message bodies that carries an int body type code, one of the BODYTYPE
 * constants 1 to 8, and leaves parceling to subclasses.
 */
package net.garroria.im.chat;

import android.os.Parcelable;

public abstract class GMMessageBody implements Parcelable {
    public static final int BODYTYPE_TEXT = 1;
    public static final int BODYTYPE_IMAGE = 2;
    public static final int BODYTYPE_VIDEO = 3;
    public static final int BODYTYPE_LOCATION = 4;
    public static final int BODYTYPE_VOICE = 5;
    public static final int BODYTYPE_FILE = 6;
    public static final int BODYTYPE_CUSTOM = 7;
    public static final int BODYTYPE_CMD = 8;

    /**
     * setBodyType stores any int without checking it against the constants.
     */
    protected int bodyType;

    public int getBodyType() {
        return bodyType;
    }

    public void setBodyType(int type) {
        bodyType = type;
    }
}
