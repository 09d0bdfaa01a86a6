package com.quavivio.app.util;

import net.garroria.im.chat.GMClient;

/**
 * The build's settings: which IM the messages tab uses. This build uses the GM IM (net.garroria);
 * the Hyphenate flavour of the app sets {@link #imType} to {@link #IM_HYPHENATE}.
 */
public class ConfigUtils {
    public static final String IM_GM = "gm";
    public static final String IM_HYPHENATE = "hyphenate";

    public static String imType = IM_GM;

    /** The GM version: the messages tab lists GM IM rooms (GMTabInfoActivity), else Hyphenate conversations. */
    public static boolean isGmVersion() {
        return IM_GM.equals(imType);
    }

    /** The GM IM is in use and its client has been started. */
    public static boolean isGMImEnabled() {
        return isGmVersion() && GMClient.getInstance().isInited();
    }
}
