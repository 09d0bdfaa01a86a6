/*
 * Handles three push broadcasts, chosen by action. A changed channel id is stored in
 * AllOnlineApp.sChannelID and in private preferences. Then up to two background threads bind it,
 * one to the push account and one to the device IMEI. An opened notification launches
 * FilterActivity with the message extras, and a received message is passed to GPNSIntentService.
 * Both bind tasks read the context field, which onReceive sets just before starting each thread,
 * and both stop early when AllOnlineApp.sTime is 0 or sHost is empty.
 */
package com.quavivio.app.all.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.activity.FilterActivity;
import com.quavivio.app.framework.util.StringUtils;
import com.quavivio.app.util.DeviceUtils;

/**
 * 接受GPNS推送消息
 */
public class GPNSReceiver extends BroadcastReceiver {
    /**
     * Context for the bind tasks. onReceive sets it before each thread start because the runnables
     * have no other way to reach a context.
     */
    private Context context;
    Runnable accountRegisterTask=new Runnable() {
        @Override
        public void run() {
            if (AllOnlineApp.sTime==0||StringUtils.isEmpty(AllOnlineApp.sHost)){
                return;
            }
            GpnsBinder gpnsBinder=new GpnsBinder(context);
            // Set only when the bind succeeds; a refused one leaves the flag false.
            if (gpnsBinder.bind(AllOnlineApp.pushAccount,
                    AllOnlineApp.pushPassword,
                    "account",
                    AllOnlineApp.sUniqueID,
                    AllOnlineApp.pushUmeng,
                    AllOnlineApp.sTime))
                AllOnlineApp.isBindGpns=true;

        }
    };
    Runnable channelRegisterTask=new Runnable() {
        @Override
        public void run() {
            if (AllOnlineApp.sTime==0||StringUtils.isEmpty(AllOnlineApp.sHost)){
                return;
            }
            GpnsBinder gpnsBinder=new GpnsBinder(context);
            // The channel is bound to the device IMEI together with the channel id that onReceive
            // saved.
            String imei= DeviceUtils.getImei();
            gpnsBinder.bindChannel(imei, AllOnlineApp.sChannelID);
        }
    };
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle notifyBundle = intent.getExtras();
        if (intent.getAction().equals("com.garroria.gpns.intent.CHANNEL_ID")) {
            //GPNS_ChannelID发生变更，通知客户端变更。
            AllOnlineApp.sChannelID = notifyBundle.getString("channelId");
            // 保存注册成功的 channelId到配置文件，方便其他地方取出。
            SharedPreferences settings = context.getSharedPreferences(
                    "GPNS_REG_ID",0);
            // Mode 0 is the private mode. commit writes synchronously, so the id is stored before
            // any bind thread starts.
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("GPNS_REG_ID", AllOnlineApp.sChannelID);
            editor.commit();

            //进行与账号的绑定
            if (AllOnlineApp.pushLogin&&!StringUtils.isEmpty(AllOnlineApp.pushAccount)&&
                    !StringUtils.isEmpty(AllOnlineApp.pushPassword)&&
                    !StringUtils.isEmpty(AllOnlineApp.pushUmeng)){
                // Account binding runs only when the login flag is set and the account, password
                // and umeng values are all non-empty.
                this.context=context;
                new Thread(accountRegisterTask).start();
            }
            //进行与推送通道的绑定
            if (DeviceUtils.isChannelBindNeeded()){
                this.context=context;
                new Thread(channelRegisterTask).start();
            }
        } else if (intent.getAction().equals(
                "com.garroria.gpns.intent.NOTIFICATION_OPENED")) {

            String gnpsPushMsg = notifyBundle.getString("gnpsPushMsg");
            String content = notifyBundle.getString("content");
            Intent msgIntent = new Intent(context, FilterActivity.class);
            msgIntent.putExtra("gnps_msg", gnpsPushMsg);
            msgIntent.putExtra("same_msg", content);
            // A receiver's context is not an Activity, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            msgIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(msgIntent);
        } else if (intent.getAction().equals(
                "com.garroria.gpns.intent.MESSAGE_RECEIVED")) {

            GPNSIntentService.start(context, intent);
        }

    }
}
