package com.quavivio.app.redpacket.util;

import java.io.Serializable;

/** A red packet that a topic or reply carries. */
public class RedPacketInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String redpacket_id;

    public String getRedpacket_id() {
        return redpacket_id;
    }
}
