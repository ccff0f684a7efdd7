// Stand-in for the Qiniu PLDroidShortVideo SDK (short-video recorder and upload), which no registry serves.
// The Qiniu upload service cannot be reached here, so an upload fails.
package com.qiniu.pili.droid.shortvideo;

import android.content.Context;

public class PLShortVideoUploader {
    /** The status code of an upload that could not reach the server. */
    static final int ERROR_NETWORK = -1;

    private PLUploadResultListener resultListener;

    public PLShortVideoUploader(Context context, PLUploadSetting setting) {
    }

    public void setUploadProgressListener(PLUploadProgressListener listener) {
    }

    public void setUploadResultListener(PLUploadResultListener listener) {
        resultListener = listener;
    }

    public void startUpload(String filePath, String token) {
        if (resultListener != null) {
            resultListener.onUploadVideoFailed(ERROR_NETWORK, "upload service unavailable");
        }
    }
}
