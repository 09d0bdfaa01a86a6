package net.garroria.im;

/**
 * 联系人回调
 */

public interface GMContactListener {
    /**
     * 联系人新增
     * @param friendId       好友id
     */
    void onContactAdded(long friendId);

    /**
     * 联系人删除
     * @param friendId 好友id
     */
    void onContactDeleted(long friendId);

    /**
     * 添加好友请求
     *
     * @param friendId        好友id
     * @param reason      操作原因
     */
    void onContactInvited(long friendId, String reason);

    /**
     * 对方拒绝好友请求
     * @param friendId         好友id
     */
    void onFriendRequestDeclined(long friendId);

    /**
     * 对方接受好友请求
     * @param friendId         好友id
     */
    void onFriendRequestAccepted(long friendId);
}
