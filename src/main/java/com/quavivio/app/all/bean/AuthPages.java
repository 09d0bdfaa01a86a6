/*
 * An account's allowed functions, held as a list of names.
 */
package com.quavivio.app.all.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The functions an account may use, as the server names them ("sendCommand": send commands to
 * its devices).
 */
public class AuthPages implements Serializable {
    public ArrayList<String> pages;

    /**
     * False when pages is null, or when it lacks the exact, case-sensitive name "sendCommand".
     */
    public boolean hasSendCommandAuth() {
        return pages != null && pages.contains("sendCommand");
    }
}
