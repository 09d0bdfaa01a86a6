/*
 * Wraps the list of alarm categories. Only the items are Parcelable, so a single category can go
 * into an Intent or Bundle but the wrapper cannot. Each item writes its eight fields in a fixed
 * order and reads them back in that same order through CREATOR.
 */
package com.quavivio.app.all.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * The alarm categories of an account or device: one item per alarm type with its count and the
 * time of its newest alarm (seconds).
 */
public class AlarmCategoryListBean {
    private List<AlarmCategoryItem> data;

    public List<AlarmCategoryItem> getData() {
        // Null unless filled from outside the class.
        return data;
    }

    /**
     * One category. An alias item stands for several types together (the "other" row): it shows
     * alarm_type_alias and counts in alarm_num_alias.
     */
    public static class AlarmCategoryItem implements Parcelable {
        private String alarm_type;
        private int alarm_type_id;
        private int alarm_num;
        private long send_time;
        private String user_name;
        private boolean alias;
        private String alarm_type_alias;
        private int alarm_num_alias;

        /**
         * Empty constructor for building an item field by field through the setters.
         */
        public AlarmCategoryItem() {
        }

        public String getAlarm_type() {
            return alarm_type;
        }

        public int getAlarm_type_id() {
            return alarm_type_id;
        }

        public void setAlarm_type_id(int alarm_type_id) {
            this.alarm_type_id = alarm_type_id;
        }

        public int getAlarm_num() {
            return alarm_num;
        }

        public void setAlarm_num(int alarm_num) {
            this.alarm_num = alarm_num;
        }

        public long getSend_time() {
            return send_time;
        }

        public void setSend_time(long send_time) {
            this.send_time = send_time;
        }

        public String getUser_name() {
            return user_name;
        }

        public void setUser_name(String user_name) {
            this.user_name = user_name;
        }

        public boolean isAlias() {
            return alias;
        }

        public void setAlias(boolean alias) {
            this.alias = alias;
        }

        public String getAlarm_type_alias() {
            return alarm_type_alias;
        }

        public void setAlarm_type_alias(String alarm_type_alias) {
            this.alarm_type_alias = alarm_type_alias;
        }

        public int getAlarm_num_alias() {
            return alarm_num_alias;
        }

        public void setAlarm_num_alias(int alarm_num_alias) {
            this.alarm_num_alias = alarm_num_alias;
        }

        /**
         * 0 means the item holds no file descriptors.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The order here must match the Parcel constructor exactly. Fields are read by
            // position, so adding, removing or reordering one on only one side shifts every later
            // value.
            dest.writeString(alarm_type);
            dest.writeInt(alarm_type_id);
            dest.writeInt(alarm_num);
            dest.writeLong(send_time);
            dest.writeString(user_name);
            // alias is written as an int. true writes 1, which reads back as 1 == 1, so true;
            // false writes 0.
            dest.writeInt(alias ? 1 : 0);
            dest.writeString(alarm_type_alias);
            dest.writeInt(alarm_num_alias);
        }

        /**
         * Rebuilds an item from a parcel written by writeToParcel, reading the same fields in the
         * same order. CREATOR calls it.
         */
        protected AlarmCategoryItem(Parcel in) {
            alarm_type = in.readString();
            alarm_type_id = in.readInt();
            alarm_num = in.readInt();
            send_time = in.readLong();
            user_name = in.readString();
            alias = in.readInt() == 1;
            alarm_type_alias = in.readString();
            alarm_num_alias = in.readInt();
        }

        /**
         * Parcelable needs this public static CREATOR field to rebuild items, and arrays of items,
         * from a parcel.
         */
        public static final Creator<AlarmCategoryItem> CREATOR = new Creator<AlarmCategoryItem>() {
            @Override
            public AlarmCategoryItem createFromParcel(Parcel source) {
                return new AlarmCategoryItem(source);
            }

            @Override
            public AlarmCategoryItem[] newArray(int size) {
                return new AlarmCategoryItem[size];
            }
        };
    }
}
