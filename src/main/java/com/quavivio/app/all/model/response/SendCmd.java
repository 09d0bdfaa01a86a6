/*
 * Pairs a device type with the command sets to send it; the constructor keeps the caller's own
 * list, so later edits to it show here.
 */
package com.quavivio.app.all.model.response;

import java.util.List;

/** The commands sent to a device: a command set of its type with the parameter values filled in. */
public class SendCmd {
    private String dev_type;
    private List<TypeCmd> data;

    public SendCmd(String devType, List<TypeCmd> data) {
        this.dev_type = devType;
        this.data = data;
    }

    public List<TypeCmd> getData() {
        return data;
    }
}
