/*
 * Runs one Weibo share per launch. A caller stores its request in the static pendingShare through
 * launch, which starts this activity from the application context. onCreate turns the request into
 * a WeiboMultiMessage with the two fill helpers and hands it to WbShareHandler. The result comes
 * back through onActivityResult into doResultIntent, which reaches the three WbShareCallback
 * methods; each shows a toast and reports a progress code to the request. finish clears
 * pendingShare, so a later launch starts with only its own request.
 */
package cn.fenbedex.talkmoment.framework.share.auto.weibo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.Toast;

import cn.fenbedex.talkmoment.WaApplication;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.MultiImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.sina.weibo.sdk.share.WbShareHandler;

import unnamed.ShareCallback;
import unnamed.ShareImage;
import unnamed.ShareImagesRequest;
import unnamed.ShareRequest;
import unnamed.ShareText;
import unnamed.ShareTextRequest;

public class WaWbShareActivity extends Activity implements WbShareCallback {
    private WbShareHandler shareHandler;
    /**
     * Static so the static launch method can pass the request to the instance that onCreate runs
     * on; a second launch before finish replaces the first request.
     */
    private static ShareCallback pendingShare;

    public WaWbShareActivity() {
    }

    public static void launch(ShareCallback pendingShare) {
        WaWbShareActivity.pendingShare = pendingShare;
        Intent launch = new Intent(WaApplication.appContext, WaWbShareActivity.class);
        // NEW_TASK is required because the start comes from the application context rather than
        // from an activity.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        WaApplication.appContext.startActivity(launch);
    }

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent();
        intent.setClassName("com.example.weiboshare", "com.example.weiboshare.MainActivity");

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

        // The handler is created and registered before any shareMessage call below, which needs
        // it.
        shareHandler = new WbShareHandler(this);
        shareHandler.registerApp();

        // With no request there is nothing to share, so the activity closes at once.
        if (pendingShare == null) {
            finish();
            return;
        }

        try {
            // Request types are checked in this order and the first match wins; a ShareRequest may
            // carry text, images or both.
            if (pendingShare instanceof ShareTextRequest) {
                WeiboMultiMessage message = new WeiboMultiMessage();
                fillTextMessage(message, ((ShareTextRequest) pendingShare).text);
                shareHandler.shareMessage(message, false);
            } else if (pendingShare instanceof ShareImagesRequest) {
                ShareImagesRequest request = (ShareImagesRequest) pendingShare;
                WeiboMultiMessage message = new WeiboMultiMessage();
                if (request.images != null) {
                    if (fillImageMessage(message, request.images)) {
                        shareHandler.shareMessage(message, false);
                    } else {
                        throw new Exception("no image content");
                    }
                }
            } else if (pendingShare instanceof ShareRequest) {
                ShareRequest request = (ShareRequest) pendingShare;
                WeiboMultiMessage message = new WeiboMultiMessage();
                // Both fills always run, so text and image can go in one message. If neither has
                // content, the catch below reports it and finishes.
                boolean hasTextMessage = fillTextMessage(message, request.text);
                boolean hasImageMessage = fillImageMessage(message, request.images);
                if (hasTextMessage || hasImageMessage) {
                    shareHandler.shareMessage(message, false);
                } else {
                    throw new Exception("no text or image content");
                }
            }
        } catch (Exception e) {
            // The request receives the exception's toString, e.g. "java.lang.Exception: no image
            // content", and the activity closes without calling the SDK.
            pendingShare.onFinish(e.toString());
            finish();
        }
    }

    private boolean fillTextMessage(WeiboMultiMessage message, ShareText text) {
        if (text == null) {
            return false;
        }
        TextObject obj = new TextObject();
        obj.text = text.text;
        message.textObject = obj;
        return true;
    }

    /**
     * A bitmap wins over the URI list: if both are set, only imageObject is filled. The result is
     * false when there is no image at all or the URI list is empty.
     */
    private boolean fillImageMessage(WeiboMultiMessage message, ShareImage image) {
        if (image == null) {
            return false;
        }
        boolean hasContent = true;
        if (image.bitmap != null) {
            ImageObject obj = new ImageObject();
            obj.setImageObject(image.bitmap);
            message.imageObject = obj;
        } else if (!image.imageUris.isEmpty()) {
            MultiImageObject obj = new MultiImageObject();
            obj.setImageList(image.imageUris);
            message.multiImageObject = obj;
        } else {
            hasContent = false;
        }
        return hasContent;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 接收微客户端博客第三方回调数据。
        shareHandler.doResultIntent(data, this);
        // finish runs after doResultIntent so the share result is handed on before finish clears
        // pendingShare.
        finish();
    }

    public void finish() {
        super.finish();
        pendingShare = null;
    }

    /**
     * Progress codes sent here and below are 1 for success, 3 for cancel and 2 for failure. The
     * null check covers a callback that arrives after finish has cleared the request; only the
     * toast shows then.
     */
    public void onWbShareSuccess() {
        showToast("分享成功");
        if (pendingShare == null) {
            return;
        }
        pendingShare.onProgress(1);
    }

    public void onWbShareCancel() {
        showToast("分享取消");
        if (pendingShare == null) {
            return;
        }
        pendingShare.onProgress(3);
    }

    public void onWbShareFail() {
        showToast("分享失败");
        if (pendingShare == null) {
            return;
        }
        pendingShare.onProgress(2);
    }

    private void showToast(String text) {
        Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
        toast.show();
    }
}
