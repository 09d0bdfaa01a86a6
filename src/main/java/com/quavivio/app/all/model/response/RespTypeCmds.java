/*
 * Reply wrapper whose data is the list of TypeCmd command sets returned for one device type.
 */
package com.quavivio.app.all.model.response;

import com.quavivio.app.newbusiness.model.response.RespBase;

import java.util.List;

/** The command sets of a device type. */
public class RespTypeCmds extends RespBase {
    private List<TypeCmd> data;

    public List<TypeCmd> getData() {
        return data;
    }
}
