// Stand-in for Umeng's update SDK (not served): no update server is asked.
package com.umeng.update;

public class UpdateConfig {

    public static void setDebug(boolean debug) {
    }
}
