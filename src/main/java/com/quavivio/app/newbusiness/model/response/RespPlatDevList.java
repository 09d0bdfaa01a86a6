/*
 * Unlike most answers here, data is the device list itself, with no wrapper object.
 */
package com.quavivio.app.newbusiness.model.response;

import java.util.List;

/**
 * A page of the devices whose platform service can be renewed.
 */
public class RespPlatDevList extends RespBase {
    private List<PlatDevice> data;

    public List<PlatDevice> getData() {
        return data;
    }
}
