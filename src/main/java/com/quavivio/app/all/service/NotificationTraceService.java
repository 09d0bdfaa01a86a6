/*
 * Polls a system message count once a minute while started and shows it in the notification bar.
 * onCreate registers the service as an ActivityService callback, onStartCommand sets started and
 * posts the first poll, and pollRunnable sends a request whose id is kept in pendingRequestId.
 * callback accepts only responses with that id. Status -10 retries after the interval, and a 2536
 * reply shows the count on success and schedules the next poll. Any other matching reply schedules
 * nothing, which ends the polling.
 */
package com.quavivio.app.all.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.bean.CommunityCommentCount;
import com.quavivio.app.framework.app.Result;
import com.quavivio.app.framework.util.NotificationUtil;

/**
 * 轮询系统消息接口，以刷新通知栏中的消息计数
 */
public class NotificationTraceService extends Service implements ActivityService.RequestCallback {

    private static final String TAG = "NotiTraceService";

    /**
     * 60 * 1000 = 60000 ms, which is one minute between polls and before each retry.
     */
    private static final long POLL_INTERVAL_MS = 60 * 1000;

    private Handler handler = new Handler();

    /**
     * Set once by the first onStartCommand. schedulePoll and callback do nothing while it is
     * false.
     */
    private boolean started;

    private int pendingRequestId;

    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            pendingRequestId = traceClient.requestSystemMessageCount(hashCode(),
                    AllOnlineApp.getCommunityUser().getTicket());
        }
    };

    private ActivityService traceClient;

    public NotificationTraceService() {
    }

    public static void startTrace(Context context) {
        Intent service = new Intent(context, NotificationTraceService.class);
        context.startService(service);
    }

    public static void stopTrace(Context context) {
        context.stopService(new Intent(context, NotificationTraceService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        started = false;
        traceClient = ActivityService.getInstance(getApplicationContext());
        traceClient.addCallback(this);
        // started is still false here, so this call posts nothing. The first poll comes from
        // onStartCommand.
        schedulePoll();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(pollRunnable);
        // Reset so that a response to the last request can no longer match.
        pendingRequestId = -1;
        traceClient.removeCallback(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated start commands do not add a second poll chain.
        if (!started) {
            started = true;
            schedulePoll();
        }
        //返回值1代表被系统杀掉后会重新启动
        return START_STICKY;
    }

    public void schedulePoll() {
        if (!started) {
            return;
        }
        handler.postDelayed(pollRunnable, POLL_INTERVAL_MS);
    }

    @Override
    public void callback(int requestId, Result result) {
        if (!started) {
            return;
        }
        // A -10 status retries only for this service's own pending request.
        if (result.statusCode == -10 && requestId == pendingRequestId) {
            //try again later
            handler.postDelayed(pollRunnable, POLL_INTERVAL_MS);
        } else {
            if (result.apiCode == 2536) {
                if (requestId == pendingRequestId) {
                    if (result.success) {
                        CommunityCommentCount count = (CommunityCommentCount) result.mResult;
                        NotificationUtil.showMessageCount(getApplicationContext(), count);
                    }
                    //继续轮询
                    handler.postDelayed(pollRunnable, POLL_INTERVAL_MS);
                }
            }
        }
    }
}
