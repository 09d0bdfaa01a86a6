// Stand-in for the iflytek speech SDK (not served here): hears how a login ends.
package com.iflytek.cloud.speech;

import android.os.Bundle;

public interface SpeechListener {
    void onEvent(int eventType, Bundle params);

    void onData(byte[] data);

    void onCompleted(SpeechError error);
}
