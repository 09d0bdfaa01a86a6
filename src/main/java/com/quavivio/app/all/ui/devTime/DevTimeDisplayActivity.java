/*
 * Shows a device's current positioning schedule and keeps it in step with the server. start()
 * passes a DevMode and DeviceInfo. refreshContent then builds one of three content views by mode:
 * 2 gives weekly days, 1 gives interval tracking and any other value gives fixed daily times. It
 * also shows a shaking setting prompt when a preset exists that differs from the current mode.
 * loadData fetches the mode again and redraws only when the old and new status are both 1 and the
 * result differs. Two things trigger these reloads: a repeating Timer that runs only in mode 1,
 * and a DevTimeChangeEvent from EventBus, after which an unchanged result is fetched again every
 * 10 seconds until retryCount reaches 10.
 */
package com.quavivio.app.all.ui.devTime;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.AppSession;
import com.quavivio.app.all.R;
import com.quavivio.app.all.data.ActApiClient;
import com.quavivio.app.all.data.RxSchedulers;
import com.quavivio.app.all.model.bean.DevMode;
import com.quavivio.app.all.model.bean.DeviceInfo;
import com.quavivio.app.all.model.event.DevTimeChangeEvent;
import com.quavivio.app.all.ui.base.BaseActivity;
import com.quavivio.app.all.widget.FunLayout;
import com.quavivio.app.all.widget.MyActionbar;
import com.quavivio.app.framework.util.TimeUtil;

import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.functions.Action1;

public class DevTimeDisplayActivity extends BaseActivity {
    /**
     * One second in milliseconds. It converts seconds to milliseconds, delays the reload after an
     * event, and pads the timer's first run.
     */
    private static final int DELAY_MS = 1000;
    @BindView(R.id.display_title)
    MyActionbar myActionbar;
    @BindView(R.id.display_content)
    FrameLayout mContentLayout;
    @BindView(R.id.display_setting)
    View mSettingLayout;
    /**
     * Replaced by loadData when the server returns a different mode; the views and the timer task
     * read it on each use.
     */
    DevMode devMode;
    DeviceInfo deviceInfo;
    /**
     * Weekday labels from Monday to Sunday, indexed by a weekday number 1–7 minus 1.
     */
    static final String[] WEEK_DAYS = {"周一", "周二", "周三", "周四", "周五", "周六", "周日"};
    /**
     * Created in onStart only in mode 1 and cancelled in onStop, so it exists only while the
     * screen is started.
     */
    private Timer timer;
    /**
     * Set by onEvent, so that the next handler message resets retryCount instead of counting a
     * retry.
     */
    boolean timeChanged = false;
    int retryCount = 0;
    /**
     * Each message reloads with isChanged true. The first message after an event clears
     * timeChanged and resets retryCount to 0, and each later message adds one, so the callback in
     * loadData stops rescheduling once 10 retries have been counted.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            loadData(true);
            if (timeChanged) {
                timeChanged = false;
                retryCount = 0;
            } else {
                retryCount++;
            }
        }
    };

    /**
     * Returns without starting anything if any argument is null. The extra keys must match the
     * ones initView reads back.
     */
    public static void start(Activity activity, DevMode devMode, DeviceInfo deviceInfo) {
        if (activity == null || devMode == null || deviceInfo == null)
            return;
        Intent intent = new Intent(activity, DevTimeDisplayActivity.class);
        intent.putExtra("dev_mode", devMode);
        intent.putExtra("device_data", deviceInfo);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dev_time_display);
        // Binding must come before initView, which uses myActionbar, mContentLayout and
        // mSettingLayout.
        ButterKnife.bind(this);
        initView();
        // False, so this first fetch never starts the 10 second retry chain.
        loadData(false);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only interval tracking mode (1) polls the server on a timer.
        if (devMode.mode == 1) {
            startTimer();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A cancelled java.util.Timer cannot schedule again, so the field is cleared and onStart
        // builds a new one.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so no events arrive after destruction.
        EventBus.getDefault().unregister(this);
    }

    private void initView() {
        devMode = (DevMode) getIntent().getSerializableExtra("dev_mode");
        // Without a mode there is nothing to show, so the screen closes after the toast.
        if (devMode == null) {
            showToast(getString(R.string.fail_get_data));
            finish();
        } else {
            deviceInfo = (DeviceInfo) getIntent().getSerializableExtra("device_data");
            myActionbar.initActionbar(true, R.string.display_mode, R.string.display_setting_right, 0);
            myActionbar.setRightTextClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the mode setting screen for this device's IMEI.
                    DevTimeActivity.startActivity((Activity) DevTimeDisplayActivity.this, deviceInfo.getImei(), true);
                }
            });
            refreshContent();
        }
    }

    final void refreshContent() {
        // Old content is removed first, so each call leaves exactly one content view.
        mContentLayout.removeAllViews();
        if (devMode.mode == 2) {
            mContentLayout.addView(new WeekView(this));
        } else if (devMode.mode == 1) {
            mContentLayout.addView(new TrackView(this));
        } else {
            mContentLayout.addView(new AlarmView(this));
        }
        // 当前模式与预设模式不一致时显示抖动提示，点击可重新设置
        if (devMode.preset != null) {
            // The prompt stays hidden only when both the mode number and the content string match
            // the preset.
            if (devMode.mode == devMode.preset.mode && devMode.content.equals(devMode.preset.content)) {
                mSettingLayout.setVisibility(View.GONE);
            } else {
                Animation animation = AnimationUtils.loadAnimation(DevTimeDisplayActivity.this, R.anim.shake_view);
                mSettingLayout.startAnimation(animation);
                mSettingLayout.setVisibility(View.VISIBLE);
                mSettingLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DevTimeActivity.startActivity((Activity) DevTimeDisplayActivity.this, deviceInfo.getImei(), true);
                    }
                });
            }
        } else {
            mSettingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * isChanged is true only for calls from the handler; only those calls can schedule another
     * retry.
     */
    public void loadData(final boolean isChanged) {
        String string = AppSession.getInstance().getToken();
        subscribeRx(ActApiClient.getInstance().getDevMode(string, devMode.imei, AppSession.getInstance().getAccount())
                .compose(RxSchedulers.applySchedulers())
                .compose(RxSchedulers.handleResult())
                .subscribe(new Action1<DevMode>() {
                    @Override
                    public void call(DevMode devMode) {
                        if (devMode != null) {
                            // A response is applied only when the displayed and fetched status are
                            // both 1; otherwise it is ignored.
                            if (DevTimeDisplayActivity.this.devMode.status == 1 && devMode.status == 1) {
                                // An equal result after a change event means the device has not
                                // taken the new setting yet, so the page polls again instead of
                                // redrawing.
                                if (devMode.equals(DevTimeDisplayActivity.this.devMode)) {
                                    if (devMode.status == 1 && isChanged && retryCount < 10) {
                                        handler.sendEmptyMessageDelayed(1, 10000); //延10s再次调用接口刷新页面
                                    }
                                    return;
                                }
                                // Replace first, because refreshContent and the views read the
                                // field rather than a parameter.
                                DevTimeDisplayActivity.this.devMode = devMode;
                                refreshContent();
                            }
                        }
                    }
                }));
    }

    private void startTimer() {
        // A content value that does not parse leaves time at 0, so no timer is started.
        int time = 0;
        try {
            time = Integer.valueOf(devMode.content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (time > 0) {
            int duration;
            // 4G01-series content is in seconds with a 10 s floor, e.g. 5 gives 10000 ms and 30
            // gives 30000 ms. Other devices use minutes, e.g. 5 gives 300000 ms.
            if (deviceInfo != null && deviceInfo.is4G01Serial()) {
                duration = time >= 10 ? time * DELAY_MS : 10 * DELAY_MS; // 10s
            } else {
                duration = time * 60 * DELAY_MS;
            }
            // Milliseconds until the next online time (seconds) by server clock, clamped at 0. The
            // first run comes one second after that and then repeats every duration.
            long delta = devMode.next_online_utc * 1000 - AllOnlineApp.getServerTime();
            if (delta < 0)
                delta = 0;
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // 已经过了固定的发送时间进行刷新
                    try {
                        if (deviceInfo != null && deviceInfo.is4G01Serial()) {
                            // Reloads only once the local clock is 20 s (4G01) or 60 s past the
                            // next online time. devMode is read on each run, so a reload that
                            // replaces it moves this threshold.
                            if (System.currentTimeMillis() / 1000 >= devMode.next_online_utc + 20) {
                                loadData(false);
                            }
                        } else {
                            if (System.currentTimeMillis() / 1000 >= devMode.next_online_utc + 60) {
                                loadData(false);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, delta + DELAY_MS, duration);
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DevTimeChangeEvent event) {
        // Runs on the main thread. Removing pending messages first collapses a burst of events
        // into one reload, one second after the last event.
        if (event != null) {
            timeChanged = true;
            handler.removeMessages(1);
            handler.sendEmptyMessageDelayed(1, DELAY_MS);
        }
    }

    /**
     * Builds the "every ... locate once" subtitle. 4G01 values are seconds: 45 gives 45 seconds,
     * 90 gives 1 minute (truncated), 4500 gives 1 hour 15 minutes, and 7200 gives 2 hours. Other
     * values are minutes: 75 gives 1 hour 15 minutes. Values beyond the last case append nothing
     * between prefix and suffix. Non-numeric input throws NumberFormatException to the caller.
     */
    private String formatInterval(String interval) {
        StringBuilder builder = new StringBuilder("每");
        if (deviceInfo != null && deviceInfo.is4G01Serial()) {
            if (Integer.valueOf(interval) < 60) {
                builder.append(interval).append("秒钟");
            } else if (Integer.valueOf(interval) < 3600) {
                builder.append(Integer.valueOf(interval) / 60).append("分钟");
            } else if (Integer.valueOf(interval) < 7200) {
                builder.append("1小时");
                if (Integer.valueOf(interval) - 3600 > 0) {
                    builder.append((Integer.valueOf(interval) - 3600) / 60).append("分钟");
                }
            } else if (Integer.valueOf(interval) == 7200) {
                builder.append("2小时");
            }
        } else {
            if (Integer.valueOf(interval) < 60) {
                builder.append(interval).append("分钟");
            } else if (Integer.valueOf(interval) < 120) {
                builder.append("1小时");
                if (Integer.valueOf(interval) - 60 > 0) {
                    builder.append(Integer.valueOf(interval) - 60).append("分钟");
                }
            } else if (Integer.valueOf(interval) == 120) {
                builder.append("2小时");
            }
        }

        return builder.append("定位1次").toString();
    }

    /**
     * Interval tracking content: the subtitle plus a highlighted next-online tile, shown only when
     * the interval is at least 600 s (4G01) or at least 10 minutes. Otherwise the container is
     * emptied and timeItem stays null.
     */
    private class TrackView extends LinearLayout {
        TimeItemView timeItem;

        public TrackView(Context context) {
            super(context);
            View root = LayoutInflater.from(context).inflate(R.layout.display_track_layout, this);
            TextView subTitle = (TextView) root.findViewById(R.id.track_sub_txt);
            FrameLayout container = (FrameLayout) root.findViewById(R.id.track_funlayout);
            try {
                // A non-numeric interval leaves the subtitle unset instead of failing the whole
                // view.
                subTitle.setText(formatInterval(devMode.content));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            if (deviceInfo != null && deviceInfo.is4G01Serial()) {
                try {
                    int interval = Integer.valueOf(devMode.content);
                    if (interval >= 600) {
                        timeItem = new TimeItemView(context, 1);
                        timeItem.update(true, TimeUtil.formatTime(devMode.next_online_utc * 1000));
                        container.addView(timeItem);
                    } else {
                        container.removeAllViews();
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    int interval = Integer.valueOf(devMode.content);
                    if (interval >= 10) {
                        timeItem = new TimeItemView(context, 1);
                        timeItem.update(true, TimeUtil.formatTime(devMode.next_online_utc * 1000));
                        container.addView(timeItem);
                    } else {
                        container.removeAllViews();
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Changes the tile's text and keeps it highlighted.
         */
        public void setTime(String next) {
            timeItem.update(true, next);
        }

    }

    /**
     * Weekly content has the form "days,HH:mm", where days is a string of digits 1–7. For example,
     * "135,08:30" makes Monday, Wednesday and Friday tiles at 08:30, with one of them highlighted
     * as the next run.
     */
    private class WeekView extends LinearLayout {
        public WeekView(Context context) {
            super(context);
            View root = LayoutInflater.from(context).inflate(R.layout.display_week_layout, this);
            TextView subTitle = (TextView) root.findViewById(R.id.week_sub_txt);
            FunLayout container = (FunLayout) root.findViewById(R.id.week_funlayout);
            container.setMaxNum(1);
            if (TextUtils.isEmpty(devMode.content)) {
                return;
            }
            String[] params = devMode.content.split(",");
            if (params.length > 1) {
                int i = params[1].indexOf(":");
                if (i >= 0) {
                    Calendar calendar = Calendar.getInstance();
                    long resetUtc = devMode.next_online_utc;
                    // Calendar gives Sunday as 1 through Saturday as 7. Subtracting 1 and mapping
                    // Sunday's 0 to 7 gives the Monday = 1 numbering of WEEK_DAYS.
                    int nowWeekDay = calendar.get(Calendar.DAY_OF_WEEK) - 1;
                    if (nowWeekDay == 0) {
                        nowWeekDay = 7;
                    }
                    // The calendar now holds today's date at the configured hour and minute; it is
                    // compared with the next online time below.
                    calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(params[1].substring(0, i).trim()));
                    calendar.set(Calendar.MINUTE, Integer.parseInt(params[1].substring(i + 1).trim()));

                    String hourOfDay = TimeUtil.formatTime(calendar.getTimeInMillis());
                    subTitle.setText(String.format(Locale.US, context.getString(R.string.display_week_sub), hourOfDay));
                    int nextWeekday = 0;
                    TimeItemView first = null;
                    TimeItemView next = null;
                    for (int pos = 0; pos < params[0].length(); pos++) {
                        // Subtracting 48 ('0') turns the digit character into its weekday number.
                        int weekday = params[0].charAt(pos) - 48;
                        TimeItemView itemView = new TimeItemView(context, 2);
                        itemView.update(false, WEEK_DAYS[weekday - 1] + " " + hourOfDay);
                        container.addItem(itemView);
                        if (first == null) {
                            first = itemView;
                        }
                        // 下次上线时间与今天的设定时间相差超过3分钟时只取今天之后的日期，否则今天也算
                        if (Math.abs(calendar.getTimeInMillis() - resetUtc * 1000) > 3 * 60 * 1000) {
                            // Example: today is Wednesday (3) and days are "135". Far from today's
                            // slot, Friday (5) is picked. Within three minutes of it, Wednesday
                            // itself is picked by the branch below.
                            if (weekday > nowWeekDay && (nextWeekday == 0 || weekday < nextWeekday)) {
                                nextWeekday = weekday;
                                next = itemView;
                            }
                        } else if (weekday >= nowWeekDay && (nextWeekday == 0 || weekday < nextWeekday)) {
                            nextWeekday = weekday;
                            next = itemView;
                        }
                    }
                    // When no day later in the week qualifies, the first listed day stays
                    // highlighted, as the next week's run.
                    if (next != null) {
                        first = next;
                    }
                    for (View view : container.getItems()) {
                        if (view == first) {
                            ((TimeItemView) view).setHighlight(true);
                        } else {
                            ((TimeItemView) view).setHighlight(false);
                        }
                    }

                }
            }
        }
    }

    /**
     * Daily times content is a comma list of "HH:mm" entries; entries without a colon are skipped.
     */
    private class AlarmView extends LinearLayout {
        public AlarmView(Context context) {
            super(context);
            View rootView = LayoutInflater.from(context).inflate(R.layout.display_alarm_layout, this);
            FunLayout container = (FunLayout) rootView.findViewById(R.id.alarm_funlayout);
            container.setMaxNum(1);
            if (TextUtils.isEmpty(devMode.content))
                return;
            String[] contents = devMode.content.split(",");
            Calendar calendar = Calendar.getInstance();
            TimeItemView recent = null;
            long resetUtc = devMode.next_online_utc;
            long mDate = 0;
            TimeItemView first = null;
            for (String content : contents) {
                int i = content.indexOf(":");
                if (i < 0)
                    continue;
                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(content.substring(0, i).trim()));
                calendar.set(Calendar.MINUTE, Integer.parseInt(content.substring(i + 1).trim()));
                TimeItemView itemView = new TimeItemView(context, 0);
                long time = calendar.getTimeInMillis();
                itemView.update(false, TimeUtil.formatTime(time));
                container.addItem(itemView);
                if (first == null) {
                    first = itemView;
                }
                // Only slots whose time today lies within three minutes of the next online time
                // qualify, and the earliest of them wins. For example, with "08:00,12:00" and a
                // next online time of 12:01, the 12:00 slot is highlighted. With no match, the
                // first slot is highlighted.
                if (Math.abs(time - 1000 * resetUtc) < 3 * 60 * 1000) {
                    if (mDate == 0 || time < mDate) {
                        recent = itemView;
                        mDate = time;
                    }
                }
            }
            if (recent != null) {
                first = recent;
            }
            for (View view : container.getItems()) {
                if (view == first) {
                    ((TimeItemView) view).setHighlight(true);
                } else {
                    ((TimeItemView) view).setHighlight(false);
                }
            }
        }
    }

    private class TimeItemView extends LinearLayout {
        public View root;
        public TextView nextLabel;
        public TextView timeLabel;

        public TimeItemView(Context context, int type) {
            super(context);
            View root = LayoutInflater.from(context).inflate(R.layout.display_time_item_layout, this);
            this.root = root.findViewById(R.id.display_item_root);
            this.nextLabel = (TextView) root.findViewById(R.id.display_item_next_txt);
            this.timeLabel = (TextView) root.findViewById(R.id.display_item_time_txt);
        }

        /**
         * Sets the highlight style and the text together; setHighlight changes only the style.
         */
        public void update(boolean highlight, String date) {
            if (highlight) {
                root.setBackgroundResource(R.drawable.display_time_item_bg_next);
                nextLabel.setVisibility(View.VISIBLE);
            } else {
                root.setBackgroundResource(R.drawable.display_time_item_bg);
                nextLabel.setVisibility(View.GONE);
            }
            timeLabel.setText(date);
        }

        public void setHighlight(boolean highlight) {
            if (highlight) {
                root.setBackgroundResource(R.drawable.display_time_item_bg_next);
                nextLabel.setVisibility(View.VISIBLE);
            } else {
                root.setBackgroundResource(R.drawable.display_time_item_bg);
                nextLabel.setVisibility(View.GONE);
            }
        }
    }
}
