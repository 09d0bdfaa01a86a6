// Stand-in for the Baidu map SDK (not served here): a navigation asked without its start or end.
package com.baidu.mapapi.navi;

public class IllegalNaviArgumentException extends Exception {
    public IllegalNaviArgumentException(String message) {
        super(message);
    }
}
