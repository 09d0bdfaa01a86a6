/*
 * Holds the settings for one notification: title, text, icons, auto-cancel flag, badge count,
 * timestamp, a defaults bit mask and a tap intent. It travels inside an Intent as a Parcelable.
 * Setters fill it in. writeToParcel writes the fields in a fixed order, and the Parcel constructor
 * reads them back in that same order, so the two lists must always change together. CREATOR is
 * what Android calls to rebuild an instance, or an array of instances, from a Parcel.
 */
package net.garroria.im_sdk;

import android.app.Notification;
import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class IMNotificationModel implements Parcelable {

    /**
     * IMService uses this as the Intent extra key under which a model is sent and read back.
     */
    public static String TAG = IMNotificationModel.class.getCanonicalName();

    /**
     * Vibrate only, until setNotificationDefault replaces the whole mask.
     */
    private int notificationDefault = Notification.DEFAULT_VIBRATE;
    /**
     * Captured when the object is constructed, not when the notification is shown; the Parcel
     * constructor overwrites it with the sender's value.
     */
    private long currentTimeInMillSecond = System.currentTimeMillis();
    /**
     * Number shown on the app icon badge; 0 unless set.
     */
    private int badgerNum = 0;

    private PendingIntent pendingIntent;

    private String title = "";
    private String conatentText = "";
    private boolean isAutoCancel = true;
    private int smallIconID;
    private Bitmap largeIcon;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getConatentText() {
        return conatentText;
    }

    public void setConatentText(String conatentText) {
        this.conatentText = conatentText;
    }

    public int getSmallIconID() {
        return smallIconID;
    }

    public void setSmallIconID(int smallIconID) {
        this.smallIconID = smallIconID;
    }

    public Bitmap getLargeIcon() {
        return largeIcon;
    }

    public void setLargeIcon(Bitmap largeIcon) {
        this.largeIcon = largeIcon;
    }

    public boolean isAutoCancel() {
        return isAutoCancel;
    }

    public void setAutoCancel(boolean autoCancel) {
        isAutoCancel = autoCancel;
    }

    public int getBadgerNum() {
        return badgerNum;
    }

    public void setBadgerNum(int badgerNum) {
        this.badgerNum = badgerNum;
    }

    public long getCurrentTimeInMillSecond() {
        return currentTimeInMillSecond;
    }

    public void setCurrentTimeInMillSecond(long currentTimeInMillSecond) {
        this.currentTimeInMillSecond = currentTimeInMillSecond;
    }

    public int getNotificationDefault() {
        return notificationDefault;
    }

    /**
     * Builds the mask from 0, so the earlier value, including the vibrate default, is dropped and
     * all-false gives 0. Example: vibrate and sound true gives DEFAULT_VIBRATE | DEFAULT_SOUND;
     * all adds DEFAULT_ALL, which already covers the other three.
     */
    public void setNotificationDefault(boolean vibrate, boolean sound, boolean light, boolean all) {

        int notificationDefaultTemp = 0;
        if (vibrate) notificationDefaultTemp = notificationDefaultTemp | Notification.DEFAULT_VIBRATE;
        if (sound) notificationDefaultTemp = notificationDefaultTemp |   Notification.DEFAULT_SOUND;
        if (light) notificationDefaultTemp = notificationDefaultTemp | Notification.DEFAULT_LIGHTS;
        if (all) notificationDefaultTemp = notificationDefaultTemp |Notification.DEFAULT_ALL;

        this.notificationDefault = notificationDefaultTemp;
    }

    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    public void setPendingIntent(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }

    public IMNotificationModel() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.conatentText);
        dest.writeInt(this.smallIconID);
        dest.writeParcelable(this.largeIcon, flags);
        // Parcel has no boolean write here, so the flag goes out as one byte, 1 or 0, and is read
        // back as true for any nonzero byte.
        dest.writeByte(this.isAutoCancel ? (byte) 1 : (byte) 0);
        dest.writeInt(this.badgerNum);
        dest.writeLong(this.currentTimeInMillSecond);
        dest.writeInt(this.notificationDefault);
        // writeParcelable also accepts null, which reads back as null in the constructor.
        dest.writeParcelable(this.pendingIntent, flags);
    }

    /**
     * Must read in exactly the order writeToParcel writes; one field out of place shifts and
     * corrupts every field after it.
     */
    protected IMNotificationModel(Parcel in) {
        this.title = in.readString();
        this.conatentText = in.readString();
        this.smallIconID = in.readInt();
        // Bitmap's class loader is passed so the stored Parcelable type can be resolved when
        // reading.
        this.largeIcon = in.readParcelable(Bitmap.class.getClassLoader());
        this.isAutoCancel = in.readByte() != 0;
        this.badgerNum = in.readInt();
        this.currentTimeInMillSecond = in.readLong();
        this.notificationDefault = in.readInt();
        this.pendingIntent = in.readParcelable(PendingIntent.class.getClassLoader());
    }

    /**
     * Both overrides forward to the helper methods below, which build from a Parcel or allocate an
     * empty array.
     */
    public static final Creator<IMNotificationModel> CREATOR = new Creator<IMNotificationModel>() {

        @Override
        public IMNotificationModel createFromParcel(Parcel source) {
            return createModel(source);
        }

        @Override
        public IMNotificationModel[] newArray(int size) {
            return createModelArray(size);
        }

        public IMNotificationModel createModel(Parcel source) {
            return new IMNotificationModel(source);
        }

        public IMNotificationModel[] createModelArray(int size) {
            return new IMNotificationModel[size];
        }


    };


}
