package net.garroria.im;

/**
 * This is the value-bearing counterpart of GMCallBack, with no progress callback.
 */
public interface GMValueCallBack<T> {
    
    /**
     * 成功的回调
     */
    void onSuccess(T value);
 
    /**
     * 失败的回调
     *
     * @param error 错误码
     */
    void onError(GMError error);
}
