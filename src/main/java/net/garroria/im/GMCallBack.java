package net.garroria.im;

/**
 * 回调接口，适用于只有简单成功失败回调的场景
 * {@link #onSuccess()} - 成功<br/>
 * {@link #onError(GMError)} - 失败如出错<br/>
 * {@link #onProgress(int, String)} - 一些操作的进度，如文件下载
 */
public interface GMCallBack {
   /**
    * 成功的回调
    */
   void onSuccess();
 
   /**
    * 失败的回调
    *
    * @param error 错误码
    */
   void onError(GMError error);
 
   /**
    * 进行中的回调
    *
    * @param progress 进度
    * @param status 附加状态信息
    */
   void onProgress(int progress, String status);
}
