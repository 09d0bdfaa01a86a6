/*
 * Started through start(), it reads the token, channel id and account on the main thread, runs the
 * blocking community sync on a worker thread, posts the result on EventBus and stops itself by
 * start id. START_NOT_STICKY means a killed service is not restarted to retry.
 */
package com.quavivio.app.newbusiness.service;

import android.content.Context;
import android.content.Intent;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.framework.app.Result;
import com.quavivio.app.newbusiness.model.event.LoginCommunityEvent;
import com.quavivio.app.newbusiness.ui.base.BaseServiceY;

import org.greenrobot.eventbus.EventBus;

/**
 * Logs the signed-in tracking account in to the community in the background, then posts a
 * LoginCommunityEvent telling whether it worked, and stops.
 */
public class CommonService extends BaseServiceY {

    public static void start(Context context) {
        context.startService(new Intent(context, CommonService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A missing sToken sends a null token to the sync instead of failing here.
        final String token = AllOnlineApp.sToken == null ? null : AllOnlineApp.sToken.access_token;
        final String channelId = AllOnlineApp.channelId(this);
        final String account = AllOnlineApp.sAccount;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Result result = AllOnlineApp.mApiClient.syncUserInfo(token, channelId, account);
                EventBus.getDefault().post(new LoginCommunityEvent(result.success));
                // Stopping by startId keeps the service alive if a newer start arrived meanwhile.
                stopSelf(startId);
            }
        }, "CommonService").start();
        return START_NOT_STICKY;
    }
}
