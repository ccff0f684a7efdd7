/*
 * Receives WeChat's callback intent, passes it to ShareManager2 and then to
 * ThirdPartyLoginManager, and finishes at once. onResp sorts responses by type. A successful
 * SendAuth response sends its code on for a token, and a failed one is dropped. A SendMessageToWX
 * response produces null or an error text, which goes to every registered share listener. The
 * static listener list is shared by all instances and guarded by locking on itself.
 */
package cn.fenbedex.talkmoment.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import java.util.ArrayList;
import java.util.List;

import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.framework.share.ShareManager2;
import unnamed.ThirdPartyLoginManager;

/**
 * The Activity that WeChat returns to after a login or a share. A login's code goes on to
 * ThirdPartyLoginManager; a share's outcome goes to the share listeners (null for success, the
 * error text otherwise) and to ShareManager2.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    /**
     * Static, so listeners outlive this short-lived activity. Whoever adds a listener must remove
     * it.
     */
    private static final List<ResultCallback> shareListeners = new ArrayList<>();

    public static void addShareListener(ResultCallback listener) {
        synchronized (shareListeners) {
            shareListeners.add(listener);
        }
    }

    public static void removeShareListener(ResultCallback listener) {
        synchronized (shareListeners) {
            shareListeners.remove(listener);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleResult(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest intent when an existing instance is
        // reused.
        setIntent(intent);
        handleResult(intent);
    }

    private void handleResult(Intent intent) {
        ShareManager2.getInstance().handleActivityResult(intent);
        ThirdPartyLoginManager.getInstance().handleWxIntent(intent, this);
        // finish runs after both handlers, so this activity does not stay on screen.
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp) {
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                ThirdPartyLoginManager.getInstance().fetchWeChatToken(((SendAuth.Resp) resp).code);
            }
            return;
        }
        if (resp instanceof SendMessageToWX.Resp) {
            String error = null;
            if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
                // Prefers WeChat's own errStr. Without one, errCode -2, for example, yields
                // 微信分享失败(-2).
                error = resp.errStr != null ? resp.errStr : "微信分享失败(" + resp.errCode + ")";
            }
            List<ResultCallback> listeners;
            synchronized (shareListeners) {
                // Listeners are copied under the lock and called outside it, so a listener can add
                // or remove listeners while being notified without a concurrent modification.
                listeners = new ArrayList<>(shareListeners);
            }
            for (ResultCallback listener : listeners) {
                listener.onResult(error);
            }
        }
    }
}
