// Stand-in for the Weibo SDK (old 4.x share API), which no registry serves. There is no Weibo app
// here: a message is not sent anywhere. A share result (the Weibo app's answer) carries its result code
// in the int extra "_weibo_resp_errcode", as the SDK's: 0 success, 1 cancel, 2 (or none) failure.
package com.sina.weibo.sdk.share;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class WbShareHandler {
    private static final String EXTRA_RESULT_CODE = "_weibo_resp_errcode";

    public WbShareHandler(Activity activity) {
    }

    public void registerApp() {
    }

    /** clientOnly: share only through the Weibo app. Without it, nothing is sent. */
    public void shareMessage(WeiboMultiMessage message, boolean clientOnly) {
    }

    public void doResultIntent(Intent data, WbShareCallback callback) {
        if (data != null && callback != null) {
            int code = data.getIntExtra(EXTRA_RESULT_CODE, 2);
            if (code == 0) {
                callback.onWbShareSuccess();
            } else if (code == 1) {
                callback.onWbShareCancel();
            } else {
                callback.onWbShareFail();
            }
        }
    }
}
