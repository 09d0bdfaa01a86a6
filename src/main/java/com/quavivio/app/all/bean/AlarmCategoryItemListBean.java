/*
 * Wraps a server reply that lists alarm records, with an error code, a message, a success flag and
 * the data list. Each AlarmCategoryItemData holds one alarm with its device, time, speed, GPS and
 * position fields, plus a selection flag that only exists locally. Items implement Parcelable so
 * they can be passed between Android components. writeToParcel and the Parcel constructor must
 * read and write the same fields in the same order. toAlarm turns an item into an Alarm and parses
 * the GPS status text as a binary number on the way.
 */
package com.quavivio.app.all.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Alarm items of a category
 */
public class AlarmCategoryItemListBean {

    private int errorcode;
    private String msg;
    private boolean success;
    /**
     * Null until setData is called; getData does not create an empty list, so callers must check
     * for null before iterating.
     */
    private List<AlarmCategoryItemData> data;

    public int getErrorcode() {
        return errorcode;
    }

    public void setErrorcode(int errorcode) {
        this.errorcode = errorcode;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<AlarmCategoryItemData> getData() {
        return data;
    }

    public void setData(List<AlarmCategoryItemData> data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "AlarmCategoryItemListBean{" +
                "errorcode=" + errorcode +
                ", msg='" + msg + '\'' +
                ", success=" + success +
                ", data=" + data +
                '}';
    }

    /**
     * One alarm entry. The no-argument constructor leaves every field at its default, to be filled
     * through the setters.
     */
    public static class AlarmCategoryItemData implements Parcelable {

        private String id;
        /**
         * Alarm time and GPS time are kept as raw long values and are copied unchanged into Alarm
         * by toAlarm.
         */
        private long alarm_time;
        private long gps_time;
        private String dev_type;
        private String dev_name;
        private int speed;
        /**
         * Kept as text; toAlarm parses it in base 2, so it must hold only the digits 0 and 1,
         * apart from an optional sign.
         */
        private String gps_status;
        private String dir;
        private String address;
        private double lng;
        private double lat;
        private String alarm_type;
        private int alarm_type_id;
        private String imei;

        /**
         * Selection flag for the list UI. It is not written to the parcel, so an item rebuilt from
         * a Parcel always starts unselected, and toAlarm does not copy it.
         */
        private boolean isSelected;


        public AlarmCategoryItemData() {
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public long getAlarm_time() {
            return alarm_time;
        }

        public void setAlarm_time(long alarm_time) {
            this.alarm_time = alarm_time;
        }

        public long getGps_time() {
            return gps_time;
        }

        public void setGps_time(long gps_time) {
            this.gps_time = gps_time;
        }

        public String getDev_type() {
            return dev_type;
        }

        public void setDev_type(String dev_type) {
            this.dev_type = dev_type;
        }

        public String getDev_name() {
            return dev_name;
        }

        public void setDev_name(String dev_name) {
            this.dev_name = dev_name;
        }

        public int getSpeed() {
            return speed;
        }

        public void setSpeed(int speed) {
            this.speed = speed;
        }

        public String getGps_status() {
            return gps_status;
        }

        public void setGps_status(String gps_status) {
            this.gps_status = gps_status;
        }

        public String getDir() {
            return dir;
        }

        public void setDir(String dir) {
            this.dir = dir;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public double getLng() {
            return lng;
        }

        public void setLng(double lng) {
            this.lng = lng;
        }

        public double getLat() {
            return lat;
        }

        public void setLat(double lat) {
            this.lat = lat;
        }

        public String getAlarm_type() {
            return alarm_type;
        }

        public void setAlarm_type(String alarm_type) {
            this.alarm_type = alarm_type;
        }

        public int getAlarm_type_id() {
            return alarm_type_id;
        }

        public void setAlarm_type_id(int alarm_type_id) {
            this.alarm_type_id = alarm_type_id;
        }

        public boolean isSelected() {
            return isSelected;
        }

        public void setSelected(boolean selected) {
            isSelected = selected;
        }

        public String getImei() {
            return imei;
        }

        public void setImei(String imei) {
            this.imei = imei;
        }


        @Override
        public String toString() {
            return "AlarmCategoryItemData{" +
                    "id='" + id + '\'' +
                    ", alarm_time=" + alarm_time +
                    ", gps_time=" + gps_time +
                    ", dev_type='" + dev_type + '\'' +
                    ", dev_name='" + dev_name + '\'' +
                    ", speed=" + speed +
                    ", gps_status='" + gps_status + '\'' +
                    ", dir='" + dir + '\'' +
                    ", address='" + address + '\'' +
                    ", lng=" + lng +
                    ", lat=" + lat +
                    ", alarm_type='" + alarm_type + '\'' +
                    ", alarm_type_id=" + alarm_type_id +
                    ", isSelected=" + isSelected +
                    ", imei=" + imei +
                    '}';
        }

        /**
         * Returns 0 because no file descriptors are written into the parcel.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.id);
            dest.writeLong(this.alarm_time);
            dest.writeLong(this.gps_time);
            dest.writeString(this.dev_type);
            dest.writeString(this.dev_name);
            dest.writeInt(this.speed);
            dest.writeString(this.gps_status);
            dest.writeString(this.dir);
            dest.writeString(this.address);
            dest.writeDouble(this.lng);
            dest.writeDouble(this.lat);
            dest.writeString(this.alarm_type);
            dest.writeInt(this.alarm_type_id);
            dest.writeString(this.imei);
        }

        /**
         * Mirror of writeToParcel. Each read must match the type written at that position (string,
         * long, int or double), or every value after it is misread.
         */
        protected AlarmCategoryItemData(Parcel in) {
            this.id = in.readString();
            this.alarm_time = in.readLong();
            this.gps_time = in.readLong();
            this.dev_type = in.readString();
            this.dev_name = in.readString();
            this.speed = in.readInt();
            this.gps_status = in.readString();
            this.dir = in.readString();
            this.address = in.readString();
            this.lng = in.readDouble();
            this.lat = in.readDouble();
            this.alarm_type = in.readString();
            this.alarm_type_id = in.readInt();
            this.imei = in.readString();
        }

        /**
         * Required by Parcelable so Android can recreate items and typed arrays from a Parcel;
         * createFromParcel hands the work to the protected Parcel constructor.
         */
        public static final Creator<AlarmCategoryItemData> CREATOR = new Creator<AlarmCategoryItemData>() {
            @Override
            public AlarmCategoryItemData createFromParcel(Parcel source) {
                return new AlarmCategoryItemData(source);
            }

            @Override
            public AlarmCategoryItemData[] newArray(int size) {
                return new AlarmCategoryItemData[size];
            }
        };

        /**
         * Copies the display and position fields into a new Alarm; address, alarm_type_id and
         * isSelected are not carried over.
         */
        public Alarm toAlarm() {
            Alarm alarm = new Alarm();
            alarm.dev_name = this.dev_name;
            alarm.dev_type = this.dev_type;
            alarm.alarm_type = this.alarm_type;
            alarm.alarm_time = this.alarm_time;
            alarm.gps_time = this.gps_time;
            alarm.speed = this.speed;
            alarm.dir = this.dir;
            // Parses gps_status as binary, so "101" becomes 5 and "11" becomes 3; a null, empty or
            // non-binary value throws NumberFormatException out of toAlarm.
            alarm.gps_status = Integer.valueOf(this.gps_status,2);
            alarm.lat = this.lat;
            alarm.lng = this.lng;
            alarm.imei = this.imei;
            alarm.id = this.id;
            return alarm;
        }
    }
}
