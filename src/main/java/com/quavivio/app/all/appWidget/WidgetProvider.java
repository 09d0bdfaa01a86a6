/*
 * Drives the home-screen widget. onUpdate wires every button to a broadcast aimed back at this
 * provider and binds the device list to WidgetListViewService; onReceive dispatches those
 * broadcasts. Item clicks open the device screen, and update broadcasts carry a type code that
 * switches between the login prompt, message and data panels. Previous and next move the shared
 * AppState.currentDeviceIndex and ask the list to redraw, while fence and refresh requests go to
 * WidgetUpdateStateService as string extras. Lifecycle callbacks log analytics events and start or
 * stop that service.
 */
package com.quavivio.app.all.appWidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.AppState;
import com.quavivio.app.all.DeviceManager;
import com.quavivio.app.all.R;
import com.quavivio.app.all.activity.BootActivity;
import com.quavivio.app.all.activity.SearchActivity;
import com.quavivio.app.all.activity.TabActionActivity;
import com.quavivio.app.all.bean.Device;
import com.quavivio.app.util.AppSettings;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

/**
 * 桌面功能Provider
 */

public class WidgetProvider extends AppWidgetProvider {
    /**
     * Custom actions. Each is set on a broadcast targeted at this class, and onReceive compares
     * getAction() against them to pick a branch.
     */
    public static final String ACTION_APPWIDGET_LOGIN= "com.quavivio.app.all.appWidget.action.APPWIDGET_LOGIN";
    public static final String ACTION_APPWIDGET_ITEM_CLICK = "com.quavivio.app.all.appWidget.action.APPWIDGET_ITEM_CLICK";
    public static final String ACTION_APPWIDGET_UPDATE = "com.quavivio.app.all.appWidget.action.APPWIDGET_UPDATE";
    public static final String ACTION_APPWIDGET_PREVIOUS = "com.quavivio.app.all.appWidget.action.APPWIDGET_PREVIOUS";
    public static final String ACTION_APPWIDGET_NEXT = "com.quavivio.app.all.appWidget.action.APPWIDGET_NEXT";
    public static final String ACTION_APPWIDGET_SEARCH = "com.quavivio.app.all.appWidget.action.APPWIDGET_SEARCH";
    public static final String ACTION_APPWIDGET_SET_FENCE = "com.quavivio.app.all.appWidget.action.APPWIDGET_SET_FENCE";
    public static final String ACTION_APPWIDGET_CANCEL_FENCE = "com.quavivio.app.all.appWidget.action.APPWIDGET_CANCEL_FENCE";
    public static final String ACTION_APPWIDGET_REFRESHE = "com.quavivio.app.all.appWidget.action.APPWIDGET_REFRESHE";
    
    public int minWidth;
    public int minHeight;
    
    /**
     * Same singleton the list factory reads, so the paging bounds here match the checks in
     * getViewAt.
     */
    private DeviceManager deviceManager = DeviceManager.getInstance();
    
    /**
     * Logs an analytics event for a removed widget instance; nothing else is released here.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("ev_function", "删除桌面小窗口控件");
        MobclickAgent.onEvent(context, "ev_function",map);
    }
    /**
     * Runs when the last instance is removed, so the update service is stopped along with the
     * analytics event.
     */
    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("ev_function", "全部删除桌面小窗口控件");
        MobclickAgent.onEvent(context, "ev_function",map);
        context.stopService(new Intent(context, WidgetUpdateStateService.class));
        context.stopService(new Intent(context, WidgetUpdateStateService.class));
    }
    /**
     * Starts the update service for the first instance, but only if AppState.isWidgetAdded reports
     * one present.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("ev_function", "添加桌面小窗口控件");
        MobclickAgent.onEvent(context, "ev_function",map);
        if (AppState.isWidgetAdded(context, WidgetProvider.class)) {
            context.startService(new Intent(context, WidgetUpdateStateService.class));
        }
    }
    /**
     * super.onReceive runs first, so standard widget broadcasts still reach onUpdate, onDeleted,
     * onEnabled and onDisabled; those broadcasts then also fall into the final else branch. A null
     * action throws inside the try and is only logged.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        try {
            ComponentName componentName = new ComponentName(context, WidgetProvider.class);
            // A fresh RemoteViews collects the changes of a single branch.
            // partiallyUpdateAppWidget merges them into the existing views and keeps the click
            // intents and remote adapter from onUpdate, which a full updateAppWidget would
            // replace.
            RemoteViews widget_ll = new RemoteViews(context.getPackageName(), R.layout.widget_main);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            if (intent.getAction().equals(ACTION_APPWIDGET_ITEM_CLICK)) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("ev_function", "桌面小窗口条目点击");
                MobclickAgent.onEvent(context, "ev_function",map);
                // getViewAt put this Device into the row's fill-in intent, which was merged into
                // the item-click template.
                Device laster = (Device) intent.getSerializableExtra("device");
                openDevice(context, laster);
            } else if (intent.getAction().equals(ACTION_APPWIDGET_UPDATE)){
            	// Type 0 shows the data panel and reloads the list, and 1 shows the login prompt.
            	// Types 2 to 5 and 8 show a message in data_tips with the other panels hidden,
            	// while 6 and 7 hide or show the search and turn rows. A missing extra (-1) or any
            	// other value changes nothing.
            	int type = intent.getIntExtra("type", -1);
            	if(type == 0){
            		widget_ll.setViewVisibility(R.id.login_tips, View.GONE);
                    widget_ll.setViewVisibility(R.id.data_tips, View.GONE);
                    widget_ll.setViewVisibility(R.id.data_show_ll, View.VISIBLE);
                    int ids[] =appWidgetManager.getAppWidgetIds(componentName);
                    appWidgetManager.partiallyUpdateAppWidget(ids, widget_ll);
                    // Notifying car_info_lv makes the factory run onDataSetChanged and getViewAt
                    // again.
                    appWidgetManager.notifyAppWidgetViewDataChanged(ids, R.id.car_info_lv);
            	}else if(type == 1){
            		widget_ll.setTextViewText(R.id.login_tips, context.getResources().getString(R.string.login_tips));
                    widget_ll.setViewVisibility(R.id.login_tips, View.VISIBLE);
                    widget_ll.setViewVisibility(R.id.data_tips, View.GONE);
                    widget_ll.setViewVisibility(R.id.data_show_ll, View.GONE);
            		appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), widget_ll);
            	}else if(type == 2){
            	    widget_ll.setTextViewText(R.id.data_tips, context.getResources().getString(R.string.logining));
            	    widget_ll.setViewVisibility(R.id.login_tips, View.GONE);
            	    widget_ll.setViewVisibility(R.id.data_tips, View.VISIBLE);
                    widget_ll.setViewVisibility(R.id.data_show_ll, View.GONE);
                    appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), widget_ll);
            	}else if(type == 3){
            	    widget_ll.setTextViewText(R.id.data_tips, context.getResources().getString(R.string.no_data));
            	    widget_ll.setViewVisibility(R.id.login_tips, View.GONE);
            	    widget_ll.setViewVisibility(R.id.data_tips, View.VISIBLE);
                    widget_ll.setViewVisibility(R.id.data_show_ll, View.GONE);
                    appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), widget_ll);
            	}else if(type == 4){
            	    widget_ll.setTextViewText(R.id.data_tips, context.getResources().getString(R.string.loading_set_fence_my));
            	    widget_ll.setViewVisibility(R.id.login_tips, View.GONE);
            	    widget_ll.setViewVisibility(R.id.data_tips, View.VISIBLE);
                    widget_ll.setViewVisibility(R.id.data_show_ll, View.GONE);
                    appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), widget_ll);
            	}else if(type == 5){
            	    widget_ll.setTextViewText(R.id.data_tips, context.getResources().getString(R.string.network_error));
            	    widget_ll.setViewVisibility(R.id.login_tips, View.GONE);
            	    widget_ll.setViewVisibility(R.id.data_tips, View.VISIBLE);
                    widget_ll.setViewVisibility(R.id.data_show_ll, View.GONE);
                    appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), widget_ll);
            	}else if(type == 6){
            	    widget_ll.setViewVisibility(R.id.search_rl, View.GONE);
            	    widget_ll.setViewVisibility(R.id.turn_rl, View.GONE);
                    appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), widget_ll);
            	}else if(type == 7){
            	    widget_ll.setViewVisibility(R.id.search_rl, View.VISIBLE);
            	    widget_ll.setViewVisibility(R.id.turn_rl, View.VISIBLE);
                    appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), widget_ll);
            	}else if(type == 8){
            	    widget_ll.setTextViewText(R.id.data_tips, context.getResources().getString(R.string.much_devices));
            	    widget_ll.setViewVisibility(R.id.login_tips, View.GONE);
            	    widget_ll.setViewVisibility(R.id.data_tips, View.VISIBLE);
                    widget_ll.setViewVisibility(R.id.data_show_ll, View.GONE);
                    appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), widget_ll);
            	}
            } else if (intent.getAction().equals(ACTION_APPWIDGET_LOGIN)) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("ev_function", "桌面小窗口登录");
                MobclickAgent.onEvent(context, "ev_function",map);
                openLogin(context);
            } else if (intent.getAction().equals(ACTION_APPWIDGET_PREVIOUS)) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("ev_function", "桌面小窗口上一个");
                MobclickAgent.onEvent(context, "ev_function",map);
                // The index moves only inside 0..count-1. Example with 3 devices: at index 0 the
                // first-device toast is shown; at index 2 the index becomes 1 and the list is
                // notified, so getViewAt draws device 1.
                if(AppState.currentDeviceIndex>0){
                    AppState.currentDeviceIndex --;
                    int ids[] =appWidgetManager.getAppWidgetIds(componentName);
                    appWidgetManager.notifyAppWidgetViewDataChanged(ids, R.id.car_info_lv);
                }else{
                    // Duration 0 is Toast.LENGTH_SHORT.
                    Toast.makeText(context, context.getString(R.string.the_first), 0).show();
                }
            } else if (intent.getAction().equals(ACTION_APPWIDGET_NEXT)) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("ev_function", "桌面小窗口下一个");
                MobclickAgent.onEvent(context, "ev_function",map);
                // At index count-1, e.g. 2 of 3 devices, the last-device toast is shown instead of
                // moving.
                if(AppState.currentDeviceIndex < deviceManager.getDeviceCount() -1){
                    AppState.currentDeviceIndex ++;
                    int ids[] =appWidgetManager.getAppWidgetIds(componentName);
                    appWidgetManager.notifyAppWidgetViewDataChanged(ids, R.id.car_info_lv);
                }else{
                    Toast.makeText(context, context.getString(R.string.the_last), 0).show();
                }
            } else if (intent.getAction().equals(ACTION_APPWIDGET_SEARCH)) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("ev_function", "桌面小窗口搜索");
                MobclickAgent.onEvent(context, "ev_function",map);
                openSearch(context);
            } else if (intent.getAction().equals(ACTION_APPWIDGET_SET_FENCE)) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("ev_function", "桌面小窗口设置围栏");
                MobclickAgent.onEvent(context, "ev_function",map);
                // Setting and cancelling a fence use the same service; the string extra
                // isOpenFence of "1" or "0" tells them apart.
                Intent intent2 = new Intent(context, WidgetUpdateStateService.class);
                intent2.putExtra("isOpenFence", "1");
                context.startService(intent2);
            } else if (intent.getAction().equals(ACTION_APPWIDGET_CANCEL_FENCE)) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("ev_function", "桌面小窗口取消围栏");
                MobclickAgent.onEvent(context, "ev_function",map);
                Intent intent2 = new Intent(context, WidgetUpdateStateService.class);
                intent2.putExtra("isOpenFence", "0");
                context.startService(intent2);
            } else if (intent.getAction().equals(ACTION_APPWIDGET_REFRESHE)) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("ev_function", "桌面小窗口刷新");
                MobclickAgent.onEvent(context, "ev_function",map);
                // Sends manualRefresh "1", which the other starts of this service (from onEnabled
                // and getCount) do not carry.
                Intent intent2 = new Intent(context, WidgetUpdateStateService.class);
                intent2.putExtra("manualRefresh", "1");
                context.startService(intent2);
            } else {
                // Any other action, including the system's own widget broadcasts, reads the logout
                // flag from the multi-process preferences. The flag defaults to "0" when the key
                // is missing or the preferences object is null. Only "1" switches to the login
                // prompt; otherwise an empty partial update is sent.
                SharedPreferences shared = MultiprocessSharedPreferences.getSharedPreferences(context,
                        "multi_process_property_file", Context.MODE_PRIVATE);
                String isLogout = null;
                if(shared != null){
                   isLogout = shared.getString("key_list_preference_logout", "0");
                }else{
                    isLogout = "0";
                }
                if(isLogout.equals("1")){ 
                    widget_ll.setTextViewText(R.id.login_tips, context.getResources().getString(R.string.login_tips));
                    widget_ll.setViewVisibility(R.id.login_tips, View.VISIBLE);
                    widget_ll.setViewVisibility(R.id.data_tips, View.GONE);
                    widget_ll.setViewVisibility(R.id.data_show_ll, View.GONE);
                }
                appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), widget_ll);
            }
        } catch (Exception e) {
           e.printStackTrace(); 
        }
    }
    
    /**
     * All button intents share request code 0 but differ in action, and PendingIntent matching
     * compares actions, so each button gets its own PendingIntent. They are immutable because
     * nothing is filled into them.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        RemoteViews widget_ll = new RemoteViews(context.getPackageName(), R.layout.widget_main);
        widget_ll.setOnClickPendingIntent(R.id.login_tips, PendingIntent.getBroadcast(context, 0,
                new Intent(ACTION_APPWIDGET_LOGIN).setClass(context, WidgetProvider.class), PendingIntent.FLAG_IMMUTABLE));
        widget_ll.setOnClickPendingIntent(R.id.previous_ib, PendingIntent.getBroadcast(context, 0,
                new Intent(ACTION_APPWIDGET_PREVIOUS).setClass(context, WidgetProvider.class), PendingIntent.FLAG_IMMUTABLE));
        widget_ll.setOnClickPendingIntent(R.id.next_ib, PendingIntent.getBroadcast(context, 0,
                new Intent(ACTION_APPWIDGET_NEXT).setClass(context, WidgetProvider.class), PendingIntent.FLAG_IMMUTABLE));
        widget_ll.setOnClickPendingIntent(R.id.search_ll, PendingIntent.getBroadcast(context, 0,
                new Intent(ACTION_APPWIDGET_SEARCH).setClass(context, WidgetProvider.class), PendingIntent.FLAG_IMMUTABLE));
        widget_ll.setOnClickPendingIntent(R.id.set_fence_ib, PendingIntent.getBroadcast(context, 0,
                new Intent(ACTION_APPWIDGET_SET_FENCE).setClass(context, WidgetProvider.class), PendingIntent.FLAG_IMMUTABLE));
        widget_ll.setOnClickPendingIntent(R.id.cancel_fence_ib, PendingIntent.getBroadcast(context, 0,
                new Intent(ACTION_APPWIDGET_CANCEL_FENCE).setClass(context, WidgetProvider.class), PendingIntent.FLAG_IMMUTABLE));
        widget_ll.setOnClickPendingIntent(R.id.refresh_ib, PendingIntent.getBroadcast(context, 0,
                new Intent(ACTION_APPWIDGET_REFRESHE).setClass(context, WidgetProvider.class), PendingIntent.FLAG_IMMUTABLE));
        // Adapter intent for the list; ListViewFactory's constructor reads the widget ids extra.
        Intent intent = new Intent();
        intent.setClass(context, WidgetListViewService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        widget_ll.setRemoteAdapter(R.id.car_info_lv, intent);
        // The row template uses request code 1 and FLAG_MUTABLE because each row's fill-in intent,
        // carrying its Device, must be merged into it. FLAG_UPDATE_CURRENT refreshes the extras of
        // an existing matching PendingIntent.
        widget_ll.setPendingIntentTemplate(R.id.car_info_lv, PendingIntent.getBroadcast(context, 1, new Intent(
                ACTION_APPWIDGET_ITEM_CLICK).setClass(context, WidgetProvider.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
        // A full update here installs every click handler and the adapter that the later partial
        // updates depend on.
        appWidgetManager.updateAppWidget(appWidgetIds, widget_ll);
    }

    
    /**
     * Does nothing for a null device or null state. States 3 and 4 get the invalid-device toast,
     * and at 200 or more devices a toast replaces navigation. Otherwise the device screen receives
     * the device, state and sub-account lists, the clicked imei, and the session account and
     * token. Every branch of the map-type check picks TabActionActivity.
     */
    void openDevice(Context context, Device d) {
        if(null != d && null != d.state){
            if(d.state.getState() == 3 || d.state.getState() == 4){
                    Toast.makeText(context, context.getString(R.string.invalid_devices), 0).show();
                    return;
            }else{
                if (deviceManager.getDeviceCount() >= 200) { 
                    Toast.makeText(context, context.getString(R.string.much_devices), 0).show();
                }else{
                    Intent intent = new Intent();
                    // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a receiver
                    // context; CLEAR_TOP drops activities above an existing instance.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    int viewType = AppSettings.getInstance(context).getMapType();
                    if (viewType == 3) {
                        intent.setClass(context, TabActionActivity.class);
                    } 
                    else if (viewType == 1) {
                        intent.setClass(context, TabActionActivity.class);
                    } 
                    else if (viewType == 2) {
                        intent.setClass(context, TabActionActivity.class);
                    }else {
                        intent.setClass(context, TabActionActivity.class);
                    }
                    intent.putExtra("DEVICES", deviceManager.getDevices());
                    intent.putExtra("STATES", deviceManager.getStates());
                    intent.putExtra("SUBACCOUNTS", deviceManager.getSubAccounts());
                    intent.putExtra("CLICKED", d.imei);
                    intent.putExtra("level_set", 20);
                    intent.putExtra("isFromAppWidget", true);
                    intent.putExtra("account", AllOnlineApp.sAccount);
                    intent.putExtra("token", AllOnlineApp.sToken);
                    context.startActivity(intent);
                }
            }
        }
    }
    
    /**
     * Started from a receiver context, so the new-task flag is needed here and in openSearch
     * below.
     */
    void openLogin(Context context) {
        Intent intent = new Intent(context, BootActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }
    void openSearch(Context context) {
        Intent intent = new Intent(context, SearchActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }
}
