/*
 * Drives sign-in through WeChat and QQ, building each SDK handle lazily from the inherited
 * activity and keeping token data in preferences. WeChat sign-in runs loginWeChat, then
 * fetchWeChatToken once an authorization code is available. That method saves the tokens through
 * saveWeiboLogin and then calls fetchWeChatUserInfo, which reads them back and reports to the
 * stored LoginCallback. QQ sign-in hands its listener to the SDK, and saveQqLogin stores the
 * result and feeds it into the Tencent instance. loginSource decides what logout does, and release
 * drops the SDK handles so the getters rebuild them on next use.
 */
package unnamed;

import cn.fenbedex.corelib.core.Logger2;
import android.content.Intent;
import android.widget.Toast;

import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tencent.connect.UserInfo;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import org.json.JSONException;
import org.json.JSONObject;

import cn.fenbedex.corelib.core.AppContextHolder;
import cn.fenbedex.talkmoment.PreferenceFactory;

public class ThirdPartyLoginManager extends AppContextHolder {
    private static ThirdPartyLoginManager instance;

    private IWXAPI wxApi;
    private Tencent qqTencent;
    private UserInfo qqUserInfo = null;  //qq用户信息
    private SsoHandler sinaSsoHandler;
    /**
     * Starts from the stored "source" preference, or empty when no app context exists yet, and is
     * changed by the login and save methods.
     */
    private String loginSource;
    /**
     * Only one callback is held: a second loginWeChat call replaces it, and the token and
     * user-info results go to whichever callback is current.
     */
    private LoginCallback loginCallback;
    private IUiListener qqListener;

    private ThirdPartyLoginManager() {
        if (appContext == null) {
            loginSource = "";
        } else {
            // Read only once, so later changes to the stored source are not seen unless this field
            // is updated too.
            String source = PreferenceFactory.createPreferences().getString(appContext, "source", "");
            loginSource = source;
        }
    }

    public static ThirdPartyLoginManager getInstance() {
        if (instance == null) {
            synchronized (ThirdPartyLoginManager.class) {
                if (instance == null) {
                    instance = new ThirdPartyLoginManager();
                }
            }
        }
        return instance;
    }

    public void release() {
        if (wxApi != null) wxApi.detach();
        if (qqTencent != null) {
            qqTencent.releaseResource();
        }
        // The fields are cleared unconditionally, so the next getWxApi or getTencent call creates
        // fresh instances.
        qqTencent = null;
        wxApi = null;
        sinaSsoHandler = null;
    }

    public IWXAPI getWxApi() {
        if (wxApi == null) {
            initWxApi();
        }
        return wxApi;
    }

    public Tencent getTencent() {
        if (qqTencent == null) {
            initTencent();
        }
        return qqTencent;
    }

    public SsoHandler getSsoHandler() {
        if (sinaSsoHandler == null) {
            // Built with the activity current at first use and reused after that until release.
            sinaSsoHandler = new SsoHandler(activity);
        }
        return sinaSsoHandler;
    }

    public String getLoginSource() {
        return loginSource;
    }

    public IUiListener getQqListener() {
        return qqListener;
    }

    public void initWxApi() {
        wxApi = WXAPIFactory.createWXAPI(activity, "YOUR_WX_APP_ID");
        // A null result leaves wxApi null and skips registration, so getWxApi can return null.
        if (wxApi == null) {
            return;
        }
        try {
            wxApi.registerApp("YOUR_WX_APP_ID");
        } catch (Exception e) {
            // Registration failures are not rethrown: the user sees a toast and wxApi stays set.
            Toast.makeText(activity, "打开微信遇到一点小问题，请重试下", Toast.LENGTH_LONG).show();
        }
    }

    public void handleWxIntent(Intent intent, IWXAPIEventHandler handler) {
        try {
            // Exceptions from the SDK are swallowed, so a failed intent is silently dropped.
            getWxApi().handleIntent(intent, handler);
        } catch (Exception e) {}
    }

    public void initTencent() {
        qqTencent = Tencent.createInstance("YOUR_QQ_APP_ID", activity);
    }

    public interface LoginCallback {
        void onSuccess(JSONObject response);
        void onError(String error);
    }

    public void loginWeChat(LoginCallback callback) {
        this.loginCallback = callback;

        // Only the request is sent here. The authorization code comes back outside this class and
        // must be passed to fetchWeChatToken to continue.
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "none";
        getWxApi().sendReq(req);
    }

    public void loginQq(IUiListener listener) {
        qqListener = listener;
        loginSource = "qq";
        getTencent().isSessionValid();
        // The listener is also kept in qqListener so other code can retrieve it through
        // getQqListener.
        getTencent().login(activity, "all", listener);
    }

    public void logout() {
        // For QQ only the SDK logout runs and the stored preferences are left as they are. Every
        // other source clears the stored source, tokens, expiry and open id.
        if ("qq".equals(loginSource)) {
            logoutQq();
        } else {
            PreferenceFactory.createPreferences().putString(appContext, "source", "");
            PreferenceFactory.createPreferences().putString(appContext, "access_token", "");
            PreferenceFactory.createPreferences().putString(appContext, "refresh_token", "");
            PreferenceFactory.createPreferences().putLong(appContext, "expires_in", 0L);
            PreferenceFactory.createPreferences().putString(appContext, "open_id", "");
        }
    }

    public void logoutQq() {
        getTencent().logout(activity);
    }

    public void fetchWeChatToken(String code) {
        String url = String.format(
            "https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code",
            "YOUR_WX_APP_ID",
            "YOUR_WX_APP_SECRET",
            code
        );

        ApiClient.get(url, 5, new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception exception, String data) {
                // 响应中含有令牌，只记录是否收到
                Logger2.log("wangming", "getWXAccessToken received=" + (data != null));
                // Any transport failure or empty body ends the flow with a generic error and no
                // retry.
                if (exception != null || data == null) {
                    if (loginCallback != null) {
                        loginCallback.onError("获取access_token失败");
                    }
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    // The response counts as failed only when errcode exists and is non-zero. For
                    // example, {"errcode":1,"errmsg":"x"} shows a toast and sends "x" to onError,
                    // while a body without errcode goes on to be saved.
                    if (jsonObject.has("errcode") && jsonObject.getInt("errcode") != 0) {
                        showToast("微信获取access_token失败，原因是" + jsonObject.getString("errmsg"));
                        if (loginCallback != null) {
                            loginCallback.onError(jsonObject.getString("errmsg"));
                        }
                    } else {
                        saveWeiboLogin(jsonObject);
                        // This must follow the save, because fetchWeChatUserInfo reads
                        // access_token and open_id back from preferences rather than from this
                        // response.
                        fetchWeChatUserInfo();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (loginCallback != null) {
                        loginCallback.onError("获取access_token失败");
                    }
                }
            }
        }, 0);
    }

    public void fetchWeChatUserInfo() {
        // If the token step stored nothing, both query parameters are empty strings.
        String url = String.format(
            "https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s",
            PreferenceFactory.createPreferences().getString(appContext, "access_token", ""),
            PreferenceFactory.createPreferences().getString(appContext, "open_id", "")
        );

        ApiClient.get(url, 5, new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception exception, String data) {
                Logger2.log("wangming", "getWXAccessToken data=" + data);
                if (exception != null || data == null) {
                    if (loginCallback != null) {
                        loginCallback.onError("获取用户信息失败");
                    }
                    return;
                }

                // With no callback registered, the successful response is dropped unparsed.
                if (loginCallback != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        if (jsonObject.has("errcode") && jsonObject.getInt("errcode") != 0) {
                            loginCallback.onError(jsonObject.getString("errmsg"));
                        } else {
                            loginCallback.onSuccess(jsonObject);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        loginCallback.onError("获取用户信息失败");
                    }
                }
            }
        }, 0);
    }

    public void fetchQqUserInfo(IUiListener listener) {
        // Nothing happens when the session is not valid, so in that case the listener is not
        // called at all.
        if (isQqSessionValid()) {
            qqUserInfo = new UserInfo(appContext, qqTencent.getQQToken());
            qqUserInfo.getUserInfo(listener);
        }
    }

    public boolean isQqSessionValid() {
        // Unlike getTencent, this check does not create the instance, so it returns false before
        // any QQ login.
        if (qqTencent == null) {
            return false;
        }
        boolean isValid = qqTencent.isSessionValid() &&
              qqTencent.getQQToken().getOpenId() != null;
        if (!isValid) {
            // Every failed check shows this toast, including checks made through fetchQqUserInfo.
            Toast.makeText(appContext, "login and get openId first, please!", Toast.LENGTH_SHORT).show();
        }
        return isValid;
    }

    public void saveWeiboLogin(JSONObject data) {
        try {
            PreferenceFactory.createPreferences().putString(appContext, "source", "wechat");
            // If any field is missing, getString throws: the fields written before it stay stored
            // and loginSource keeps its previous value.
            PreferenceFactory.createPreferences().putString(appContext, "access_token", data.getString("access_token"));
            PreferenceFactory.createPreferences().putString(appContext, "refresh_token", data.getString("refresh_token"));
            // expires_in is read as an int and widened to long for storage.
            PreferenceFactory.createPreferences().putLong(appContext, "expires_in", (long) data.getInt("expires_in"));
            PreferenceFactory.createPreferences().putString(appContext, "open_id", data.getString("openid"));
            PreferenceFactory.createPreferences().putString(appContext, "unionid", data.getString("unionid"));
            loginSource = "weibo";
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void saveQqLogin(Object response) {
        try {
            // response must be a JSONObject, since the catch below handles only JSONException and
            // any other type escapes as a ClassCastException.
            final JSONObject jsonObject = (JSONObject) response;
            // 响应中含有令牌，不记录内容
            Logger2.log("wang", "qq login response received");
            loginSource = "qq";
            PreferenceFactory.createPreferences().putString(appContext, "source", "qq");
            PreferenceFactory.createPreferences().putString(appContext, "access_token", jsonObject.getString("access_token"));
            PreferenceFactory.createPreferences().putString(appContext, "expires_in", jsonObject.getString("expires_in"));
            PreferenceFactory.createPreferences().putString(appContext, "open_id", jsonObject.getString("openid"));
            // qqTencent is used directly, so a Tencent instance must already exist, as it does
            // after loginQq.
            qqTencent.setAccessToken(jsonObject.getString("access_token"), jsonObject.getString("expires_in"));
            qqTencent.setOpenId(jsonObject.getString("openid"));
            Logger2.log("wang", "expires_in=" + jsonObject.getString("expires_in"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void showToast(final String msg) {
        // Posting to the UI thread lets callers such as the network callbacks above show a toast
        // from whatever thread they run on.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
