// Stand-in for the QQ Open SDK (QQ sign-in and share), which no registry serves: the callback of a
// sign-in, share or user-info request.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
