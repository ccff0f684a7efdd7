// Stand-in for the Weibo SDK (old 4.x sign-in API), which no registry serves. There is no Weibo app
// here, so no authorization is ever in progress and a result has nothing to complete.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

public class SsoHandler {

    public SsoHandler(Activity activity) {
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
