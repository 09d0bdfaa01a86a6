// Stand-in for the iflytek speech SDK (not served here): an error of a speech call.
package com.iflytek.cloud.speech;

public class SpeechError extends Exception {
    private static final long serialVersionUID = 1L;
    private final int code;

    public SpeechError(int code, String description) {
        super(description);
        this.code = code;
    }

    public int getErrorCode() {
        return code;
    }
}
