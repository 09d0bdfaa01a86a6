/*
 * Supplies the rows of the widget's device list through a RemoteViewsService whose factory draws
 * exactly one row: the device at the shared AppState.currentDeviceIndex, with its name, GPS time,
 * ACC, location type, power, movement state and address. Addresses come from DeviceManager's
 * address cache or, on a miss, from an asynchronous ReverseGeocoder request. The factory keys each
 * pending request id to the device imei and to the queried coordinates. onResult writes the
 * address into the device state, caches it and requests a widget update, so the next getViewAt
 * shows it. The provider's previous and next actions move the index.
 */
package com.quavivio.app.all.appWidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.baidu.mapapi.model.LatLng;
import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.AppState;
import com.quavivio.app.all.DeviceManager;
import com.quavivio.app.all.R;
import com.quavivio.app.all.bean.Device;
import com.quavivio.app.framework.app.Result;
import com.quavivio.app.framework.util.StringUtils;
import com.quavivio.app.framework.util.TimeFormatUtil;
import com.quavivio.app.util.AppSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class WidgetListViewService extends RemoteViewsService {
    /**
     * Singleton device store read on every count and render; the inner factory reaches it through
     * the enclosing service.
     */
    private DeviceManager deviceManager = DeviceManager.getInstance();
    
    @Override
    public void onStart(Intent intent, int startId) {
        super.onCreate();
    }
    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // Each call builds a new factory with the application context, so pending geocode requests
        // and their maps belong to that factory instance alone.
        return new ListViewFactory(this.getApplicationContext(), intent);    
    }
    
    class ListViewFactory implements RemoteViewsFactory , ReverseGeocoder.GeocodeListener {

        /**
         * Geocode request id -> coordinates that were queried, so a result is cached under the
         * position it was asked for even if the device has moved since.
         */
        private SparseArray<LatLng> locations = new SparseArray<LatLng>();
        private final Context context;
        private int appWidgetIds[];
        // geocode request id -> device imei
        private HashMap<Integer, String> addresses;
        protected ReverseGeocoder geocoder;


        /**
         * Starts the geocoder here, so it is running before the first getViewAt can ask for an
         * address; onDestroy stops it. The widget ids come from the adapter intent built in the
         * provider's onUpdate.
         */
        public ListViewFactory(Context context, Intent intent) {
            this.context = context;
            appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            addresses = new HashMap<Integer, String>();
            geocoder = new ReverseGeocoder(context, this);
            geocoder.start();
        }
        
        @Override
        public void onCreate() {
            
        }

        /**
         * Runs before the host re-reads rows, for example after notifyAppWidgetViewDataChanged. It
         * passes 7 when more than one device exists and 6 for zero or one; in the provider's
         * update action those codes show or hide the search and turn controls.
         */
        @Override
        public void onDataSetChanged() {
            ArrayList<Device> myList = deviceManager.getDevices();
            if(myList != null && myList.size()>1){
                AppState.updateWidget(context, 7);
            }else{
                AppState.updateWidget(context, 6);
            }
        }

        /**
         * Stops the geocoder and forgets which imeis have requests pending; any later result finds
         * no key in addresses and leaves device state untouched.
         */
        @Override
        public void onDestroy() {
            if (geocoder != null) {
                geocoder.stop();
            }
            addresses.clear();
        }

        /**
         * Reports at most one row, whatever the device count. With no devices, the update service
         * is started only while AppState.widgetUpdating is false and a WidgetProvider instance is
         * on the home screen.
         */
        @Override
        public int getCount() {
            int count = deviceManager.getDeviceCount();
            if(count == 0 && AppState.widgetUpdating == false && AppState.isWidgetAdded(WidgetListViewService.this, WidgetProvider.class)){
                Intent intent = new Intent(context, WidgetUpdateStateService.class);
                context.startService(intent);
            }
            // The widget shows one device at a time
            return count > 0 ? 1 : 0;
        }

        /**
         * Uses position only for a bounds check and always renders the device at
         * AppState.currentDeviceIndex. Example: 5 devices, index 2, host asks for position 0 (the
         * only one getCount allows); both checks pass and device 2 is drawn. Any failed check or
         * thrown exception returns null.
         */
        @Override
        public RemoteViews getViewAt(int position) {
            RemoteViews row = null;
            try {

                if (position < 0 || position >= deviceManager.getDeviceCount()) {
                    return row;
                }
                if (AppState.currentDeviceIndex < 0 || AppState.currentDeviceIndex >= deviceManager.getDeviceCount()) {
                    return row;
                }
                Device d = deviceManager.getDevices().get(AppState.currentDeviceIndex);
                if (d == null) {
                    return row;
                }

                Device laster;
                // Looks the device up again by imei, so the row uses whatever
                // DeviceManager.getDevice returns for it rather than the list entry.
                laster = deviceManager.getDevice(d.imei);
                if ( laster == null) {
                    return row;
                }
                row = new RemoteViews(context.getPackageName(), R.layout.widget_list_item);
                // The fill-in intent carries the Device as an extra. The host merges it into the
                // provider's item-click template, and onReceive reads it back under the key
                // device.
                Intent fillInIntent = new Intent(WidgetProvider.ACTION_APPWIDGET_ITEM_CLICK);
                fillInIntent.putExtra("device", laster);
                
                // Shows the name alone when number is empty, otherwise name(number), e.g.
                // Truck(A1).
                if (TextUtils.isEmpty(laster.number)) {
                    row.setTextViewText(R.id.car_name_tv, laster.name);
                } else {
                    row.setTextViewText(R.id.car_name_tv,  String.valueOf(laster.name) +
                            "(" + String.valueOf(laster.number) + ")");
                }
                
                if(null != laster.state) {
                    // gps_time is in seconds; multiplying by 1000L gives milliseconds in long
                    // arithmetic, e.g. 1 -> 1000 ms after the epoch.
                    row.setTextViewText(R.id.car_state_time_tv,new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(laster.state.gps_time * 1000L)));
                    // The ACC row is hidden when acc is -1 or the duration is not positive. For
                    // acc 1 or 0 the label and duration are filled below; any other value leaves
                    // the row's texts as they were.
                    if(laster.state.acc == -1 || laster.state.acc_seconds <= 0){
                        row.setViewVisibility(R.id.acc_ll, View.GONE);
                    }else{
                        row.setViewVisibility(R.id.acc_ll, View.VISIBLE);
                    }
                    
                    if(laster.state.acc == 1){
                        row.setTextViewText(R.id.car_acc_state, getString(R.string.acc_open));
                        row.setTextViewText(R.id.car_acc_seconcds, String.format("(%1$s)", TimeFormatUtil.formatDuration(context, laster.state.acc_seconds, 2)));
                    }else if(laster.state.acc == 0){
                        row.setTextViewText(R.id.car_acc_state, getString(R.string.acc_close));
                        row.setTextViewText(R.id.car_acc_seconcds, String.format("(%1$s)", TimeFormatUtil.formatDuration(context, laster.state.acc_seconds, 2)));
                    }
                    
                    if(StringUtils.isEmpty(laster.state.locationType)){
                        row.setViewVisibility(R.id.location_ll, View.GONE);
                    }else{
                        row.setViewVisibility(R.id.location_ll, View.VISIBLE);
                        row.setTextViewText(R.id.car_acc_state_location, laster.state.locationType);
                    }
                    
                    if(StringUtils.isEmpty(laster.state.power)){
                        row.setViewVisibility(R.id.power_ll, View.GONE);
                    }else{
                        row.setViewVisibility(R.id.power_ll, View.VISIBLE);
                        row.setTextViewText(R.id.car_acc_state_power, laster.state.power);
                    }
                    
                    // State 0 shows speed in km/h, and states 1 and 2 show how long the device has
                    // been in that state; all three look up an address. State 3 hides the speed
                    // and state 4 blanks it, and both show the not-positioned text instead of an
                    // address. Other values leave these views as laid out.
                    switch (laster.state.getState()) {
                        case 0:
                            row.setViewVisibility(R.id.car_speed_tv, View.VISIBLE);
                            row.setTextViewText(R.id.car_speed_tv, String.valueOf(laster.state.speed +"km/h"));
                            row.setTextViewText(R.id.car_state_tv, context.getResources().getString(R.string.car_state_runing2));
                            fillAddress(row, laster);
                            break;
                        case 1:
                            row.setViewVisibility(R.id.car_speed_tv, View.VISIBLE);
                            row.setTextViewText(R.id.car_speed_tv, String.format("(%1$s)", TimeFormatUtil.formatDuration(context, laster.state.seconds, 2)));
                            row.setTextViewText(R.id.car_state_tv, context.getResources().getString(R.string.car_state_stop2));
                            fillAddress(row, laster);
                            break;
                        case 2:
                            row.setViewVisibility(R.id.car_speed_tv, View.VISIBLE);
                            row.setTextViewText(R.id.car_speed_tv,  String.format("(%1$s)", TimeFormatUtil.formatDuration(context, laster.state.seconds, 2)));
                            row.setTextViewText(R.id.car_state_tv, context.getResources().getString(R.string.car_state_offline2));
                            fillAddress(row, laster);
                            break;
                        case 3:
                            row.setViewVisibility(R.id.car_speed_tv, View.GONE);
                            row.setTextViewText(R.id.car_speed_tv, "");
                            row.setTextViewText(R.id.car_state_tv, context.getResources().getString(R.string.car_state_disable2));
                            row.setTextViewText(R.id.car_address_tv, context.getResources().getString(R.string.not_positioned));
                            break;
                        case 4:
                            row.setViewVisibility(R.id.car_speed_tv, View.VISIBLE);
                            row.setTextViewText(R.id.car_speed_tv,  "");
                            row.setTextViewText(R.id.car_state_tv, context.getResources().getString(R.string.car_state_expire2));
                            row.setTextViewText(R.id.car_address_tv, context.getResources().getString(R.string.not_positioned));
                            break;
                        default:
                            break;
                    }
                }
                // Set even when state is null, so a row showing only a name still fires the
                // item-click broadcast.
                row.setOnClickFillInIntent(R.id.widget_list_item_bkg, fillInIntent);
            } catch (Exception e) {
                e.printStackTrace();
                row = null;
            }
            return row;
        }

        
        /**
         * Shows the known address first. It starts a lookup only when lat or lng differs from the
         * last looked-up pair and no request for this imei is pending; the values of addresses
         * serve as the pending set. The old pair is updated before requesting, so re-rendering the
         * same position sends no second request. The empty check comes last because requestAddress
         * may already have filled the address from the cache.
         */
        private void fillAddress(RemoteViews row, Device lastestDevice) {
            if (null == row || null == lastestDevice || null == lastestDevice.state) {
                return;
            }

            row.setTextViewText(R.id.car_address_tv, lastestDevice.state.address);
            if ((lastestDevice.state.oldLat != lastestDevice.state.lat || lastestDevice.state.oldLng != lastestDevice.state.lng)
                    && !addresses.containsValue(lastestDevice.imei)) {
                lastestDevice.state.oldLng = lastestDevice.state.lng;
                lastestDevice.state.oldLat = lastestDevice.state.lat;
                requestAddress(row, lastestDevice);
            }
            if (lastestDevice.state.address == null || lastestDevice.state.address.equals("")) {
                row.setTextViewText(R.id.car_address_tv, context.getResources().getString(R.string.reverse));
            }

        }
        /**
         * A cache hit sets the address at once. A miss sends an asynchronous request and records
         * its id against the imei and the queried position for onResult to match. The cache lookup
         * takes lng before lat.
         */
        protected void requestAddress(RemoteViews row, Device lastestDevice) {

            String addresss = DeviceManager.getInstance().getCachedAddress(lastestDevice.state.lng, lastestDevice.state.lat);
            if (StringUtils.isEmpty(addresss)) {
                int id = geocoder.reverseGeocode(AllOnlineApp.sToken.access_token, lastestDevice.state.lng, lastestDevice.state.lat,
                        AllOnlineApp.sAccount, AppSettings.mapType);
                addresses.put(id, lastestDevice.imei);
                locations.put(id, new LatLng(lastestDevice.state.lat, lastestDevice.state.lng));

            } else {
                lastestDevice.state.address = addresss;
                row.setTextViewText(R.id.car_address_tv, lastestDevice.state.address);
            }
        
        }

        /**
         * Returning null makes the host use its default loading view.
         */
        @Override
        public RemoteViews getLoadingView() {
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public void onReady() {
            
        }

        /**
         * Only status 1 with api code 1006 is applied. The address goes onto the device found by
         * imei, the last-lookup pair moves to its present position, and update code 0 is sent. The
         * cache entry uses the coordinates originally stored in locations. The addresses entry is
         * removed for every result, so a failed lookup frees the imei for a new request on the
         * next render.
         */
        @Override
        public void onResult(int id, Result result) {
            try {
                if (result.statusCode == 1 && result.apiCode == 1006) {
                    String addresss = result.mResult.toString();
                    String key = addresses.get(id);
                    LatLng location = locations.get(id);

                    if (key != null) {
                        Device laster = deviceManager.getDevice(key);
                        if (laster != null && laster.state != null) {
                            laster.state.address = addresss;
                            laster.state.oldLat = laster.state.lat;
                            laster.state.oldLng = laster.state.lng;
                            AppState.updateWidget(context, 0);
                            if (addresss != null) {
                                DeviceManager.getInstance().cacheAddress(location.longitude, location.latitude, addresss);
                                locations.remove(id);
                            }
                        }
                    }
                }
                if (addresses != null) {
                    if (addresses.containsKey(id)) {
                        addresses.remove(id);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            
        }
        
    }
}
