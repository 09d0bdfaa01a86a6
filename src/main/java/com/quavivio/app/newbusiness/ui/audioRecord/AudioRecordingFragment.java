/*
 * Shows a device's voice chatroom as a child fragment, with one button that toggles recording. The
 * device travels in the arguments bundle under DEVICE_ARG_KEY, so setDevice must run before
 * onCreate reads it. onCreateView then sets the recording flag and the button label from the
 * device's voice status. A tap reports the current flag to the host activity through
 * AudioFragmentListener. Open and close broadcasts for the device's voice group id flip the flag
 * and label; the receiver lives from view creation until detach.
 */
package com.quavivio.app.newbusiness.ui.audioRecord;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.quavivio.app.all.R;
import com.quavivio.app.all.bean.Device;
import com.quavivio.app.all.ui.audioRecord.AudioChatroomFragment;
import com.quavivio.app.newbusiness.ui.base.BaseFragmentY;

import net.garroria.im.chat.GMConstant;

/**
 * Shows the voice chatroom of a device and a button to start or stop recording.
 */
public class AudioRecordingFragment extends BaseFragmentY {
    public static final String DEVICE_ARG_KEY = "ARG_PARAM_DEVICE";

    /**
     * Host activity, set in onAttach and cleared in onDetach; taps are ignored while it is null.
     */
    AudioFragmentListener listener;
    private Device device;
    /**
     * Decides which action a tap sends and is kept in step with the button label by onCreateView
     * and the receiver.
     */
    boolean recording;
    private Button recordButton;

    /**
     * Needs the bundle that newInstance attaches; storing the device there lets onCreate restore
     * it when the fragment is recreated.
     */
    public void setDevice(Device device) {
        this.device = device;
        Bundle args=getArguments();
        args.putSerializable(DEVICE_ARG_KEY,device);
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public AudioRecordingFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment with an empty arguments bundle.
     *
     * @return A new instance of fragment.
     */
    public static AudioRecordingFragment newInstance() {
        AudioRecordingFragment fragment = new AudioRecordingFragment();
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
        View view = inflater.inflate(R.layout.fragment_audio_recording, container, false);
        recordButton = view.findViewById(R.id.btnStopRecord);
        // Status 1 gives the stop label with recording true, and 0 the reverse; any other value
        // leaves the flag as it was and the label as inflated.
        if(device.state.voice_status==1){
            recording=true;
            recordButton.setText(getString(R.string.stop_recording));
        }else if(device.state.voice_status==0){
            recording=false;
            recordButton.setText(getString(R.string.start_recording));
        }
        recordButton.setOnClickListener(v -> {
            if(listener!=null){
                // Sends 10 while recording and 0 otherwise; the tap itself never changes the flag,
                // only broadcasts, setRecording or the next view creation do.
                if(recording){
                    listener.onVoiceAction(10);
                }else {
                    listener.onVoiceAction(0);
                }
            }
        });


        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Add the chatroom of the device's voice group
        AudioChatroomFragment fragment = AudioChatroomFragment.newInstance(device.state.voice_gid,
                GMConstant.ConversationType.CAROLVOICEROOM);
        // Commits synchronously, replacing whatever is in the container, and is allowed even after
        // the state has been saved.
        getChildFragmentManager().beginTransaction().replace(R.id.layoutContent, fragment).commitNowAllowingStateLoss();
        registerVoiceReceiver();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement AudioFragmentListener, otherwise attaching fails with a
        // RuntimeException.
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
        // Pairs with the registration in onViewCreated, which was made on the activity, so the
        // same activity is used to remove it.
        unregisterVoiceReceiver();
        listener=null;
    }
    private void registerVoiceReceiver() {
        if (voiceReceiver != null) {
            IntentFilter intentfilter = new IntentFilter();
            intentfilter.addAction("CAROL_VOICE_OPEN_FLAG");
            intentfilter.addAction("CAROL_VOICE_CLOSE_FLAG");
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

                // Only intents whose userId equals the device's voice group id change the UI; for
                // example userId 42 against voice_gid 42 switches the label to stop and sets
                // recording to true.
                if (action.equals("CAROL_VOICE_OPEN_FLAG")) {
                    if (intent.hasExtra("userId")) {
                        long userId = intent.getLongExtra("userId", 0);
                        if(userId==device.state.voice_gid){
                            recordButton.setText(getString(R.string.stop_recording));
                            recording=true;
                        }
                    }
                } else if (action.equals("CAROL_VOICE_CLOSE_FLAG")) {
                    if (intent.hasExtra("userId")) {
                        long userId = intent.getLongExtra("userId", 0);
                        if(userId==device.state.voice_gid){
                            recordButton.setText(getString(R.string.start_recording));
                            recording=false;
                        }

                    }
                }
            }
        }
    };
}
