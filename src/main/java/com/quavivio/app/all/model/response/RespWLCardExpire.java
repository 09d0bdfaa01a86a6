/*
 * Reply wrapper whose data holds a single string, the distribution, read through
 * Expire.getDistribute and passed back unchanged with the request for the renewal list.
 */
package com.quavivio.app.all.model.response;

import com.quavivio.app.newbusiness.model.response.RespBase;

/**
 * How the SIM cards to renew are distributed ("expired-expiring"), to be sent back with the list
 * request.
 */
public class RespWLCardExpire extends RespBase {
    private Expire data;

    public Expire getData() {
        return data;
    }

    public static class Expire {
        private String distribute;

        public String getDistribute() {
            return distribute;
        }
    }
}
