/*
 * Describes a device type's command set as nested lists: the set holds commands and each command
 * holds named parameters. Param.setPval is the only setter, used to fill values in before the set
 * is sent inside a SendCmd.
 */
package com.quavivio.app.all.model.response;

import java.util.List;

/** A command set of a device type: its commands, each with its parameters. */
public class TypeCmd {
    private String type;
    private List<Cmd> cmd;

    public List<Cmd> getCmd() {
        return cmd;
    }

    public static class Cmd {
        private String code;
        private String name;
        private List<Param> param;

        public List<Param> getParam() {
            return param;
        }
    }

    public static class Param {
        private String pname;
        private String pval;

        public void setPval(String pval) {
            this.pval = pval;
        }
    }

    @Override
    public String toString() {
        // Logs as the type and its command count, e.g. "gps:3 cmds", with 0 when the list is null.
        return type + ":" + (cmd == null ? 0 : cmd.size()) + " cmds";
    }
}
