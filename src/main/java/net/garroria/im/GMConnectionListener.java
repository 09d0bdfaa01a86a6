package net.garroria.im;

import net.garroria.im.chat.GMConstant;

/**
 * 连接状态监听器
 */

public interface GMConnectionListener {

    /**
     * @param connectionState 新的连接状态
     */
    void onConnStateChanged(GMConstant.ConnectionState connectionState);
}
