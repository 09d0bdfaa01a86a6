/*
 * Holds a device's working mode as read from the server and lets screens tell two modes apart by
 * value. equals compares mode, status, sub_mode, the next report time, content, IMEI and the
 * preset, recursing into preset through same; lastMode, the interval bounds and mode_extinfo take
 * no part.
 */
package com.quavivio.app.all.model.bean;

import java.io.Serializable;

/**
 * A device's working mode as the server keeps it. mode 1: tracking, content the interval (minutes;
 * seconds on 4G01 devices); 2: by weekdays, content "days,HH:mm" (days as digits, 1 Monday to 7
 * Sunday); 3 with sub_mode 0: timed, content "locMode|startSec|interval|endSec"; 4: set by command
 * sets; others: alarm clock, content "HH:mm,HH:mm,...". status 1: the mode is known. preset is the
 * mode last set that the device has not taken yet (null: none).
 */
public class DevMode implements Serializable {
    private static final long serialVersionUID = 1L;
    public int mode;
    public int status;
    public int lastMode;
    public int sub_mode;
    public int max_interval;
    public int min_interval;
    public String content;
    public String imei;
    public String mode_extinfo;
    /** When the device reports next, in seconds. */
    public long next_online_utc;
    public DevMode preset;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DevMode)) return false;
        DevMode m = (DevMode) o;
        return mode == m.mode && status == m.status && sub_mode == m.sub_mode && next_online_utc == m.next_online_utc
                && same(content, m.content) && same(imei, m.imei) && same(preset, m.preset);
    }

    @Override
    public int hashCode() {
        // Uses only fields that equals also compares, so modes that are equal always hash alike.
        return mode * 31 + (content == null ? 0 : content.hashCode());
    }

    private static boolean same(Object a, Object b) {
        // Null-tolerant equality: two nulls match, a null and a value never do.
        return a == null ? b == null : a.equals(b);
    }
}
