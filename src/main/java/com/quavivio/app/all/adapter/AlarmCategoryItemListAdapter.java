/*
 * Shows alarm records in a RecyclerView and lets the user tick rows in an edit mode so they can be
 * removed. The adapter keeps the caller's item list and a separate selectedItems list, and each
 * item also carries its own selected flag. toggleSelection, selectAll and deleteSelected keep the
 * flag and the list in step, and they report through AlarmSelectionListener whether anything is
 * selected. setEditMode redraws the rows to show or hide the select box, and it needs
 * onAttachedToRecyclerView to have stored the RecyclerView first. appendData and prependData add
 * pages of items at either end, and getNewestAlarmTime and getOldestAlarmTime read the alarm times
 * of the first and last items.
 */
package com.quavivio.app.all.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavivio.app.all.R;
import com.quavivio.app.all.activity.AMapAlarmLocationActivity;
import com.quavivio.app.all.activity.BAlarmLocationActivity;
import com.quavivio.app.all.activity.GAlarmLocationActivity;
import com.quavivio.app.all.activity.TAlarmLocationActivity;
import com.quavivio.app.all.bean.AlarmCategoryItemListBean;
import com.quavivio.app.util.AlarmFormatter;
import com.quavivio.app.util.AppSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * 通用报警列表适配器
 */
public class AlarmCategoryItemListAdapter extends RecyclerView.Adapter<AlarmCategoryItemListAdapter.AlarmItemViewHolder> {

    private Context context;
    /**
     * Set only in onAttachedToRecyclerView; setEditMode dereferences it, so the adapter must be
     * attached before edit mode is toggled.
     */
    private RecyclerView recyclerView;
    /**
     * The caller's own list, not a copy: appendData, prependData and deleteSelected change it in
     * place, and getData returns this same object.
     */
    private List<AlarmCategoryItemListBean.AlarmCategoryItemData> items;
    /**
     * Rows the user has ticked, kept in step with each item's isSelected flag; removal from it and
     * from items relies on the items' equals.
     */
    private List<AlarmCategoryItemListBean.AlarmCategoryItemData> selectedItems;
    private AlarmSelectionListener listener;

    /**
     * Captured from the first row bound and shared by every holder; edit mode writes
     * originalLeftMargin back into it, and normal mode sets its left margin to 0.
     */
    private RelativeLayout.LayoutParams contentLayoutParams;
    private int originalLeftMargin;
    private boolean editMode;
    /**
     * Decides the type line in bindData: 5 shows the speed text, -1 shows the item's own type
     * name, and any other value hides the type text.
     */
    private int alarmType;

    /**
     * Starts outside edit mode with nothing selected; the listener is called with no null check,
     * so it must be non-null.
     */
    public AlarmCategoryItemListAdapter(Context context,  AlarmSelectionListener listener,int alarmType,List<AlarmCategoryItemListBean.AlarmCategoryItemData> items){
        this.context = context;
        this.listener = listener;
        this.alarmType = alarmType;
        this.items = items;
        this.editMode = false;
        this.selectedItems = new ArrayList<>();
    }

    @Override
    public AlarmItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false so the RecyclerView adds the row itself while the
        // parent's layout params still apply.
        return new AlarmItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_alarm_category_item_list, parent, false));
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept so setEditMode can reach and, if needed, replace the layout manager.
        this.recyclerView = recyclerView;
    }

    @Override
    public void onBindViewHolder(AlarmItemViewHolder holder, int position) {
        holder.bindData(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    /**
     * Flips the mode and rebinds every row, so each row shows or hides its select box and moves
     * its content margin.
     */
    public void setEditMode(boolean edit){
        editMode = edit;
        notifyDataSetChanged();
        // A MyLinearLayoutManager already on the RecyclerView is kept; any other layout manager
        // is replaced by a new MyLinearLayoutManager at the same scroll position.
        AlarmCategoryItemListAdapter.MyLinearLayoutManager layoutManager;
        RecyclerView.LayoutManager old = recyclerView.getLayoutManager();
        if (old instanceof AlarmCategoryItemListAdapter.MyLinearLayoutManager) {
            layoutManager = (AlarmCategoryItemListAdapter.MyLinearLayoutManager) old;
        } else {
            layoutManager = new AlarmCategoryItemListAdapter.MyLinearLayoutManager(context);
            if (old != null) {
                layoutManager.onRestoreInstanceState(old.onSaveInstanceState());
            }
            recyclerView.setLayoutManager(layoutManager);
        }
        // A manager that has not laid out any rows yet reports NO_POSITION (-1).
        int first = layoutManager.findFirstVisibleItemPosition();
        int last = layoutManager.findLastVisibleItemPosition();
        if (first != RecyclerView.NO_POSITION && last != RecyclerView.NO_POSITION) {
            // Example: rows 3 to 9 on screen give notifyItemRangeChanged(3, 7), which covers both
            // ends of the visible range.
            notifyItemRangeChanged(first, last - first + 1);
        }
    }

    /**
     * Holds one row's views; clicks on both the content area and the select box go to this
     * holder's onClick.
     */
    public class AlarmItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView dateText;
        private TextView hourText;
        private TextView devNameText;
        private ImageView alarmTypeIcon;
        private TextView alarmTypeText;
        private TextView overspeedText;
        private TextView addressText;
        private View contentLayout;
        private View selectBox;

        public AlarmItemViewHolder(View itemView) {
            super(itemView);
            dateText = (TextView)itemView.findViewById(R.id.item_date);
            hourText = (TextView)itemView.findViewById(R.id.item_hour);
            selectBox = itemView.findViewById(R.id.cbSelect);
            devNameText = (TextView)itemView.findViewById(R.id.item_dev_name);
            alarmTypeIcon = (ImageView)itemView.findViewById(R.id.item_alarm_type_icon);
            alarmTypeText = (TextView)itemView.findViewById(R.id.item_alarm_type_name);
            overspeedText = (TextView)itemView.findViewById(R.id.item_alarm_overspeed);
            addressText = (TextView)itemView.findViewById(R.id.item_address);
            contentLayout = itemView.findViewById(R.id.item_content_layout);
            contentLayout.setOnClickListener(this);
            selectBox.setOnClickListener(this);
        }

        protected void bindData(int pos){
            final AlarmCategoryItemListBean.AlarmCategoryItemData data = items.get(pos);

            // The margin is read only while the stored value is 0 or below, so a positive margin
            // is captured once and then reused for every row.
            if (originalLeftMargin <= 0){
                contentLayoutParams = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
                originalLeftMargin = contentLayoutParams.leftMargin;
            }

            addressText.setText(itemView.getResources().getString(R.string.alarm_address_text,data.getAddress()));

            if ( editMode ){ //编辑模式
                selectBox.setVisibility(View.VISIBLE);
                //设置选择按钮的状态、内容左边距
                if (data.isSelected()){
                    selectBox.setSelected(true);
                }else{
                    selectBox.setSelected(false);
                }
                // Edit mode puts the captured margin back, and normal mode sets it to 0; the same
                // params object is set on each row.
                contentLayoutParams.leftMargin = originalLeftMargin;
                contentLayout.setLayoutParams(contentLayoutParams);
                //按地址的实际行数限制最大行数
                addressText.post(new Runnable() {
                    @Override
                    public void run() {
                        // Line count is only known once the text has been laid out, so it is read
                        // in a posted Runnable rather than directly during binding.
                        int lines = addressText.getLineCount();
                        addressText.setMaxLines(lines);
                    }
                });
            }else{ //非编辑模式
                selectBox.setVisibility(View.GONE);
                contentLayoutParams.leftMargin = 0;
                contentLayout.setLayoutParams(contentLayoutParams);
                // Outside edit mode the address is capped at three lines.
                addressText.setMaxLines(3);
            }

            dateText.setText(AlarmFormatter.formatDate(data.getAlarm_time()));
            hourText.setText(AlarmFormatter.formatHour(data.getAlarm_time()));
            // TextUtils.isEmpty covers both null and "", and either case falls back to the
            // car_name_empty text.
            if (TextUtils.isEmpty(data.getDev_name())){
                devNameText.setText(itemView.getResources().getString(R.string.alarm_dev_name_text, itemView.getResources().getString(R.string.car_name_empty)));
            }else{
                devNameText.setText(itemView.getResources().getString(R.string.alarm_dev_name_text, data.getDev_name()));
            }

            // The icon follows each item's own alarm type id, whatever category alarmType names.
            alarmTypeIcon.setImageResource(AlarmFormatter.getAlarmTypeIcon(data.getAlarm_type_id()));

            //超速报警类型显示速度
            if(alarmType == 5){
                alarmTypeText.setVisibility(View.GONE);
                overspeedText.setVisibility(View.VISIBLE);
                // Speed is inserted into the overspeed format string as plain text.
                overspeedText.setText(itemView.getResources().getString(R.string.alarm_type_overspeed,String.valueOf(data.getSpeed())));
            }else if(alarmType == -1){
                //显示详细报警类型，其他类型隐藏掉
                alarmTypeText.setText(data.getAlarm_type());
            }else{
                alarmTypeText.setVisibility(View.GONE);
            }

        }

        @Override
        public void onClick(View v) {
            // NO_POSITION means the holder no longer maps to a row, for example while it is being
            // removed, so the click is ignored rather than reading items with -1.
            int curPos = getAdapterPosition();
            if (curPos == RecyclerView.NO_POSITION) {
                return;
            }
            final AlarmCategoryItemListBean.AlarmCategoryItemData data = items.get(curPos);
            switch(v.getId()){
                case R.id.cbSelect:
                    toggleSelection(curPos, data);
                    break;
                case R.id.item_content_layout:
                    openAlarmLocation(data);
                    break;
            }
        }

        /**
         * Flips the item's flag and its membership in selectedItems together and updates the box
         * directly without a rebind; e.g. unticking the only ticked row empties selectedItems and
         * reports false.
         */
        private void toggleSelection(int pos, AlarmCategoryItemListBean.AlarmCategoryItemData alarm) {
            boolean sel = alarm.isSelected();
            if(sel){
                selectedItems.remove(alarm);
                selectBox.setSelected(false);
            }else{
                selectedItems.add(alarm);
                selectBox.setSelected(true);
            }
            alarm.setSelected(!sel);
            if ( selectedItems.isEmpty() ){
                listener.onSelectionChanged(false);
            }else{
                listener.onSelectionChanged(true);
            }
        }

        /**
         * Map type 1, 2 and 3 open AMapAlarmLocationActivity, TAlarmLocationActivity and
         * GAlarmLocationActivity; any other value opens BAlarmLocationActivity, and the record
         * goes in the "ALARM" extra.
         */
        private void openAlarmLocation(AlarmCategoryItemListBean.AlarmCategoryItemData data){
            Intent intent = new Intent();
            int type = AppSettings.getInstance(itemView.getContext()).getMapType();
            if (type==1){
                intent.setClass(itemView.getContext(), AMapAlarmLocationActivity.class);
            }else if(type==2){
                intent.setClass(itemView.getContext(), TAlarmLocationActivity.class);
            }else if(type==3){
                intent.setClass(itemView.getContext(), GAlarmLocationActivity.class);
            }else{
                intent.setClass(itemView.getContext(), BAlarmLocationActivity.class);
            }
            intent.putExtra("ALARM", data.toAlarm());
            itemView.getContext().startActivity(intent);
        }

    }

    /**
     * Clears selectedItems before refilling it so no item is added twice, sets every item's flag,
     * then redraws all rows and reports; an empty items list reports false even when isSelected is
     * true.
     */
    public void selectAll(boolean isSelected){
        selectedItems.clear();
        if (isSelected) {
            selectedItems.addAll(items);
        }
        for (AlarmCategoryItemListBean.AlarmCategoryItemData alarm : items){
            alarm.setSelected(isSelected);
        }
        notifyDataSetChanged();
        if ( selectedItems.isEmpty() ){
            listener.onSelectionChanged(false);
        }else{
            listener.onSelectionChanged(true);
        }
    }

    public int getSelectedCount(){
        return selectedItems.size();
    }

    /**
     * Ids come out in the order the rows were ticked, or in list order after selectAll(true).
     */
    public ArrayList<String> getSelectedIds(){
        ArrayList<String> ids = new ArrayList<>();
        for(AlarmCategoryItemListBean.AlarmCategoryItemData alarm : selectedItems){
            ids.add(alarm.getId());
        }
        return ids;
    }

    /**
     * Returns ids of items missing from notDeletedIds, but stays empty when the argument is null
     * or has as many entries as items; e.g. items a, b, c with notDeletedIds [b] give [a, c].
     */
    public ArrayList<String> getUnselectedIds(ArrayList<String> notDeletedIds){
        ArrayList<String> ids = new ArrayList<>();
        if (notDeletedIds != null && notDeletedIds.size() != items.size()) {
            for (AlarmCategoryItemListBean.AlarmCategoryItemData alarm : items) {
                if (!notDeletedIds.contains(alarm.getId())){
                    ids.add(alarm.getId());
                }
            }
        }
        return ids;
    }

    /**
     * Removes each selected item from items, clears the selection and leaves edit mode, which also
     * refreshes the rows; onListEmpty fires only when no items remain.
     */
    public void deleteSelected(){
        for (AlarmCategoryItemListBean.AlarmCategoryItemData alarm : selectedItems){
            items.remove(alarm);
        }
        selectedItems.clear();
        setEditMode(false);
        if (getItemCount() <= 0) {
            listener.onListEmpty();
        }
    }

    /**
     * A null bean or an empty or null data list changes nothing; otherwise the new items go on the
     * end and the whole list is redrawn.
     */
    public void appendData(AlarmCategoryItemListBean alarmCategoryItemListBean) {
        if(alarmCategoryItemListBean != null){
            List<AlarmCategoryItemListBean.AlarmCategoryItemData> alarmItem = alarmCategoryItemListBean.getData();
            if (alarmItem!=null && !alarmItem.isEmpty()) {
                for (AlarmCategoryItemListBean.AlarmCategoryItemData data : alarmItem) {
                    data.setDev_name(data.getDev_name());
                }
                items.addAll(alarmItem);
                notifyDataSetChanged();
            }
        }
    }

    /**
     * New items are inserted at index 0 in their own order, ahead of every existing item.
     */
    public void prependData(AlarmCategoryItemListBean alarmCategoryItemListBean) {
        if(alarmCategoryItemListBean != null){
            List<AlarmCategoryItemListBean.AlarmCategoryItemData> newData = alarmCategoryItemListBean.getData();
            if (newData!=null&& !newData.isEmpty()){
                for (AlarmCategoryItemListBean.AlarmCategoryItemData alarmItem : newData){
                    alarmItem.setDev_name(alarmItem.getDev_name());
                }
                items.addAll(0,newData);
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Reads the last item, so the list must be non-empty or get throws IndexOutOfBoundsException.
     */
    public long getOldestAlarmTime(){
        return items.get(items.size()-1).getAlarm_time();
    }

    /**
     * Reads the first item and has the same non-empty precondition.
     */
    public long getNewestAlarmTime(){
        return items.get(0).getAlarm_time();
    }

    public List<AlarmCategoryItemListBean.AlarmCategoryItemData> getData(){
        return items;
    }

    /**
     * onSelectionChanged(true) means at least one row is ticked; onListEmpty comes after
     * deleteSelected leaves no rows.
     */
    public interface AlarmSelectionListener{
        void onSelectionChanged(boolean isSelected);
        void onListEmpty();
    }

    /**
     * 捕获布局和滚动时抛出的异常
     */
    public class MyLinearLayoutManager extends LinearLayoutManager {
        public MyLinearLayoutManager(Context context) {
            super(context);
        }

        public MyLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        public MyLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        /**
         * Returning false turns off the pre-layout pass that predictive item animations need.
         */
        @Override
        public boolean supportsPredictiveItemAnimations() {
            return false;
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                super.onLayoutChildren(recycler, state);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
            // Stays 0 if the scroll throws, which tells RecyclerView that none of dy was consumed.
            int scrollRange = 0;
            try{
                scrollRange = super.scrollVerticallyBy(dy, recycler, state);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return scrollRange;
        }
    }
}
