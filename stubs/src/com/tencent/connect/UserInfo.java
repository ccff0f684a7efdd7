// Stand-in for the QQ Open SDK (QQ sign-in and share), which no registry serves. The QQ user-info
// service cannot be reached here, so the request ends in IUiListener.onError.
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class UserInfo {
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(IUiListener listener) {
        if (listener != null) {
            listener.onError(new UiError(-2, "QQ service unavailable", token.getOpenId()));
        }
    }
}
