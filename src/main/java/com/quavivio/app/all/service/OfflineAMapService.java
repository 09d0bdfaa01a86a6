/*
 * Runs offline map downloads through the AMap OfflineMapManager and reports progress in one status
 * bar notification. onCreate creates the manager only when AppState.mapState is set, and it groups
 * the manager's provinces for display. Bound clients reach the service through LocalBinder and
 * call the download, pause and remove methods. Manager events and each client action post
 * MSG_REFRESH to RefreshHandler. The handler recomputes AllOnlineApp.sHasUpdate by checking every
 * downloaded or downloading city, then notifies the registered listener. The update check relies
 * on onCheckUpdate storing its answer in checkedNew before updateOfflineCityByName returns.
 */
package com.quavivio.app.all.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.RemoteViews;

import com.amap.api.maps.AMapException;
import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.amap.api.maps.offlinemap.OfflineMapProvince;
import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.R;
import com.quavivio.app.all.activity.OfflineAMapActivity;
import com.quavivio.app.all.AppState;
import com.quavivio.app.framework.app.BaseService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 离线地图下载服务
 */
public class OfflineAMapService extends Service implements OfflineMapManager.OfflineMapDownloadListener {

    public static final int MSG_REFRESH = 100;
    public OfflineMapManager offlineMapManager = null;
    private final IBinder binder = new LocalBinder();
    private BaseService.ServiceCallback listener;
    /**
     * A layout id serves as the notification id. Progress and finish notifications therefore
     * replace one entry, and onDestroy cancels it by the same value.
     */
    private int notificationId = R.layout.actionbar_layout_webview;
    private NotificationManager notificationManager;
    /**
     * Filled once in onCreate. Indices 0 to 2 hold the 概要图, 直辖市 and 港澳 groups, followed by every
     * province whose city count is other than one.
     */
    private List<OfflineMapProvince> provinces = new ArrayList<OfflineMapProvince>();
    /**
     * getCities clears and refills this list each time, so every caller holds the same list.
     */
    private ArrayList<OfflineMapCity> cities = new ArrayList<OfflineMapCity>();
    /**
     * Created on the thread that constructs the service. onDestroy sets it to null, and
     * sendRefreshMessage makes a new one when needed.
     */
    RefreshHandler refreshHandler = new RefreshHandler(this);
    /** The answer of the last update check (onCheckUpdate). */
    private boolean checkedNew;

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (AppState.mapState != null) {
            offlineMapManager = new OfflineMapManager(getApplicationContext(), this);
            buildProvinceGroups();
        } else {
            // Without map state the manager stays null and no province groups are built.
            stopService(new Intent(this, OfflineAMapService.class));
        }
    }

    public List<OfflineMapProvince> getProvinces() {
        return provinces;
    }

    public List<OfflineMapCity> getCities() {
        if (cities == null) {
            cities = new ArrayList<OfflineMapCity>();
        }
        if (cities.size() > 0) {
            cities.clear();
        }
        // Downloaded cities are added first, then the cities still downloading.
        cities.addAll(offlineMapManager.getDownloadOfflineMapCityList());
        cities.addAll(offlineMapManager.getDownloadingCityList());
        return cities;
    }

    /**
     * Calls updateOfflineCityByName on every listed city and counts the cities whose check finds a
     * newer version. sHasUpdate becomes true when at least one does.
     */
    private void updateHasUpdateFlag() {
        // This local list is the cities field that getCities refills.
        List<OfflineMapCity> cities = getCities();
        if (cities != null && cities.size() > 0) {
            if (cities != null && cities.size() > 0) {
                int count = 0;
                for (OfflineMapCity c : cities) {
                    boolean needupdate = updateOfflineCity(c.getCity());
                    if (needupdate) {
                        count++;
                    }
                }
                // Example: with three listed cities where only the second reports a newer version,
                // count is 1, so sHasUpdate becomes true.
                if (count > 0) {
                    AllOnlineApp.sHasUpdate = true;
                } else {
                    AllOnlineApp.sHasUpdate = false;
                }
            }
        } else {
            cities.clear();
            AllOnlineApp.sHasUpdate = false;
        }
    }

    /**
     * Clears checkedNew, asks the manager to check the named city, and returns what onCheckUpdate
     * stored in the meantime. A thrown exception counts as no update.
     */
    private boolean updateOfflineCity(String o) {
        try {
            checkedNew = false;
            offlineMapManager.updateOfflineCityByName(o);
        } catch (Exception ex) {
            return false;
        }
        return checkedNew;
    }

    private void buildProvinceGroups() {
        ArrayList<OfflineMapCity> directCitys = new ArrayList<OfflineMapCity>();
        ArrayList<OfflineMapCity> macaoCitys = new ArrayList<OfflineMapCity>();
        ArrayList<OfflineMapCity> overviewCitys = new ArrayList<OfflineMapCity>();
        List<OfflineMapProvince> provinceList = offlineMapManager.getOfflineMapProvinceList();
        // 添加其他省直辖市组
        provinces.add(null);//概要图
        // Placeholders keep indices 0 to 2 reserved, so the later adds go after them.
        // They are set again at the end.
        provinces.add(null);//直辖市
        provinces.add(null);//港澳

        // A province whose city count is not one keeps its own group. A single-city province is
        // sorted by name into the 港澳, 概要图 or 直辖市 group. Example: [A with 5 cities, 香港 with 1, B
        // with 1] yields [概要图, 直辖市 holding B's city, 港澳 holding 香港's city, A].
        for (int i = 0; i < provinceList.size(); i++) {
            OfflineMapProvince province = provinceList.get(i);
            if (province.getCityList().size() != 1) {
                provinces.add(province);
            } else {
                String provinceName = province.getProvinceName();
                if (provinceName.contains("香港")) {
                    macaoCitys.addAll(province.getCityList());
                    continue;
                }
                if (provinceName.contains("澳门")) {
                    macaoCitys.addAll(province.getCityList());
                    continue;
                }
                if (provinceName.contains("全国概要图")) {
                    overviewCitys.addAll(province.getCityList());
                    continue;
                }
                directCitys.addAll(province.getCityList());
            }
        }

        OfflineMapProvince overviewProvince = new OfflineMapProvince();
        overviewProvince.setProvinceName("概要图");
        overviewProvince.setCityList(overviewCitys);
        provinces.set(0, overviewProvince);

        OfflineMapProvince directProvince = new OfflineMapProvince();
        directProvince.setProvinceName("直辖市");
        directProvince.setCityList(directCitys);
        provinces.set(1, directProvince);

        OfflineMapProvince macaoProvince = new OfflineMapProvince();
        macaoProvince.setProvinceName("港澳");
        macaoProvince.setCityList(macaoCitys);
        provinces.set(2, macaoProvince);
    }

    /**
     * Copies a province's name, size, progress, state, url and code into a new city object, so a
     * province can be passed wherever a city is expected.
     */
    public OfflineMapCity toCity(OfflineMapProvince provinces) {
        OfflineMapCity city = new OfflineMapCity();
        city.setCity(provinces.getProvinceName());
        city.setSize(provinces.getSize());
        city.setCompleteCode(provinces.getcompleteCode());
        city.setState(provinces.getState());
        city.setUrl(provinces.getUrl());
        city.setCode(provinces.getProvinceCode());
        return city;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setListener(BaseService.ServiceCallback listener) {
        this.listener = listener;
    }

    public void clearListener() {
        this.listener = null;
    }

    /**
     * Posts MSG_REFRESH instead of refreshing directly, so the update check and the listener call
     * run on the handler's thread.
     */
    private void sendRefreshMessage() {
        if (refreshHandler == null) {
            refreshHandler = new RefreshHandler(this);
        }
        Message msg = refreshHandler.obtainMessage();
        msg.what = MSG_REFRESH;
        msg.sendToTarget();
    }

    /**
     * Status 0 updates the progress notification and status 4 shows the finished one. Every other
     * status only refreshes.
     */
    @Override
    public void onDownload(int status, int completeCode, String downName) {
        switch (status) {
            case 0:
                // 正在下载，更新进度通知
                if (offlineMapManager == null || offlineMapManager.getDownloadingCityList() == null) {
                    // Returning here also skips the refresh message.
                    return;
                }
                // The count passed is the number of cities still downloading.
                showDownloadNotification(offlineMapManager.getDownloadingCityList().size(), downName, completeCode);
                break;
            case 4:
                showDownloadFinishedNotification();
                break;
            default:
                break;
        }
        sendRefreshMessage();
    }

    private void showDownloadNotification(int count, String downloadingCityName, int completeCode) {

        Notification notification = new Notification();
        notification.icon = R.drawable.ic_launcher;
        notification.tickerText = getString(R.string.status_downloading);
        notification.when = System.currentTimeMillis();
        notification.number = 1;

        Intent notificationIntent = new Intent(this, OfflineAMapActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT keeps the existing pending intent and updates it on each progress
        // call.
        PendingIntent contentItent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        RemoteViews views = new RemoteViews(getPackageName(), R.layout.download_notification);
        views.setTextViewText(R.id.download_notification_text, String.format(getString(R.string.download_status), downloadingCityName, count));
        // completeCode is a percentage: 37 shows as "37%" and fills the bar to 37 of 100.
        views.setTextViewText(R.id.download_notification_ratio, String.format("%d%%", completeCode));
        views.setProgressBar(R.id.download_notification_pbar, 100, completeCode, false);
        views.setViewVisibility(R.id.download_notification_pbar_linear, View.VISIBLE);
        notification.contentView = views;
        notification.contentIntent = contentItent;

        notificationManager.notify(notificationId, notification);
    }


    private void showDownloadFinishedNotification() {
        Notification notification = new Notification();
        notification.icon = R.drawable.ic_launcher;
        notification.tickerText = getString(R.string.download_finish);
        notification.when = System.currentTimeMillis();
        notification.number = 1;

        Intent notificationIntent = new Intent(this, OfflineAMapActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_ONE_SHOT lets this pending intent fire only once.
        PendingIntent contentItent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

        RemoteViews views = new RemoteViews(getPackageName(), R.layout.download_notification);
        views.setTextViewText(R.id.download_notification_text, getString(R.string.offline_map_download_finished));
        views.setViewVisibility(R.id.download_notification_pbar_linear, View.GONE);
        notification.contentView = views;
        notification.contentIntent = contentItent;

        // Auto cancel removes the notification when it is tapped. Insistent repeats its sound
        // until it is cancelled or the notification window is opened.
        notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;
        notificationManager.notify(notificationId, notification);
    }

    /**
     * Stores the answer that updateOfflineCity returns for the city being checked.
     */
    @Override
    public void onCheckUpdate(boolean hasNew, String s) {
        checkedNew = hasNew;
    }

    @Override
    public void onRemove(boolean success, String s, String s2) {
    }

    /**
     * Returns true whenever the manager call does not throw. Failures reach the caller as
     * exceptions.
     */
    public boolean downloadCity(OfflineMapCity city) throws AMapException, NullPointerException {
        offlineMapManager.downloadByCityName(city.getCity());
        sendRefreshMessage();
        return true;
    }

    public boolean downloadProvince(OfflineMapProvince province) throws AMapException, NullPointerException {
        offlineMapManager.downloadByProvinceName(province.getProvinceName());
        sendRefreshMessage();
        return true;
    }

    public void pauseDownload() {
        offlineMapManager.pause();
        sendRefreshMessage();
    }

    public void removeCity(OfflineMapCity city) {
        offlineMapManager.remove(city.getCity());

        // After 500 ms the list is read again and only the first city with state 2 is started. An
        // exception from that start still leads to the refresh that follows.
        refreshHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                List<OfflineMapCity> cities = getCities();
                // 删除后开始下载第一个状态为2的城市
                for (OfflineMapCity city : cities) {
                    if (city.getState() == 2) {
                        try {
                            downloadCity(city);
                        } catch (AMapException e) {
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
                sendRefreshMessage();
            }
        }, 500);
    }

    /**
     * Removes the city's data before downloading it again under the same name.
     */
    public void redownloadCity(OfflineMapCity city) throws AMapException {
        offlineMapManager.remove(city.getCity());
        offlineMapManager.downloadByCityName(city.getCity());
        sendRefreshMessage();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the download notification, drops pending refreshes and delayed removeCity tasks,
        // then releases the manager.
        notificationManager.cancel(notificationId);
        if (refreshHandler != null) {
            refreshHandler.removeCallbacksAndMessages(null);
            refreshHandler = null;
        }
        if (offlineMapManager != null) {
            offlineMapManager.destroy();
            offlineMapManager = null;
        }
    }

    /**
     * Bound clients in the same process get this service instance directly from the binder.
     */
    public class LocalBinder extends Binder {

        public OfflineAMapService getService() {
            return OfflineAMapService.this;
        }
    }

    /**
     * Holds the service weakly, so queued messages do not keep a destroyed service alive.
     */
    static class RefreshHandler extends Handler {
        WeakReference<OfflineAMapService> serviceRef;

        RefreshHandler(OfflineAMapService service) {
            serviceRef = new WeakReference<OfflineAMapService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            OfflineAMapService service = serviceRef.get();
            switch (msg.what) {
                case MSG_REFRESH:
                    // Recomputes sHasUpdate before telling the listener, so the listener sees the
                    // new flag.
                    service.updateHasUpdateFlag();
                    if (service.listener != null) {
                        service.listener.onTaskResult(MSG_REFRESH, null);
                    }
                    break;
            }
        }
    }
}
