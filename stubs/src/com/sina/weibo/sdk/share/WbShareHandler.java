// Stand-in for the Weibo SDK (old 4.x share API), which no registry serves. There is no Weibo app
// here: a message is not sent anywhere, and a share result reports failure.
package com.sina.weibo.sdk.share;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class WbShareHandler {

    public WbShareHandler(Activity activity) {
    }

    public void registerApp() {
    }

    /** clientOnly: share only through the Weibo app. Without it, nothing is sent. */
    public void shareMessage(WeiboMultiMessage message, boolean clientOnly) {
    }

    public void doResultIntent(Intent data, WbShareCallback callback) {
        if (data != null && callback != null) {
            callback.onWbShareFail();
        }
    }
}
