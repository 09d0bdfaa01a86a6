/*
 * Service tab: a grid of service shortcuts that opens other screens. loadServiceList fills the
 * grid from the list saved in SharedPreferences, or from two built-in items, then asks the server
 * for the list. A matching server reply is put in the last saved order, written into the static
 * serviceItems list, shown and saved back as JSON. A tap opens a screen chosen by the item's title
 * for built-ins, or by its type and serviceId. A long press puts the adapter into editing mode.
 */
package com.quavivio.app.all.tabservice;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.app.all.R;
import com.quavivio.app.all.activity.BaseCommunityActivity;
import com.quavivio.app.all.activity.PoiSearchActivity;
import com.quavivio.app.all.activity.TabCommunityActivity;
import com.quavivio.app.all.activity.ThirdServiceActivity;
import com.quavivio.app.all.activity.WeiZhangSearchActivity;
import com.quavivio.app.all.service.ActivityService;
import com.quavivio.app.framework.app.BaseResultCallback;
import com.quavivio.app.framework.app.Result;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class TabServiceActivity extends BaseCommunityActivity implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ActivityService.RequestCallback, BaseResultCallback {
    private DragGridView localGridView;
    private DragGridView secondGridView;
    GridAdapter adapter;
    GridAdapter editAdapter;
    boolean dragging = false;
    /**
     * TYPE_LOCAL tells GridAdapter which kind of grid this is. TYPE_NATIVE and TYPE_THIRD_PARTY
     * are compared with a ServiceItem's type in onItemClick.
     */
    public static final int TYPE_LOCAL = 1;
    public static final int TYPE_THIRD_PARTY = 2;
    public static final int TYPE_NATIVE = 1;

    private static final int MODE_A = 0;
    private static final int MODE_B = 1;
    private static final int MODE_C = 2;
    public static final int STATE_NORMAL = 0;
    public static final int STATE_EDIT = 1;
    public static final int STATE_DONE = 2;

    /**
     * Static, so it is shared by every instance and outlives the activity. The static block seeds
     * it, and updates are made in place with clear and addAll.
     */
    public static List<GridViewItem> serviceItems = new ArrayList<GridViewItem>();

    /**
     * Looks up the generated R.drawable field with that name by reflection. getInt on a static
     * field ignores its argument. A null or unknown name returns 0, and the exception is printed.
     */
    public static int getDrawableId(String icon) {
        int id = 0;
        try {
            if (icon != null) {
                Field drawable = R.drawable.class.getField(icon);
                id = drawable.getInt(drawable.getName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    static {
        // Built-in defaults, shown until a saved or server list replaces them.
        serviceItems.add(new GridViewItem("社区", getDrawableId("servicelocal1")));
        serviceItems.add(new GridViewItem("附近加油站", getDrawableId("servicelocal2")));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadServiceList();
    }

    @Override
    protected int cancelToast() {
        return R.layout.tab_service_activity_layout;
    }


    @Override
    protected void onViewsBound() {
        super.onViewsBound();
        backButton.setVisibility(View.INVISIBLE);
        titleView.setText(R.string.bottom_action_item_title_service);
        optionView.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onAfterCreate() {

        // 加载本地已保存数据
        List<GridViewItem> localServiceItems = toGridItems(loadSavedList());
        if (localServiceItems.size() > 0) {
            serviceItems.clear();
            serviceItems.addAll(localServiceItems);
        }

        // Only the item click listener is attached to the grid here.
        adapter = new GridAdapter(this, this, serviceItems, TYPE_LOCAL, false);


        localGridView.setAdapter(adapter);

        localGridView.setOnItemClickListener(this);



    }


    @Override
    protected void initViews() {
        super.initViews();
        localGridView = (DragGridView) findViewById(R.id.localGridView);
    }


    // 点击一个条目
    @Override
    public void onItemClick(AdapterView<?> paramAdapterView, View view,
                            int position, long id) {
        if (dragging)
            return;
        switch (paramAdapterView.getId()) {
            case R.id.localGridView:
                // Built-in destinations are chosen by exact title text; a title matching none of
                // the three opens nothing.
                String title = ((TextView) view.findViewById(R.id.text_item)).getText().toString();
                GridViewItem item = serviceItems.get(position);
                // Items with no ServiceItem attached are treated as built-ins.
                if (item.getSi() == null) {// 内置
                    if (title.equals("社区")) {
                        Intent communityIntent = new Intent(TabServiceActivity.this, TabCommunityActivity.class);
                        startActivity(communityIntent);
                    } else if (title.equals("附近加油站")) {
                        startActivity(new Intent(TabServiceActivity.this, PoiSearchActivity.class));
                    } else if (title.equals("查违章")) {
                        Intent intent = new Intent(TabServiceActivity.this, WeiZhangSearchActivity.class);
                        startActivity(intent);
                    }
                } else {
                    if (item.getSi().getType() == TYPE_NATIVE) {
                        // Only native serviceIds 1 and 2 open a screen; any other id does nothing.
                        if (item.getSi().getServiceId() == 1) {
                            Intent communityIntent = new Intent(TabServiceActivity.this, TabCommunityActivity.class);
                            startActivity(communityIntent);
                        } else if (item.getSi().getServiceId() == 2) {
                            startActivity(new Intent(TabServiceActivity.this, PoiSearchActivity.class));
                        }
                    } else if (item.getSi().getType() == TYPE_THIRD_PARTY) {// 3rd
                        // Third-party services open one generic screen, given the service's name
                        // and url as extras.
                        Intent intent = new Intent();
                        intent.putExtra("name", item.getSi().getName());
                        intent.putExtra("url", item.getSi().getUrl());
                        intent.setClass(TabServiceActivity.this, ThirdServiceActivity.class);
                        startActivity(intent);
                    }
                }
                break;
        }
    }

    /**
     * Copies the view's current drawing into a standalone bitmap and disables the cache again once
     * the copy is made.
     */
    private ImageView captureView(View localView) {
        localView.destroyDrawingCache();
        localView.setDrawingCacheEnabled(true);
        Bitmap localBitmap = Bitmap.createBitmap(localView.getDrawingCache());
        localView.setDrawingCacheEnabled(false);
        ImageView localImageView = new ImageView(this);
        localImageView.setImageBitmap(localBitmap);
        return localImageView;
    }


    /**
     * 加载服务列表
     */
    public void loadServiceList() {
            // Local data is shown first, so the grid is filled before the network reply arrives.
            onAfterCreate();// 先显示本地已保存或内置的服务
            requestServerList();//再显示服务器返回的服务
    }

    /**
     * Id of the latest service-list request; replies carrying another code are ignored.
     */
    private int requestId = -1;

    private void requestServerList() {
        requestId = serviceHelper.requestServiceList(this.hashCode(), null);
    }

    @Override
    public void callback(int callbackCode, Result result) {
        // Status -10 shows the network-error toast; any other status except 1 is ignored. Only
        // apiCode 2587 with a matching id updates the grid. Any exception is printed, and the rest
        // of the update is skipped.
        try {
            if (result.statusCode == -10) {
                Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                return;
            }
            if (result.statusCode != 1) {
                if (result.apiCode == 2587) {
                }
                return;
            }
            if (result.apiCode == 2587 && requestId == callbackCode) {
                    // The result is cast without a check to a list of ServiceItem.
                    List<ServiceItem> serviceList = inSavedOrder((List<ServiceItem>) result.mResult);
                    serviceItems.clear();
                    serviceItems.addAll(toGridItems(serviceList));
                    adapter.setItems(serviceItems);
                    adapter.notifyDataSetChanged();
                // The reordered list is what gets saved, so the next start shows the same order
                // before the server replies.
                saveServiceList(serviceList);
            }
        } catch (Exception e) {
           e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onListEmpty() {
    }

    @Override
    public void onTabReselected() {
    }

    @Override
    public void onTabUnselected() {
    }

    @Override
    public void onTabChanged(int tabIndex) {
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> paramAdapterView, View view, int position, long id) {
        switch (paramAdapterView.getId()) {
            case R.id.localGridView:
                // Already in editing mode: returns false so the long press is not consumed.
                // Otherwise the option view shows the complete label and the adapter switches to
                // editing.
                if (adapter.isEditing()) {
                    return false;
                }
                optionView.setText(R.string.service_item_complete);
                adapter.setEditing(true);
                adapter.notifyDataSetChanged();
                break;
        }

        return true;
    }

    /**
     * 保存服务列表
     */
    public boolean saveServiceList(List<ServiceItem> serviceList) {
        // A null list returns false. Otherwise every key in the file is cleared before the single
        // JSON entry is written, and commit writes synchronously.
        boolean ret = false;
        try {
            if (serviceList != null) {
                SharedPreferences mSP = getSharedPreferences("service_list_file", MODE_PRIVATE);
                SharedPreferences.Editor editor = mSP.edit();
                String jsonStr = new Gson().toJson(serviceList);
                editor.clear();
                editor.putString("service_item_tag", jsonStr);
                editor.commit();
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 读取服务列表
     */
    public List<ServiceItem> loadSavedList() {
        // Returns an empty list when nothing has been saved.
        List<ServiceItem> serviceList = new ArrayList<ServiceItem>();
        SharedPreferences mSP = getSharedPreferences("service_list_file", MODE_PRIVATE);
        if (mSP != null) {
            String json = mSP.getString("service_item_tag", null);
            if (json != null) {
                Type type = new TypeToken<List<ServiceItem>>() {
                }.getType();
                serviceList = new Gson().fromJson(json, type);
            }
        }
        return serviceList;
    }

    /** The server's services in the order last saved (a drag's), those not saved yet after them. */
    private List<ServiceItem> inSavedOrder(List<ServiceItem> served) {
        // Example: saved ids [3, 1] and served ids [1, 2, 3] give [3, 1, 2]. The contains check
        // keeps an item from being placed twice when a saved id repeats.
        List<ServiceItem> ordered = new ArrayList<ServiceItem>();
        List<ServiceItem> saved = loadSavedList();
        for (int i = 0; saved != null && i < saved.size(); i++) {
            for (ServiceItem si : served) {
                if (si.getServiceId() == saved.get(i).getServiceId() && !ordered.contains(si)) {
                    ordered.add(si);
                }
            }
        }
        for (ServiceItem si : served) {
            if (!ordered.contains(si)) {
                ordered.add(si);
            }
        }
        return ordered;
    }

    /**
     * A null input gives an empty list; each ServiceItem is wrapped in its own GridViewItem.
     */
    private List<GridViewItem> toGridItems(List<ServiceItem> serviceItems) {
        List<GridViewItem> serviceGridItems = new ArrayList<GridViewItem>();
        if (serviceItems != null) {
            for (int i = 0; i < serviceItems.size(); i++) {
                ServiceItem si = serviceItems.get(i);
                serviceGridItems.add(new GridViewItem(si));
            }
        }
        return serviceGridItems;
    }

}
