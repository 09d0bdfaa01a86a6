/*
 * Shows the start screen for a device's voice session: a start button and a tip text taken from
 * the app config when that text is non-empty. A tap asks the host activity to start through
 * AudioFragmentListener with action 0. The fragment then waits for an open broadcast whose userId
 * matches the device's voice group id and calls onVoiceOpened on the host. The device travels in
 * the arguments bundle, so setDevice must be called before onCreate. The broadcast receiver lives
 * from view creation until detach.
 */
package com.quavivio.app.newbusiness.ui.audioRecord;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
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
import com.quavivio.app.all.bean.Device;
import com.quavivio.app.all.log.AppConfigs;
import com.quavivio.app.newbusiness.ui.base.BaseFragmentY;

/**
 * {@link BaseFragmentY} subclass.
 * Use the {@link AudioStartFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class AudioStartFragment extends BaseFragmentY {
    public static final String DEVICE_ARG_KEY = "ARG_PARAM_DEVICE";
    private Device device;
    /**
     * Set in onAttach and cleared in onDetach; taps and broadcasts call it directly, so they rely
     * on the fragment being attached.
     */
    private AudioFragmentListener listener;
    private Button startButton;
    private TextView tipsView;

    public AudioStartFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment with an empty arguments bundle.
     *
     * @return A new instance of fragment AudioStartFragment.
     */
    public static AudioStartFragment newInstance() {
        AudioStartFragment fragment = new AudioStartFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            device=(Device) getArguments().getSerializable(DEVICE_ARG_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view=inflater.inflate(R.layout.fragment_audio_start, container, false);
        startButton=view.findViewById(R.id.btnStartRecord);
        startButton.setOnClickListener((v)-> onStartClick());
        tipsView= view.findViewById(R.id.textView5);
        AppConfigs appConfig= AllOnlineApp.getAppConfig();
        // Keeps the layout's own tip text when the configured tip is null or empty.
        if(!TextUtils.isEmpty(appConfig.getCarol_voice_tips_cn())){
            tipsView.setText(appConfig.getCarol_voice_tips_cn());
        }
        return view;
    }
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        registerVoiceReceiver();
    }
    /**
     * Routes through notifyListenerStart, which sends action 0, the same value the recording
     * screen sends when it is not recording.
     */
    final void onStartClick(){
        notifyListenerStart();
    }

    private void notifyListenerStart() {
        listener.onVoiceAction(0);
    }

    /**
     * Needs the bundle that newInstance attaches; storing the device there lets onCreate restore
     * it when the fragment is recreated.
     */
    public void setDevice(Device device) {
        this.device = device;
        Bundle args=getArguments();
        args.putSerializable(DEVICE_ARG_KEY,device);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AudioFragmentListener) {
            listener = (AudioFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        unregisterVoiceReceiver();
        listener=null;
    }
    private void registerVoiceReceiver() {
        if (voiceReceiver != null) {
            IntentFilter intentfilter = new IntentFilter();
            intentfilter.addAction("CAROL_VOICE_OPEN_FLAG");
            intentfilter.addAction("CAROL_VOICE_CLOSE_FLAG");
            // Registered on the host activity rather than on the fragment, so onDetach has to
            // remove it from that same activity.
            getActivity().registerReceiver(voiceReceiver, intentfilter);
        }
    }

    private void unregisterVoiceReceiver() {
        if (voiceReceiver != null) {
            getActivity().unregisterReceiver(voiceReceiver);
        }
    }
    private BroadcastReceiver voiceReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                String action = intent.getAction();

                if (action.equals("CAROL_VOICE_OPEN_FLAG")) {
                    if (intent.hasExtra("userId")) {
                        long userId = intent.getLongExtra("userId", 0);
                        // A matching open event, for example userId 42 against voice_gid 42, hands
                        // control to the host through onVoiceOpened.
                        if(userId==device.state.voice_gid){
                            listener.onVoiceOpened();
                        }
                    }
                } else if (action.equals("CAROL_VOICE_CLOSE_FLAG")) {
                    if (intent.hasExtra("userId")) {
                        long userId = intent.getLongExtra("userId", 0);
                        if(userId==device.state.voice_gid){

                        }

                    }
                }
            }
        }
    };
}
