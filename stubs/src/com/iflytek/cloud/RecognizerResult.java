// Stand-in for the iFlytek speech SDK (cloud speech recognition), which no registry serves: one
// recognition result, as the JSON text the service sends.
package com.iflytek.cloud;

public class RecognizerResult {
    private final String resultString;

    public RecognizerResult(String resultString) {
        this.resultString = resultString;
    }

    public String getResultString() {
        return resultString;
    }
}
