/*
 * Keeps which IM the build uses in a mutable static string and answers from it. The checks compare
 * with equals, so any value other than "gm" counts as not GM.
 */
package com.quavivio.app.util;

import net.garroria.im.chat.GMClient;

/**
 * The build's settings: which IM the messages tab uses, the GM IM (net.garroria) or Hyphenate. The
 * build setting {@link #IM_TYPE} chooses the flavour; the app reads it at its start into {@link #imType}.
 */
public class ConfigUtils {
    public static final String IM_GM = "gm";
    public static final String IM_HYPHENATE = "hyphenate";
    /** The build setting (a system property, which the pom passes on: -Dim.type=hyphenate); gm when unset. */
    public static final String IM_TYPE = "im.type";

    /**
     * Static and not synchronised; anything that reads it before it is set sees gm.
     */
    public static String imType = IM_GM;

    /** The GM version: the messages tab lists GM IM rooms (GMTabInfoActivity), else Hyphenate conversations. */
    public static boolean isGmVersion() {
        return IM_GM.equals(imType);
    }

    /** The GM IM is in use and its client has been started. */
    public static boolean isGMImEnabled() {
        // Both conditions must hold: a GM build whose client has not been initialised yet still
        // reports false.
        return isGmVersion() && GMClient.getInstance().isInited();
    }
}
