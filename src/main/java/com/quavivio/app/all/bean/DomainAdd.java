/*
 * Public fields with no logic. toString prints all four fields for logging.
 */
package com.quavivio.app.all.bean;

import java.io.Serializable;

/**
 * Hosts handed out by the domain lookup.
 */
public class DomainAdd implements Serializable {
    private static final long serialVersionUID = 1L;
    public String domainMain;
    public String domainAd;
    public long timestamp;
    /**
     * Kept as the number that was sent; its values are not interpreted here.
     */
    public int httpsFlag;

    @Override
    public String toString() {
        return "DomainAdd{domainMain=" + domainMain + ", domainAd=" + domainAd + ", timestamp=" + timestamp
                + ", httpsFlag=" + httpsFlag + "}";
    }
}
