/*
 * Speaks text delivered by a push and then closes. onCreate logs in the speech user, creates a
 * synthesizer and starts a background thread that calls speakText with the intent's
 * "push_mContent" extra. The activity is its own synthesis listener, so when speech completes it
 * finishes itself. onStop and onDestroy stop any ongoing speech.
 */
package com.quavivio.app.all.activity;

import android.content.Intent;
import android.os.Bundle;

import com.quavivio.app.newbusiness.ui.base.BaseActivityY;
import com.iflytek.cloud.speech.SpeechError;
import com.iflytek.cloud.speech.SpeechListener;
import com.iflytek.cloud.speech.SpeechSynthesizer;
import com.iflytek.cloud.speech.SpeechUser;
import com.iflytek.cloud.speech.SynthesizerListener;

//推送调起该Activity，语音播报推送内容。
public class WarmPushActivity extends BaseActivityY implements SynthesizerListener {
    private SpeechSynthesizer speechSynthesizer;
    /**
     * This is assigned in onCreate before the thread starts, and Thread.start guarantees the
     * speaking thread sees that value.
     */
    private String content = null;
    private Runnable speakRunnable = new Runnable() {
        @Override
        public void run() {
            speakText(content);
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //语音初始化
        SpeechUser.getUser().login(this,null,null,"appid=YOUR_IFLYTEK_APP_ID",synthListener);
        speechSynthesizer = SpeechSynthesizer.createSynthesizer(this);
        Intent intent = getIntent();
        if(intent!=null){
            content = intent.getStringExtra("push_mContent");
            // Synthesis is started off the main thread.
            new Thread(speakRunnable).start();
        }else{
            finish();//intent为空，不需要开启activity，所以直接finish。
        }
    }
    private SpeechListener synthListener = new SpeechListener() {

        @Override
        public void onEvent(int eventType, Bundle params) {

        }

        @Override
        public void onData(byte[] data) {

        }

        @Override
        public void onCompleted(SpeechError error) {

        }
    };
    @Override
    protected void onStop() {
        if (speechSynthesizer != null) {
            speechSynthesizer.stopSpeaking();
        }
        super.onStop();
    }
    @Override
    protected void onDestroy() {
        if (speechSynthesizer != null) {
            speechSynthesizer.stopSpeaking();
        }
        super.onDestroy();
    }
    private void speakText(String text) {
        // This is a fallback for when no synthesizer exists yet. The field is normally set in
        // onCreate.
        if(speechSynthesizer==null){
            speechSynthesizer = SpeechSynthesizer.createSynthesizer(this);
        }

        speechSynthesizer.setParameter("voice_name","xiaoyan");

        // The parameters take string values, so each number is converted with ""+n.
        speechSynthesizer.setParameter("speed",""+20);

        speechSynthesizer.setParameter("volume",""+120);

        speechSynthesizer.setParameter("pitch",""+60);
        // Passing this as the listener routes completion to onCompleted below.
        speechSynthesizer.startSpeaking(text, this);
    }

    //for speech
    @Override
    public void onBufferProgress(int percent, int beginPos, int endPos, String info) {}
    @Override
    public void onCompleted(SpeechError error) {
        finish();
    }
    @Override
    public void onSpeakBegin() {}
    @Override
    public void onSpeakPaused() {}
    @Override
    public void onSpeakProgress(int percent, int beginPos, int endPos) {}
    @Override
    public void onSpeakResumed() {}
    //end of speech

}
