// Stand-in for the iFlytek speech SDK (cloud speech recognition), which no registry serves: the
// error a recognition session ends with.
package com.iflytek.cloud;

public class SpeechError extends Exception {

    public SpeechError(String description) {
        super(description);
    }

    public String getErrorDescription() {
        return getMessage();
    }
}
