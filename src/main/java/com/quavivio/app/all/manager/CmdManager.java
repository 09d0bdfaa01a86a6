/*
 * Single enum instance holding the current command set and device type; callers set both before
 * getSendCmd builds a command from them.
 */
package com.quavivio.app.all.manager;

import com.google.gson.Gson;
import com.quavivio.app.all.model.response.SendCmd;
import com.quavivio.app.all.model.response.TypeCmd;

import java.util.Collections;

/** Keeps the command set loaded for a device type, and makes the commands to send from it. */
public enum CmdManager {
    INSTANCE;

    private TypeCmd typeCmd;
    private String devType;

    public void setTypeCmd(TypeCmd typeCmd) {
        this.typeCmd = typeCmd;
    }

    public void setDevType(String devType) {
        this.devType = devType;
    }

    /** A copy of the loaded command set to fill in and send; null while none is loaded. */
    public SendCmd getSendCmd() {
        if (typeCmd == null) {
            return null;
        }
        Gson gson = new Gson();
        // The Gson round trip makes a deep copy, so filling in the returned command leaves the
        // loaded set unchanged; the list holds exactly that one copy and cannot be resized.
        return new SendCmd(devType, Collections.singletonList(gson.fromJson(gson.toJson(typeCmd), TypeCmd.class)));
    }
}
