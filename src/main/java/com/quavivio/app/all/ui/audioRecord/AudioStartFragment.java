/*
 * A screen piece that shows a start-recording button and a tips text, and passes a click on the
 * button to the hosting activity as a record action with the value 0. In onCreate it reads its
 * DeviceInfo from the arguments, and setDevice writes the device back into the same arguments.
 * After the view is created it registers a broadcast receiver, through the hosting activity, for
 * the voice open and close actions. In onDetach it unregisters that receiver and drops the
 * callback.
 */
package com.quavivio.app.all.ui.audioRecord;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.R;
import com.quavivio.app.all.log.AppConfigs;
import com.quavivio.app.all.model.bean.DeviceInfo;
import com.quavivio.app.all.ui.base.BaseFragment;

/**
 * A simple {@link BaseFragment} subclass.
 * Use the {@link AudioStartFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class AudioStartFragment extends BaseFragment {
    // argument key for the device
    public static final String ARG_DEVICE_KEY = "ARG_PARAM_DEVICE";

    /**
     * Read from the arguments under ARG_DEVICE_KEY in onCreate; stays null when there are no
     * arguments or the key is absent.
     */
    DeviceInfo device;

    /**
     * Set in onAttach only when the hosting context implements RecordCallback, and cleared again
     * in onDetach.
     */
    RecordCallback callback;
    private Button startButton;
    private TextView tipsText;
    /**
     * 语音录音开启、关闭的广播
     */
    private BroadcastReceiver stateReceiver = new VoiceStateReceiver(this);

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that does not implement RecordCallback leaves callback null, and clicks are then
        // passed to a null callback.
        if (context instanceof RecordCallback) {
            callback = (RecordCallback) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The cast needs the stored value to be a DeviceInfo, as setDevice stores it.
            device = (DeviceInfo) getArguments().getSerializable(ARG_DEVICE_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_audio_start, container, false);
        startButton = (Button) root.findViewById(R.id.btnStartRecord);
        startButton.setOnClickListener(view -> onStartClick());
        tipsText = (TextView) root.findViewById(R.id.textView5);
        // The tips text is replaced only when the configured tips string is non-empty; otherwise
        // the layout's own text stays.
        AppConfigs configs = AllOnlineApp.getAppConfig();
        if (!TextUtils.isEmpty(configs.getCarol_voice_tips_cn())) {
            tipsText.setText(configs.getCarol_voice_tips_cn());
        }
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered through getActivity(), so the fragment must be attached; the matching
        // unregister runs in onDetach while the activity is still reachable.
        registerStateReceiver();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        unregisterStateReceiver();
        // Dropping the reference stops the detached fragment from holding its former host.
        callback = null;
    }

    /**
     * The empty Bundle gives setDevice non-null arguments to write into.
     */
    public static AudioStartFragment newInstance() {
        AudioStartFragment fragment = new AudioStartFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private void onStartClick() {
        startRecording();
    }

    private void startRecording() {
        // The code 0 is passed as it stands; its meaning belongs to the RecordCallback
        // implementation.
        callback.onRecordAction(0);
    }

    public void setDevice(DeviceInfo device) {
        this.device = device;
        // Storing the device in the arguments lets onCreate read it back when the fragment is
        // recreated, but this needs arguments set first, as newInstance does.
        getArguments().putSerializable(ARG_DEVICE_KEY, device);
    }

    private void registerStateReceiver() {
        if (stateReceiver != null) {
            IntentFilter iF = new IntentFilter();
            iF.addAction("CAROL_VOICE_OPEN_FLAG");
            iF.addAction("CAROL_VOICE_CLOSE_FLAG");
            getActivity().registerReceiver(stateReceiver, iF);
        }
    }

    private void unregisterStateReceiver() {
        if (stateReceiver != null) {
            getActivity().unregisterReceiver(stateReceiver);
        }
    }
}
