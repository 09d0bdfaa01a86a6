package net.garroria.im;

/**
 * 客户端回调接口
 */

public interface GMClientCallback {
    /**
     * http回调
     *
     * @param errCode     错误码
     * @param errMsg      错误信息
     * @param requestType 请求类型
     */
    void onHttpResponse(int errCode, String errMsg, int requestType);

    /**
     * 用户被服务器移除
     */
    void userAccountDidRemoveFromServer();

    /**
     * 用户被服务器禁用
     */
    void userDidForbidByServer();

    /**
     * 用户自动登录完成
     */
    void autoLoginDidCompleteWithError(int error);
}
