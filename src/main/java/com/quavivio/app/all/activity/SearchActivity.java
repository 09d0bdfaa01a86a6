/*
 * Shows the account's devices in expandable sections grouped by group, lets the user narrow them
 * with a text query or an all/online/offline tab, and leaves the screen once a device is picked.
 * initViews fills the shared devices list from DeviceManager, writes the three tab counts and
 * hands the list to SearchAdapter, which buckets the devices by group_id. afterTextChanged and
 * onClick then give the adapter either a filtered copy or a rebuilt devices list. Picking a child
 * finds the same imei in DeviceManager's list, stores that index in AppState and calls exitToHome,
 * which is also the path for the back button and back presses.
 */
package com.quavivio.app.all.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.AppState;
import com.quavivio.app.all.DeviceManager;
import com.quavivio.app.all.R;
import com.quavivio.app.all.bean.Device;
import com.quavivio.app.all.widget.ClearEditView;
import com.quavivio.app.framework.util.StringUtils;
import com.quavivio.app.framework.util.TimeFormatUtil;
import com.quavivio.app.framework.widget.ObservableListView;
import com.quavivio.app.newbusiness.ui.base.BaseActivityY;
import com.quavivio.app.util.AppSettings;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends BaseActivityY implements TextWatcher,
        View.OnClickListener, ExpandableListView.OnChildClickListener {
    private InputMethodManager inputMethodManager;

    private TextView titleView;
    private ImageButton leftButton;

    private LinearLayout allDeviceLayout;
    private LinearLayout onlineDeviceLayout;
    private LinearLayout offlineDeviceLayout;

    private TextView allDeviceCountView;
    private TextView onlineCountView;
    private TextView offlineCountView;

    private ObservableListView resultList;
    private SearchAdapter adapter;
    private ClearEditView searchEdit;
    private DeviceManager deviceManager;

    /**
     * Working list for the current tab; text filtering searches only this list, so a query typed
     * on the online tab matches online devices only. The adapter copies it in setDevices, so later
     * edits here reach the screen only through another setDevices call.
     */
    private ArrayList<Device> devices = new ArrayList<Device>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        deviceManager = DeviceManager.getInstance();
        // deviceManager must be set before initViews, because initViews calls loadDevices, which
        // reads it; initViews also needs setContentView first to find its views.
        initViews();
    }

    void initViews() {
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        titleView = findViewById(R.id.title_text);
        titleView.setText(R.string.car_list);

        leftButton = findViewById(R.id.left_button);
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setBackgroundResource(R.drawable.icon_back);
        leftButton.setOnClickListener(this);

        allDeviceCountView = findViewById(R.id.tv_allDeviceVew_sub);
        onlineCountView = findViewById(R.id.tv_allDeviceOnVew_sub);
        offlineCountView = findViewById(R.id.tv_allDeviceOffVew_sub);

        allDeviceLayout = findViewById(R.id.allDeviceVew);
        onlineDeviceLayout = findViewById(R.id.allDeviceOnVew);
        offlineDeviceLayout = findViewById(R.id.allDeviceOffVew);
        allDeviceLayout.setOnClickListener(this);
        onlineDeviceLayout.setOnClickListener(this);
        offlineDeviceLayout.setOnClickListener(this);
        // The all tab starts selected to match the unfiltered list that loadDevices fills; onClick
        // reads these flags to ignore a tap on the tab already shown.
        allDeviceLayout.setSelected(true);
        onlineDeviceLayout.setSelected(false);
        offlineDeviceLayout.setSelected(false);

        searchEdit = findViewById(R.id.search_ev);
        searchEdit.addTextChangedListener(this);

        adapter = new SearchAdapter(SearchActivity.this);
        resultList = findViewById(R.id.result_lv);
        resultList.setAdapter(adapter);
        resultList.setOnChildClickListener(this);
        // loadDevices runs after the count views are found, because it writes to them, and before
        // setDevices, because it fills devices.
        loadDevices();

        adapter.setDevices(devices);
        // Every group is expanded so all devices are visible at once; this follows setDevices
        // because the group count comes from the groups it rebuilds.
        int groupCount = adapter.getGroupCount();
        for (int i = 0; i < groupCount; i++) {
            resultList.expandGroup(i);
        }

    }

    @Override
    public void onBackPressed() {
        exitToHome();
    }

    /**
     * Appends to devices without clearing it, so it is meant for the first load only. Example:
     * five devices with states 0, 1, 2, 4 and a null state give (5), (2) and (2), because a
     * null-state device counts only under all. An exception stops the remaining count updates
     * silently.
     */
    private void loadDevices() {
        try {
            ArrayList<Device> devs = deviceManager.getDevices();
            if (devs != null) {
                devices.addAll(devs);
            }

            String alldevice = Integer.toString(devices.size());
            allDeviceCountView.setText("(" + alldevice + ")");

            ArrayList<Device> mDeviceOnline = filterOnline(devices);
            String allOnline = Integer.toString(mDeviceOnline.size());
            onlineCountView.setText("(" + allOnline + ")");

            ArrayList<Device> mDeviceOffline = filterOffline(devices);
            String allOffline = Integer.toString(mDeviceOffline.size());
            offlineCountView.setText("(" + allOffline + ")");
        } catch (Exception e) {
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Matching is a case-insensitive substring test on name or number; for example the query
        // "ab" keeps a device named "CAB-1" and one numbered "12AB".
        if (s.length() > 0 && (devices != null) && (devices.size() > 0)) {
            final ArrayList<Device> cmds = new ArrayList<Device>();
            for (Device cmd : devices) {
                if (cmd.name.toLowerCase().contains(s.toString().toLowerCase())
                        || cmd.number.toLowerCase().contains(s.toString().toLowerCase())) {
                    cmds.add(cmd);
                }
            }
            // With no match the adapter receives an empty list, so the list shows no groups and
            // there is nothing to expand.
            adapter.setDevices(cmds);

            if (cmds.size() > 0) {
                int groupCount = adapter.getGroupCount();
                for (int i = 0; i < groupCount; i++) {
                    resultList.expandGroup(i);
                }
            }
        } else {
            // Reached when the field is empty or the current tab has no devices. The full tab list
            // is restored only when the field's hint contains the search_key string; the keyboard
            // is hidden in either case.
            if (searchEdit.getHint().toString().contains(getString(R.string.search_key))) {
                adapter.setDevices(devices);
                int groupCount = adapter.getGroupCount();
                for (int i = 0; i < groupCount; i++) {
                    resultList.expandGroup(i);
                }
            }
            // HIDE_IMPLICIT_ONLY hides the keyboard only if it was not shown explicitly by the
            // user.
            inputMethodManager.hideSoftInputFromWindow(searchEdit.getWindowToken(),
                    InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v,
                                int groupPosition, int childPosition, long id) {
        if (adapter == null) {
            return false;
        }
        // The positions index the adapter's filtered and grouped lists, not DeviceManager's list,
        // so the device has to be located again below.
        Device device = adapter.getChildDevice(groupPosition, childPosition);
        if (null != device) {
            // The imei lookup turns the adapter position into an index in DeviceManager's full
            // list. Example: the only match of a query may be child 0 of group 0 while being the
            // third device overall, which stores index 2. The first imei match wins, and false is
            // returned whether or not a match is found.
            ArrayList<Device> devices = deviceManager.getDevices();
            for (int j = 0; j < devices.size(); j++) {
                Device temp = devices.get(j);
                if (temp != null && temp.imei.equals(device.imei)) {
                    AppState.selectedDeviceIndex = j;
                    AppState.onDeviceSelected(this, 0);
                    exitToHome();
                    break;
                }
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // Each tab ignores a tap on itself, selects only itself, clears the query and rebuilds
        // devices from a fresh DeviceManager read. The count labels are set only in loadDevices,
        // so they are not refreshed here.
        if (v == leftButton) {
            exitToHome();
        } else if (v == allDeviceLayout) {
            if (allDeviceLayout.isSelected()) {
                return;
            }
            allDeviceLayout.setSelected(true);
            onlineDeviceLayout.setSelected(false);
            offlineDeviceLayout.setSelected(false);

            searchEdit.setText("");
            // devices is cleared and refilled in place, so the text filter in afterTextChanged
            // then searches the new tab's devices.
            devices.clear();
            ArrayList<Device> mmDeviceAll = deviceManager.getDevices();
            if (mmDeviceAll != null) {
                devices.addAll(mmDeviceAll);
            }
            adapter.setDevices(devices);

        } else if (v == onlineDeviceLayout) {
            if (onlineDeviceLayout.isSelected()) {
                return;
            }
            allDeviceLayout.setSelected(false);
            onlineDeviceLayout.setSelected(true);
            offlineDeviceLayout.setSelected(false);

            searchEdit.setText("");
            devices.clear();
            ArrayList<Device> mDeviceAll = deviceManager.getDevices();
            if (mDeviceAll != null) {
                // If DeviceManager returns null, the online tab is left empty rather than keeping
                // the old devices.
                devices.addAll(filterOnline(mDeviceAll));
            }
            adapter.setDevices(devices);

        } else if (v == offlineDeviceLayout) {
            if (offlineDeviceLayout.isSelected()) {
                return;
            }
            allDeviceLayout.setSelected(false);
            onlineDeviceLayout.setSelected(false);
            offlineDeviceLayout.setSelected(true);

            searchEdit.setText("");
            devices.clear();
            ArrayList<Device> mDeviceAll = deviceManager.getDevices();
            if (mDeviceAll != null) {
                devices.addAll(filterOffline(mDeviceAll));
            }
            adapter.setDevices(devices);
        }
    }

    // States 0 (running) and 1 (stopped) count as online
    private static ArrayList<Device> filterOffline(ArrayList<Device> mAllDevices) {
        // A device with a null state is skipped; an exception on any other device ends the scan
        // and returns the devices gathered so far.
        ArrayList<Device> devices = new ArrayList<Device>();
        try {
            for (Device n : mAllDevices) {
                // Any state other than 0 or 1 counts as offline; in the adapter those are states
                // 2, 3 and 4 (offline, disabled and expired) and any unknown value.
                if (n.state != null && n.state.getState() != 0
                        && n.state.getState() != 1) {
                    devices.add(n);
                }
            }
        } catch (Exception e) {
        }
        return devices;
    }

    /**
     * Keeps only devices in state 0 or 1, which is the complement of filterOffline among devices
     * that have a state. A device with a null state appears in neither list, so the online and
     * offline counts can add up to less than the all count. An exception returns the devices
     * collected so far.
     */
    private static ArrayList<Device> filterOnline(ArrayList<Device> mAllDevices) {
        ArrayList<Device> devices = new ArrayList<Device>();
        try {
            for (Device n : mAllDevices) {
                if (n.state != null && (n.state.getState() == 0
                        || n.state.getState() == 1)) {
                    devices.add(n);
                }
            }
        } catch (Exception e) {
        }
        return devices;
    }


    private void emptyHook() {
    }

    /**
     * Opens the tab host on its monitor map, whose engine the monitor type picks: 3, 1 and 2 their
     * own; any other value falls back to BMonitorFragment.
     */
    private void startMonitorActivity() {
        Intent intent = new Intent();
        // NEW_TASK lets the activity start in its own task; CLEAR_TOP removes the activities above
        // an existing TabActionActivity instance instead of stacking a new one on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int state = AppSettings.getInstance(this).getMapType();
        if (state == 3) {
            intent.setClass(SearchActivity.this, TabActionActivity.class);
        } else if (state == 1) {
            intent.setClass(SearchActivity.this, TabActionActivity.class);
        } else if (state == 2) {
            intent.setClass(SearchActivity.this, TabActionActivity.class);
        } else {//default
            intent.setClass(SearchActivity.this, TabActionActivity.class);
        }
        // The device, state and sub-account lists come straight from DeviceManager and are passed
        // as extras, together with the session account and token held in AllOnlineApp.
        intent.putExtra("DEVICES", deviceManager.getDevices());
        intent.putExtra("STATES", deviceManager.getStates());
        intent.putExtra("SUBACCOUNTS",
                deviceManager.getSubAccounts());
        intent.putExtra("level_set", 20);
        intent.putExtra("isFromAppWidget", true);
        intent.putExtra("account", AllOnlineApp.sAccount);
        intent.putExtra("token", AllOnlineApp.sToken);
        startActivity(intent);
    }

    private void exitToHome() {
        // The tab host is launched only when no task of this app holds more than one activity. In
        // every case the launcher home screen is opened next and this activity finishes.
        if (hasNoOtherActivitiesRunning()) {
            startMonitorActivity();
        }

        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        startActivity(i);
        finish();
    }

    /**
     * Returns false if a task of this app already holds more than one activity.
     */
    private boolean hasNoOtherActivitiesRunning() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Up to 100 running tasks are checked. A task with a single activity is skipped, so a task
        // holding only this screen still yields true.
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(100);

        if (taskInfo != null) {
            for (ActivityManager.RunningTaskInfo task : taskInfo) {
                if (task.numActivities > 1) {
                    if (task.baseActivity.getPackageName().equals(getPackageName())) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Groups appear in the order their group_id is first seen in the list. groupsById maps each id
     * to the same list object stored in groups, so later devices with that id join the existing
     * group.
     */
    public class SearchAdapter extends BaseExpandableListAdapter {
        private LayoutInflater inflater;
        private ArrayList<ArrayList<Device>> groups;
        private SparseArray<ArrayList<Device>> groupsById;
        private ArrayList<Device> devices;
        private Resources resources;

        /**
         * -1 means no child is highlighted. Only setSelectedChild changes these values, and they
         * are positions, so after setDevices they point into the new layout.
         */
        private int selectedGroup = -1;
        private int selectedChild = -1;

        private class ChildViewHolder {
            public TextView nameView;
            public TextView numberView;
            public TextView addressView;
            public ImageView icon;
            public ImageView secondaryIcon;
            public TextView statusView;
            public TextView groupView;
            public View fullLayout;
        }

        private class GroupViewHolder {
            public ImageView icon;
            public TextView nameView;
            public TextView statusView;
        }

        public SearchAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            groups = new ArrayList<ArrayList<Device>>();
            devices = new ArrayList<Device>();

            groupsById = new SparseArray<ArrayList<Device>>();

            resources = context.getResources();
        }

        public void setSelectedChild(int group, int child) {
            this.selectedGroup = group;
            this.selectedChild = child;
        }

        /**
         * A null list is ignored and the previous contents stay shown. Example: devices with
         * group_ids 7, 3, 7 give groups [[d1, d3], [d2]], so group position 0 is id 7. Every group
         * created here holds at least one device, which getGroupView and getChildView rely on when
         * reading get(0).
         */
        public void setDevices(List<Device> devs) {
            if (devs != null) {
                synchronized (devices) {
                    devices.clear();
                    groups.clear();
                    groupsById.clear();
                    devices.addAll(devs);
                    for (Device d : devices) {
                        ArrayList<Device> temp = groupsById.get(d.group_id);
                        if (temp == null) {
                            temp = new ArrayList<Device>();
                            groups.add(temp);
                            groupsById.put(d.group_id, temp);
                        }
                        temp.add(d);
                    }
                }
                // notifyDataSetChanged is called after the synchronized block has rebuilt all
                // three structures, so the list reads a finished regrouping.
                notifyDataSetChanged();
            }
        }

        public void updateAddress(int group, int child, String address) {
            // The positions refer to the current groups, and the device must have a non-null state
            // or this line throws.
            groups.get(group).get(child).state.address = address;
            notifyDataSetChanged();
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return getChildDevice(groupPosition, childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Child ids are plain positions, which fits hasStableIds returning false.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            SearchAdapter.ChildViewHolder holder;
            // A recycled row keeps its holder in the tag, so findViewById runs only when a row is
            // first inflated.
            if (convertView == null) {
                holder = new ChildViewHolder();
                convertView = inflater.inflate(R.layout.search_device_item, null,
                        false);
                holder.icon = convertView.findViewById(R.id.img);
                holder.secondaryIcon = convertView.findViewById(R.id.image2);
                holder.nameView = convertView.findViewById(R.id.text1);
                holder.statusView = convertView.findViewById(R.id.tvStatus);
                holder.numberView = convertView.findViewById(R.id.text3);
                holder.addressView = convertView.findViewById(R.id.carlist_address);
                holder.groupView = convertView.findViewById(R.id.textgroup);

                holder.fullLayout = convertView.findViewById(R.id.fullLayoutView);
                convertView.setTag(holder);
            } else {
                holder = (SearchAdapter.ChildViewHolder) convertView.getTag();
            }

            Device temp = groups.get(groupPosition).get(childPosition);

            holder.nameView.setText(temp.name);
            // Defaults are written before the state is checked: a device with a null state keeps
            // the stop text and the online icon.
            holder.statusView.setText(resources.getString(R.string.car_state_stop));
            holder.numberView.setText(temp.number);
            holder.icon.setImageResource(R.drawable.car_online1);

            // Because rows are recycled, the background is set on every bind, including resetting
            // it to transparent, so an old highlight does not carry over.
            if (selectedGroup == groupPosition && childPosition == selectedChild) {
                convertView.setBackgroundColor(resources.getColor(R.color.light_blue));
            } else {
                convertView.setBackgroundColor(resources.getColor(android.R.color.transparent));
            }

            // The group label comes from the group's first device; a null or empty group_name
            // shows the default_group string.
            String group_name = groups.get(groupPosition).get(0).group_name;
            if (TextUtils.isEmpty(group_name)) {
                holder.groupView.setText(resources.getString(R.string.default_group));
            } else {
                holder.groupView.setText(group_name);
            }

            if (temp.state != null) {
                // The static icon is set first, so a state value outside 0 to 4 shows this icon
                // while keeping the default stop text.
                holder.icon.setImageResource(R.drawable.car_static1);
                switch (temp.state.getState()) {
                    case 0:
                        holder.icon.setImageResource(R.drawable.car_online1);
                        holder.statusView.setText(R.string.car_state_runing);
                        break;
                    case 1:
                        holder.statusView.setText(R.string.car_state_stop);
                        holder.icon.setImageResource(R.drawable.car_online1);
                        break;
                    case 2:
                        holder.statusView.setText(R.string.car_state_offline);
                        holder.icon.setImageResource(R.drawable.car_static1);
                        break;
                    case 3:
                        holder.statusView.setText(R.string.car_state_disable);
                        holder.icon.setImageResource(R.drawable.car_notonline1);
                        break;
                    case 4:
                        // Zero seconds shows only the expire text. Otherwise the formatted
                        // duration is appended in parentheses; for example, a formatted value of
                        // "2d" shows the expire string followed by "(2d)". An empty formatted
                        // value falls back to the plain expire text.
                        if (temp.state.seconds == 0) {
                            holder.statusView
                                    .setText(getString(R.string.car_state_expire));
                        } else {
                            String timeStr = TimeFormatUtil.formatDuration(
                                    SearchActivity.this, temp.state.seconds);
                            if (StringUtils.isEmpty(timeStr)) {
                                holder.statusView
                                        .setText(getString(R.string.car_state_expire));
                            } else {
                                timeStr = String.format("(%1$s)", timeStr);
                                StringBuilder sb = new StringBuilder();
                                sb.append(getString(R.string.car_state_expire));
                                sb.append(timeStr);
                                holder.statusView.setText(sb.toString());
                            }
                        }
                        holder.icon.setImageResource(R.drawable.car_invalid1);
                        break;
                }
            }
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return getGroupDevices(groupPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            GroupViewHolder holder;
            if (convertView == null) {
                holder = new GroupViewHolder();
                convertView = inflater.inflate(R.layout.devicelist_group_item,
                        null, false);
                holder.icon = convertView.findViewById(R.id.img);
                holder.nameView = convertView.findViewById(R.id.text1);
                holder.statusView = convertView.findViewById(R.id.tvStatus);
                convertView.setTag(holder);
            } else {
                holder = (GroupViewHolder) convertView.getTag();
            }

            // The arrow icon follows the expanded state, and it is set on every bind because group
            // views are recycled.
            if (isExpanded) {
                holder.icon.setImageResource(R.drawable.icon_up);
            } else {
                holder.icon.setImageResource(R.drawable.icon_down);
            }

            String group_name = groups.get(groupPosition).get(0).group_name;

            if (TextUtils.isEmpty(group_name)) {
                holder.nameView.setText(resources
                        .getString(R.string.default_group));
            } else {
                holder.nameView.setText(group_name);
            }

            // The header shows the group's size in parentheses, for example "(3)" for a group of
            // three devices.
            int childrenCount = getChildrenCount(groupPosition);

            holder.statusView.setText("(" + childrenCount + ")");
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return groups.get(groupPosition).size();
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        /**
         * The adapter's own group list is returned, not a copy, so changes to it alter what the
         * adapter shows.
         */
        public ArrayList<Device> getGroupDevices(int groupPosition) {
            return groups.get(groupPosition);
        }

        public Device getChildDevice(int groupPosition, int childPosition) {
            return groups.get(groupPosition).get(childPosition);
        }
    }
}
