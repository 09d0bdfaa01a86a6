/*
 * Receives engine events through static methods and routes them into the GMClient singleton. Task
 * responses look up the callback parked under their task id in taskCallback, complete it and then
 * remove it; login and logout results go to the callbacks GMClient stored when the request was
 * made; connection changes go to its LongLinkConnectionListener; account events and HTTP results
 * go to the registered GMClientCallback, and push payloads are rebroadcast as an intent. Where no
 * callback or context is available, the event is dropped.
 */
package net.garroria.im.chat;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import net.garroria.im.GMCallBack;
import net.garroria.im.GMClientCallback;
import net.garroria.im.GMError;
import net.garroria.im.GMValueCallBack;
import net.garroria.im.util.GMLog;

public class GMClientCallbackJni {

    private static final String TAG = GMClientCallbackJni.class.getSimpleName();

    public static void onUpdateGPSInfoRsp(int taskId, int errCode, int nextType, long nextTime) {
        GMLog.i(TAG, "onUpdateGPSInfoRsp taskid=" + taskId + ", errCode=" + errCode
                + ", nextType=" + nextType + ", nextTime=" + nextTime);
        // An unknown or already answered task id finds no entry and the event is ignored; the
        // entry is removed after dispatch so it does not linger.
        GMValueCallBack cb = GMClient.getInstance().taskCallback.get(taskId);
        if (cb != null) {
            if (errCode == 0) {
                // Success wraps nextType and nextTime in a GMGPSResponse; failure passes only the
                // code.
                GMGPSResponse response = new GMGPSResponse();
                response.setNextType(nextType);
                response.setNextTime(nextTime);
                cb.onSuccess(response);
            } else {
                GMError gmError = new GMError(errCode);
                cb.onError(gmError);
            }
            GMClient.getInstance().taskCallback.remove(taskId);
        }
    }

    public static void onHttpResponse(int taskId, String url, int code) {
        GMLog.i(TAG, "onHttpResponse error=" + code);
        GMClientCallback cb = GMClient.getInstance().getClientCallback();
        if (cb != null) {
            cb.onHttpResponse(taskId, url, code);
        }
    }

    public static void connectionStateDidChange(int state) {
        Log.i(TAG, "connectionStateDidChange state=" + state);
        // Updates GMClient's cached connection flag and fans the change out to its listeners.
        GMClient.getInstance().getConnListener().onConnStateChanged(state);
    }

    public static void autoLoginDidCompleteWithError(int error) {
        Log.i(TAG, "autoLoginDidCompleteWithError error=" + error);
        GMClientCallback cb = GMClient.getInstance().getClientCallback();
        if (cb != null) {
            cb.autoLoginDidCompleteWithError(error);
        }
    }

    public static void userAccountDidRemoveFromServer() {
        Log.i(TAG, "userAccountDidRemoveFromServer");
        GMClientCallback cb = GMClient.getInstance().getClientCallback();
        if (cb != null) {
            cb.userAccountDidRemoveFromServer();
        }
    }

    public static void userDidForbidByServer() {
        Log.i(TAG, "userDidForbidByServer");
        GMClientCallback cb = GMClient.getInstance().getClientCallback();
        if (cb != null) {
            cb.userDidForbidByServer();
        }
    }

    public static void onLogin(int error) {
        Log.i(TAG, "onLogin error=" + error);
        GMCallBack cb = GMClient.getInstance().getLoginCallback();
        if (cb != null) {
            // Code 200 counts as success like 0: error 200 calls onSuccess, while error 5 calls
            // onError with code 5.
            if (error != 0 && error != 200) {
                cb.onError(new GMError(error));
            } else {
                cb.onSuccess();
            }
        }
    }

    public static void onLoginAnoymous(int error) {
        GMLog.i(TAG, "onLoginAnoymous error=" + error);
        GMCallBack cb = GMClient.getInstance().getAnoymousLoginCallback();
        if (cb != null) {
            if (error != 0 && error != 200) {
                cb.onError(new GMError(error));
            } else {
                cb.onSuccess();

                //预拉匿名用户信息
                GMClient.getInstance().getAnoymousUserInfo();
            }
        }
    }

    public static void onLogout(int error) {
        GMLog.i(TAG, "onLogout error=" + error);
        GMCallBack cb = GMClient.getInstance().getLogoutCallback();
        if (cb != null) {
            // Only 0 is success here; 200 is an error, unlike the login paths.
            if (error == 0) {
                cb.onSuccess();
            } else {
                cb.onError(new GMError(error));
            }
        }
    }

    public static void onGetPushServiceEnableFromServerRsp(
            int taskId, int switchType, boolean enable, int errorCode) {
        GMLog.i(TAG, "onGetPushServiceEnableFromServerRsp taskid=" + taskId
                + ", switchType=" + switchType
                + ", enable=" + enable
                + ", errorCode=" + errorCode);
        GMValueCallBack cb = GMClient.getInstance().taskCallback.get(taskId);
        if (cb != null) {
            if (errorCode == 0) {
                // The value is the enabled flag; switchType is only logged.
                cb.onSuccess(enable);
            } else {
                GMError gmError = new GMError(errorCode);
                cb.onError(gmError);
            }
            GMClient.getInstance().taskCallback.remove(taskId);
        }
    }

    public static void onSetPushNotificationSwitchToServerRsp(int taskId, int error) {
        GMLog.i(TAG, "onSetPushNotificationSwitchToServerRsp taskid=" + taskId
                + ", error=" + error);
        GMValueCallBack cb = GMClient.getInstance().taskCallback.get(taskId);
        if (cb != null) {
            if (error == 0)
                cb.onSuccess(new GMError(error));
            else
                cb.onError(new GMError(error));
            GMClient.getInstance().taskCallback.remove(taskId);
        }
    }

    public static void onPushNotification(byte[] msgs) {
        // Decoded with the platform default charset.
        String  pushMsg = new String(msgs);

        GMLog.i(TAG, "onPushNotification content=" + pushMsg);
        Context context = GMClient.getInstance().getContext();
        // Before init the context is null and the push is dropped.
        if (context != null) {
            Intent intent = new Intent();
            intent.setAction("com.quavivio.app.ON_PUSH_NOTIFICATION");
            // Limited to the app's own package, so only its receivers get the broadcast; the text
            // travels in the im_push_msg extra.
            intent.setPackage(context.getPackageName());
            intent.putExtra("im_push_msg", pushMsg);
            context.sendBroadcast(intent);
        }
    }
}
