/*
 * Base screen for editing one device time setting: subclasses supply the layout, views, data and
 * the input value, and this class submits that value and closes the screen. Submission takes one
 * of two paths by the device's mode. Mode 4 writes the value into a command set held by the shared
 * CmdManager and posts it as JSON. Other modes call the device-time API and close only after the
 * user taps the tip dialog. For mode 4, loadCmdTypes runs on every onCreateView and must have
 * stored a command set before sendCommand can fill it in.
 */
package com.quavivio.app.all.ui.devTime;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.quavivio.app.all.R;
import com.quavivio.app.all.UserSession;
import com.quavivio.app.all.data.ExceptionHandle;
import com.quavivio.app.all.data.RxObserver;
import com.quavivio.app.all.data.ApiClient;
import com.quavivio.app.all.data.RxSchedulers;
import com.quavivio.app.all.log.AppLogger;
import com.quavivio.app.all.manager.CmdManager;
import com.quavivio.app.all.model.bean.DevMode;
import com.quavivio.app.all.model.bean.DeviceInfo;
import com.quavivio.app.all.model.event.DevTimeChangeEvent;
import com.quavivio.app.newbusiness.model.response.RespBase;
import com.quavivio.app.all.model.response.RespSendCmd;
import com.quavivio.app.all.model.response.RespTypeCmds;
import com.quavivio.app.all.model.response.SendCmd;
import com.quavivio.app.all.model.response.TypeCmd;
import com.quavivio.app.all.ui.base.BaseActivity;
import com.quavivio.app.newbusiness.ui.base.BaseFragmentY;
import com.quavivio.app.all.util.DeviceNavigator;
import com.quavivio.app.all.util.ToastUtil;
import com.google.gson.Gson;

import java.net.URLEncoder;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;

public abstract class DevTimeFragment extends BaseFragmentY {
    // 存放此界面修改的内容
    protected String changeWord;
    protected DevMode devMode;
    protected DeviceInfo deviceInfo;
    /**
     * Sent to the server as the setting type, and compared with devMode.mode in goBack to decide
     * whether the input differs from the device's current setting.
     */
    protected int settingType;
    protected final int maxValue = 5;
    /**
     * Kept across view recreations so the layout is inflated, bound and initialised only once per
     * fragment instance.
     */
    private View rootView;
    /**
     * One Toast is reused, so quick repeated messages replace the text instead of queueing several
     * toasts.
     */
    private Toast toast;
    /**
     * Shared singleton: loadCmdTypes stores the command type and device type here, and sendCommand
     * later reads the command to send from it.
     */
    protected CmdManager cmdManager = CmdManager.INSTANCE;

    protected abstract void initData();

    protected abstract void initViews();

    protected abstract int getLayoutId();

    protected abstract String getInputValue();

    /**
     * Sends a global broadcast carrying the edited text under the "action_change_word_temp" extra,
     * so any registered receiver can pick up the change.
     */
    protected void broadcastChangeWord() {
        Intent intent = new Intent("action_change_word");
        intent.putExtra("action_change_word_temp", changeWord);
        getActivity().sendBroadcast(intent);
    }

    /**
     * Wakes the device only for this exact combination of last mode and extra info; in every other
     * case, including a null devMode, it does nothing.
     */
    private void wakeDeviceIfNeeded() {
        if (devMode != null && devMode.lastMode == 6 && "rt_awake".equals(devMode.mode_extinfo)) {
            DeviceNavigator.wakeUp(getActivity(), devMode.imei);
        }
    }

    /**
     * Hook for subclasses to veto submission, for example after validating input; returning false
     * makes submitSetting do nothing.
     */
    protected boolean canSubmit() {
        return true;
    }

    /**
     * name is a string resource id; it is shown in the success dialog as the new setting. Returns
     * silently while devMode or deviceInfo is still null.
     */
    protected void submitSetting(final int name) {
        if (!canSubmit()) {
            return;
        }
        if (devMode == null || deviceInfo == null) {
            return;
        }

        // 模式4通过指令集下发
        if (devMode.mode == 4) {
            sendCommand(name);
        } else {
            wakeDeviceIfNeeded();

            // The password argument is sent empty; the token and account both come from the
            // current session.
            String user = UserSession.getInstance().getAccessToken();
            String pswd = "";
            String imei = devMode.imei;
            addDisposable(ApiClient.getInstance().setDeviceTime(user, imei, getInputValue(), settingType,
                    pswd, deviceInfo.getDev_type(), UserSession.getInstance().getAccount())
                    .compose(RxSchedulers.handleResponse())
                    .compose(RxSchedulers.applySchedulers())
                    .subscribeWith(new RxObserver<RespBase>() {
                        @Override
                        public void onNext(RespBase respBase) {
                            ((BaseActivity) getActivity()).showTipDlg("新的设置: " + getString(name),
                                    getString(R.string.display_dialog_tip), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // 通知刷新首页数据,finish
                                    EventBus.getDefault().post(new DevTimeChangeEvent());
                                    getActivity().finish();
                                }
                            });
                        }

                        @Override
                        public void onFailure(ExceptionHandle.ResponeThrowable e) {

                        }
                    }));
        }
    }

    /**
     * Hook that goBack goes through, so subclasses can change how a value is submitted; by default
     * it is a plain submitSetting.
     */
    protected void submitSettingValue(final int name) {
        submitSetting(name);
    }

    /**
     * 获取设备 指令集
     */
    private void loadCmdTypes() {
        if (devMode.mode != 4) {
            return;
        }
        addDisposable(ApiClient.getInstance().getTypeCmds(UserSession.getInstance().getAccessToken(),
                deviceInfo.getDev_type(), 1, UserSession.getInstance().getAccount())
                .compose(RxSchedulers.applySchedulers())
                .compose(RxSchedulers.handleResult())
                .subscribeWith(new RxObserver<RespTypeCmds>() {
                    @Override
                    public void onNext(RespTypeCmds respTypeCmds) {
                        // Of the returned commands, only the first one with a non-empty cmd list
                        // is stored, together with the device type; later entries are ignored.
                        if (respTypeCmds != null && !respTypeCmds.getData().isEmpty()) {
                            AppLogger.d("----------指令集----------------" + respTypeCmds.getData());
                            for (TypeCmd cmds : respTypeCmds.getData()) {
                                if (cmds.getCmd().isEmpty()) {
                                    continue;
                                }
                                cmdManager.setTypeCmd(cmds);
                                cmdManager.setDevType(deviceInfo.getDev_type());
                                break;
                            }
                        }
                    }

                    @Override
                    public void onFailure(ExceptionHandle.ResponeThrowable e) {

                    }
                }));
    }

    // 发送指令
    private void sendCommand(final int name) {
        // Falls back to "5" when the input does not parse as an integer. Parsing also normalises
        // the text: "007" is sent as "7", while "abc" is sent as "5".
        int size = 5;
        String inputValue = String.valueOf(size);
        try {
            int intDdate = Integer.parseInt(getInputValue());
            inputValue = String.valueOf(intDdate);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        wakeDeviceIfNeeded();
        SendCmd sendCmd = cmdManager.getSendCmd();
        try {
            // Only the first parameter of the first command of the first data entry gets the
            // value. A null anywhere on this path shows the toast; an empty list throws
            // IndexOutOfBoundsException, which the second catch logs before returning.
            sendCmd.getData().get(0).getCmd().get(0).getParam().get(0).setPval(inputValue);
        } catch (NullPointerException e) {
            showToast("没有获得指令集！");
            return;
        } catch (Exception e) {
            AppLogger.d("----异常消息：" + e.getMessage());
            return;
        }

        String cmdJson = new Gson().toJson(sendCmd);
        AppLogger.d("---------发送指令字符串-------" + cmdJson);

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), cmdJson);
        addDisposable(
                ApiClient.getInstance().sendCmd(deviceInfo.getImei(), UserSession.getInstance().getAccessToken(),
                        UserSession.getInstance().getAccount(), requestBody)
                        .compose(RxSchedulers.applySchedulers())
                        .compose(RxSchedulers.handleResult())
                        .subscribeWith(new RxObserver<RespSendCmd>() {
                            @Override
                            public void onNext(RespSendCmd respSendCmd) {
                                // 通知刷新首页数据,finish
                                EventBus.getDefault().post(new DevTimeChangeEvent());
                                // Unlike the other path, success closes the screen at once, with
                                // no confirmation dialog.
                                getActivity().finish();
                            }

                            @Override
                            public void onFailure(ExceptionHandle.ResponeThrowable e) {

                            }
                        }));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // A cached view may still be attached to its previous container. It is detached here,
        // because adding a view that already has a parent throws IllegalStateException.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(getLayoutId(), container, false);
            ButterKnife.bind(this, rootView);
            initViews();
            initData();
        }
        // Called on every view creation, not just the first, so the command set is fetched again
        // whenever the view is recreated.
        loadCmdTypes();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Null or empty text is ignored, so no blank toast is shown.
     */
    protected void showToast(String inputValue) {
        if (TextUtils.isEmpty(inputValue)) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(getContext(), inputValue, Toast.LENGTH_SHORT);
        } else {
            toast.setText(inputValue);
        }
        toast.show();
    }

    protected void showInvalidTimeTip() {
        if (getContext() == null)
            return;
        ToastUtil.show(getContext(), R.string.plz_input_valid_time);
    }

    /**
     * Leaves the editor. A value other than the device's own mode is submitted first (the tip
     * dialog then closes the screen); the device's own value, or nothing to send it to, just goes
     * back: to the list of modes when the editor was opened from it, else out of the screen.
     */
    protected void goBack(int name) {
        String value = getInputValue();
        // The input is compared with the URL-encoded content. For example, content 08:00 encodes
        // to 08%3A00, so an input of "08:00" counts as a change and gets submitted.
        boolean same = devMode != null && devMode.mode == settingType && value != null
                && value.equals(URLEncoder.encode(String.valueOf(devMode.content)));
        if (!same && devMode != null && deviceInfo != null) {
            submitSettingValue(name);
        } else if (getFragmentManager() != null && getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
