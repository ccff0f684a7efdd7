/*
 * Static helpers for a profile screen that call the social-app HTTP API: load a profile, send or
 * accept a friend request, open a friend list, and read or set whether the current user's friend
 * list is public; one helper opens a fans group through FansGroupManager. Each request builds its
 * URL or JSON body around the current user's id from AppSettings and hands an anonymous callback
 * to ApiClient. That callback parses the reply with ClickGuard.parseObject and either reports
 * through the caller's ResultCallback or, for the friend list, shows a view or toast itself
 * through TalkUiManager. No state is kept between calls.
 */
package cn.fenbedex.talkmoment.home.user.profile;

import android.content.Context;

import cn.fenbedex.corelib.core.FlaggedResultCallback;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.framework.yang.json.JsonHelper;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.home.user.profile.friend.FriendListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.ClickGuard;

//  Description : 个人信息详情页
public class ProfileApi {
    /**
     * 获取用户数据
     * @param id
     * @param callback
     */
    public static void fetchProfile(final int id, final FlaggedResultCallback<WaProfileRequestModel, String> callback) {
        // uid is the viewer and other_uid is the profile owner, so the same endpoint serves both
        // one's own profile and someone else's.
        String url = "https://api.social-app.example/profile/user/introduction/get?uid=" + AppSettings.getUid() + "&other_uid=" + id;
        ApiClient.getUncached(url, new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception exception, String result) {
                // The exception argument is never read; any failure that leaves the parsed object
                // null is reported with the generic network-error text.
                JSONObject jobj = ClickGuard.parseObject(result);
                if (jobj == null) {
                    callback.onResult(null, "网络错误，请稍后重试");
                    return;
                }

                // An error object only ends the request when getErrorMessage returns a message;
                // otherwise parsing goes on as if there were no error.
                if (!jobj.isNull("error")) {
                    final JSONObject error = jobj.optJSONObject("error");
                    String errorMessage = ClickGuard.getErrorMessage(error);
                    if (errorMessage != null) {
                        callback.onResult(null, errorMessage);
                        return;
                    }
                }

                // The mapper fills the ordinary fields; flowers and group are copied over by hand
                // below.
                WaProfileRequestModel model = JsonHelper.fromJsonObject(WaProfileRequestModel.class, jobj);

                if (model != null) {
                    model.mFlowers = jobj.optJSONArray("flowers");
                    try {
                        // getJSONObject throws when "group" is absent, so such a reply reaches the
                        // caller as a network error even though the model itself parsed.
                        model.mGroupModel = FansGroupManager.parseGroup(jobj.getJSONObject("group"));
                        callback.onResult(model, null);
                    } catch (JSONException e) {
                        callback.onResult(null, "网络错误，请稍后重试");
                    }
                } else {
                    callback.onResult(null, "网络错误，请稍后重试");
                }
            }
        });
    }
    /**
     * 加好友
     */
    public static void sendFriendRequest(int userId, final ResultCallback<String> callback) {
        JSONObject jobj = new JSONObject();
        try {
            // The current user is the sender and userId the receiver; acceptFriendRequest uses the
            // same two keys the other way round.
            jobj.put("source_uid", AppSettings.getUid());
            jobj.put("target_uid", userId);

            ApiClient.postNoRetry("https://api.social-app.example/arena/user/friend/application/send", jobj.toString(), new ApiClient.ResultCallback() {
                @Override
                public void onResult(Exception exception, String s) {
                    JSONObject jobj = ClickGuard.parseObject(s);
                    if (jobj == null) {
                        callback.onResult("网络错误，请稍后重试");
                        return;
                    }

                    try {
                        // The callback carries an error message, and null means success: err_code
                        // 0 gives null, any other code gives err_msg or "" when err_msg is absent,
                        // and a missing err_code gives the network-error text.
                        int code = jobj.getInt("err_code");
                        if (code == 0) {
                            callback.onResult(null);
                        } else {
                            callback.onResult(jobj.optString("err_msg", ""));
                        }

                    } catch (JSONException e) {
                        callback.onResult("网络错误，请稍后重试");
                    }
                }
            });
        } catch (JSONException e) {
        }
    }
    /**
     * 打开粉丝圈
     * @param context
     * @param userId
     */
    public static void openFansGroup(Context context, int userId){
        // Opening is delegated to the FansGroupManager singleton, which receives the user id as
        // the group id.
        final FansGroupManager manager = FansGroupManager.getInstance();

        manager.enterGroupById(context, userId);
    }

    public static void acceptFriendRequest(long id, final ResultCallback<String> callback) {
        int userId = AppSettings.getUid();
        // id is the user who sent the request and becomes source_uid; the current user is the
        // target who accepts it.
        String url = "https://api.social-app.example/arena/user/friend/application/accept?source_uid=" + id + "&target_uid=" + userId;
        ApiClient.get(url, new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception exception, String s) {
                JSONObject jobj = ClickGuard.parseObject(s);
                if (jobj == null) {
                    callback.onResult("网络错误，请稍后重试");
                    return;
                }

                try {
                    // Same convention as sendFriendRequest: null on err_code 0, otherwise a
                    // message for the caller to show.
                    int code = jobj.getInt("err_code");
                    if (code == 0) {
                        callback.onResult(null);
                    } else {
                        callback.onResult(jobj.optString("err_msg", ""));
                    }

                } catch (JSONException e) {
                    callback.onResult("网络错误，请稍后重试");
                }
            }
        });
    }
    /**
     * 打开好友列表页面
     * @param context
     */
    public static void openFriendList(final Context context, final int userId, final String title){
        // Asks for up to 20 friends of userId, with start_created_at set to Long.MAX_VALUE.
        final String url = "https://api.social-app.example/arena/user/friend/list?uid=" + AppSettings.getUid()
                + "&other_uid=" + userId + "&start_created_at=" + String.valueOf(Long.MAX_VALUE) + "&&limit=" + 20;

        ApiClient.get(url, new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception exception, String content) {
                // No callback is given; the outcome is shown straight to the user as a toast or a
                // pushed view.
                final JSONObject jobj = ClickGuard.parseObject(content);
                if (jobj == null) {
                    TalkUiManager.getInstance().showRedToast("网络错误，请稍后重试~");
                    return;
                }

                try {
                    // Both keys are required, so a reply that has "visibility" but no "list" still
                    // ends in the network-error toast.
                    final String visibility = jobj.getString("visibility");
                    final JSONArray jarr = jobj.getJSONArray("list");

                    // Only the exact string "PUBLIC" shows the list; every other value shows the
                    // no-public-friends toast.
                    if("PUBLIC".equals(visibility)){
                        // The title is whatever the caller passes, which in UserProfileView is the
                        // label of the friends stat item.
                        final FriendListView listView = new FriendListView(context, userId);
                        listView.setTitle(title);
                        listView.setModels(jarr);

                        TalkUiManager.getInstance().showView(listView);

                    }else {
                        TalkUiManager.getInstance().showResultToast("该用户没有公开好友");

                    }

                } catch (JSONException e) {
                    TalkUiManager.getInstance().showRedToast("网络错误，请稍后重试~");
                }
            }
        });
    }

    /**
     * 查询当前用户的好友列表是否公开
     */
    public static void fetchFriendListVisibility(Context context, final ResultCallback<Boolean> callback){
        // Here other_uid is the current user and limit is 0, so only the visibility field of the
        // reply is used.
        final String url = "https://api.social-app.example/arena/user/friend/list?uid=" + 0
                + "&other_uid=" + AppSettings.getUid() + "&start_created_at=" + String.valueOf(0) + "&&limit=" + 0;

        ApiClient.get(url, new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception exception, String content) {
                final JSONObject jobj = ClickGuard.parseObject(content);
                // The callback has three outcomes: true, false, or null on failure; only a parse
                // failure also shows a toast.
                if (jobj == null) {
                    TalkUiManager.getInstance().showRedToast("网络错误，请稍后重试");
                    callback.onResult(null);
                    return;
                }

                try {
                    final String visibility = jobj.getString("visibility");
                    // true only for "PUBLIC", the same test openFriendList uses.
                    callback.onResult("PUBLIC".equals(visibility));

                } catch (JSONException e) {
                    // A reply without "visibility" yields null with no toast.
                    callback.onResult(null);
                }
            }
        });
    }

    /**
     * 更新好友列表可见级别
     * @param visible 是否可见
     */
    public static void setFriendListVisibility(boolean visible){
        JSONObject jobj = new JSONObject();

        try {
            jobj.put("uid", AppSettings.getUid());
            // The boolean is written as the same "PUBLIC"/"PRIVATE" strings that the read methods
            // test.
            jobj.put("visibility", visible ? "PUBLIC" : "PRIVATE");

            // The reply is neither parsed nor passed on, so the caller learns nothing about the
            // result.
            ApiClient.postNoRetry("https://api.social-app.example/arena/user/friend/visibility/put", jobj.toString(), new ApiClient.ResultCallback() {
                @Override
                public void onResult(Exception e, String s) {
                }
            });
        } catch (JSONException e) {
        }
    }
}
