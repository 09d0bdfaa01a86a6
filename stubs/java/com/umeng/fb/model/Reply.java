/* Stands in for the Umeng feedback SDK (com.umeng.fb, not served): one message of a feedback conversation. */
package com.umeng.fb.model;

public class Reply {
    public static final String TYPE_USER_REPLY = "user_reply";
    public static final String TYPE_DEV_REPLY = "dev_reply";
    public static final String STATUS_NOT_SENT = "not_sent";
    public static final String STATUS_SENT = "sent";

    public String reply_id;
    public String content;
    /** TYPE_USER_REPLY or TYPE_DEV_REPLY. */
    public String type;
    /** Milliseconds since the epoch. */
    public long created_at;
    public String status;
}
