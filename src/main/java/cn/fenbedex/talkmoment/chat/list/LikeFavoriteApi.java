/*
 * Sends like, favorite and report requests for a lego id through ApiClient, each tagged with the
 * current user id from UserManager. The one shared instance comes from getInstance. Adding a like,
 * adding a favorite and reporting post a JSON body without retry, while removing a like or
 * favorite is a GET with uid and lego_id in the query string. Results come back through the
 * caller's callbacks, and each method reports failure differently.
 */
package cn.fenbedex.talkmoment.chat.list;

import unnamed.StringUtils;
import cn.fenbedex.corelib.core.FlaggedResultCallback;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.WaCrypto;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ClickGuard;
import unnamed.UserManager;
import unnamed.ApiClient;

/**
 * Like/favorite/report API client.
 */
public class LikeFavoriteApi {

    /**
     * Endpoint pairs for like and favorite differ only in the last path segment: post adds, del
     * removes.
     */
    private static String likeUrl = "https://api.chat-service.example/like_center/user/like/post";
    private static String unlikeUrl = "https://api.chat-service.example/like_center/user/like/del";
    private static String favoriteUrl = "https://api.chat-service.example/like_center/user/favorite/post";
    private static String unfavoriteUrl = "https://api.chat-service.example/like_center/user/favorite/del";
    private static String reportUrl = "https://api.chat-service.example/group/lego/report";
    private static String complainUrl = "https://api.chat-service.example/stats/session/complain/post";

    private static LikeFavoriteApi instance;

    private LikeFavoriteApi() {
    }

    /**
     * Lazily creates the single instance; the second null check inside the lock stops two threads
     * that both saw null from each creating one.
     */
    public static LikeFavoriteApi getInstance() {
        if (instance == null) {
            synchronized (LikeFavoriteApi.class) {
                if (instance == null) {
                    instance = new LikeFavoriteApi();
                }
            }
        }
        return instance;
    }

    public void reset() {
    }

    /**
     * isUndo false adds a like and may report bean totals; true removes it and ignores the
     * response. callback may be null.
     */
    public void toggleLike(long legoId, boolean isUndo, final FlaggedResultCallback callback) {
        if (!isUndo) {
            String url = likeUrl;
            JSONObject jo = new JSONObject();
            try {
                int uid = UserManager.getInstance().getUserId();
                jo.put("uid", uid);
                jo.put("lego_id", legoId);
                // The signature is the uid, "_ws_" and the lego id joined and hashed by
                // WaCrypto.toMd5; for uid 42 and lego id 7 the input string is "42_ws_7".
                String sign = WaCrypto.toMd5(uid + "_ws_" + legoId);
                jo.put("sign", sign);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ApiClient.postNoRetry(url, jo.toString(), new ApiClient.ResultCallback() {
                @Override
                public void onResult(Exception error, String result) {
                    // Transport errors, a null body and a nonzero err_no all end silently without
                    // calling back.
                    if (error != null || result == null) {
                        return;
                    }
                    try {
                        JSONObject jo = new JSONObject(result);
                        if (jo.optInt("err_no") != 0) {
                            return;
                        }
                        JSONObject result1 = jo.optJSONObject("result");
                        JSONObject pointJo = result1.optJSONObject("points");
                        JSONObject jo2 = result1.optJSONObject("beans");
                        // The callback fires only when both beans and points are present, passing
                        // total_bean_delta and then total_bean; missing numbers read as 0 through
                        // optInt.
                        if (jo2 != null) {
                            if (callback == null) return;
                            if (pointJo == null) return;
                            int totalBeanDelta = jo2.optInt("total_bean_delta");
                            int totalBean = jo2.optInt("total_bean");
                            callback.onResult(totalBeanDelta, totalBean);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            // The unlike response is not read, so callers get no result when a like is removed.
            String url = unlikeUrl + "?uid=" + UserManager.getInstance().getUserId()
                    + "&lego_id=" + legoId;
            ApiClient.get(url, new ApiClient.ResultCallback() {
                @Override
                public void onResult(Exception error, String result) {
                }
            });
        }
    }


    /**
     * Unlike toggleLike, every outcome reaches callback, so it must be non-null: null signals
     * failure and true signals success.
     */
    public void toggleFavorite(long legoId, boolean isUndo, final ResultCallback callback) {

        String url = new String();
        if (!isUndo) {
            url = favoriteUrl;
            JSONObject jo = new JSONObject();
            try {
                jo.put("uid", UserManager.getInstance().getUserId());
                jo.put("lego_id", legoId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ApiClient.postNoRetry(url, jo.toString(), new ApiClient.ResultCallback() {
                @Override
                public void onResult(Exception error, String result) {
                    if (error != null || result == null) {
                        callback.onResult(null);
                        return;
                    }
                    try {
                        JSONObject jo = new JSONObject(result);
                        int errno = jo.optInt("err_no");
                        if (errno != 0) {
                            callback.onResult(null);
                            return;
                        }
                        JSONObject result1 = jo.optJSONObject("result");
                        JSONObject jo2 = result1.optJSONObject("error");

                        // A server error object with a nonzero err_code shows a red toast only
                        // when it carries a message, and the callback still receives true.
                        int errCode = jo2 != null ? jo2.optInt("err_code") : 0;
                        if (errCode != 0 && !StringUtils.isEmpty(jo2.optString("err_msg"))) {
                            TalkUiManager.getInstance().showRedToast(jo2.optString("err_msg"));
                        }

                        callback.onResult(true);
                    } catch (JSONException e) {
                        callback.onResult(null);
                        e.printStackTrace();
                    }
                }
            });
        } else {
            // Removal counts as success as long as err_no is 0.
            url = unfavoriteUrl + "?uid=" + UserManager.getInstance().getUserId() + "&lego_id=" + legoId;
            ApiClient.get(url, new ApiClient.ResultCallback() {
                @Override
                public void onResult(Exception error, String result) {
                    if (error != null || result == null) {
                        callback.onResult(null);
                        return;
                    }
                    try {
                        JSONObject jo = new JSONObject(result);
                        int errno = jo.optInt("err_no");
                        if (errno != 0) {
                            callback.onResult(null);
                            return;
                        }
                        JSONObject result1 = jo.optJSONObject("result");

                        callback.onResult(true);
                    } catch (JSONException e) {
                        callback.onResult(null);
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Called only after a report succeeds; a failure produces no call.
     */
    public interface ReportCallback {
        void onComplete();
    }

    /**
     * Posts uid and lego_id. Network errors, a nonzero err_no and bad JSON all return without
     * calling back, so callers cannot tell a failure from a request still in progress.
     */
    public void reportLego(long legoId, final ReportCallback callback) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("uid", UserManager.getInstance().getUserId());
            jo.put("lego_id", legoId);
        } catch (JSONException e) {
        }
        ApiClient.postNoRetry(reportUrl, jo.toString(), new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception error, String result) {
                if (error != null || result == null) {
                    return;
                }
                try {
                    JSONObject jo = new JSONObject(result);
                    if (jo.optInt("err_no") != 0) {

                        return;
                    }
                    callback.onComplete();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
