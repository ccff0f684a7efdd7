/*
 * Acts as one process-wide hub for fan groups. It builds JSON bodies or query strings for the
 * group backend, sends them through ApiClient, and turns the replies into FansGroup objects, score
 * info, rank lists or plain results for caller callbacks. Most network methods share one shape:
 * build the request, send it, give up on a transport error or null body, read err_no or err_code,
 * then answer the callback. Group parsing runs through parseGroup and fillGroupInfo, which lists,
 * relations and searches all reuse. Opening a group goes from an id or host uid through
 * fetchGroupInfo or fetchGroupByHost, through the join flow when needed, and ends in
 * enterGroupPage; the singleton also keeps shared state between calls that reset clears only in
 * part.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.view.View;

import cn.fenbedex.corelib.core.ArgErrorCallback;
import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.FlaggedResultCallback;
import cn.fenbedex.corelib.core.Logger2;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.TripleArgErrorCallback;
import cn.fenbedex.corelib.core.utils.Utils;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.VoteWebView;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.activity.WaActivityModel;
import cn.fenbedex.talkmoment.activity.detail.ActivityDetailView;
import cn.fenbedex.talkmoment.activity.detail.WaRankModel;
import cn.fenbedex.talkmoment.activity.vote.WaVoteModel;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;
import cn.fenbedex.talkmoment.card_feature.talk.WaTalkModel;
import cn.fenbedex.talkmoment.chat.data.ChatItemModel2;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.chat.search.WaRecentViewedArea;
import cn.fenbedex.talkmoment.framework.share.ShareDialog;
import cn.fenbedex.talkmoment.framework.share.ShareManager2;
import cn.fenbedex.talkmoment.framework.share.ShareMenuItem;
import cn.fenbedex.talkmoment.framework.yang.json.JsonHelper;
import cn.fenbedex.talkmoment.group.ListBridge;
import cn.fenbedex.talkmoment.home.user.JoinFansGroupDialog;
import cn.fenbedex.talkmoment.home.user.fansgroup.location.LocationModel;
import cn.fenbedex.talkmoment.topic.rank.RankModel;
import cn.fenbedex.talkmoment.widget.SheetDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActionCallbacks;
import unnamed.ApiClient;
import unnamed.ChatbotUrls;
import unnamed.ClickGuard;
import unnamed.DebugSettings;
import unnamed.FileNameUtils;
import unnamed.LocationInfo;
import unnamed.LocationListener2;
import unnamed.LocationManager2;
import unnamed.ReplyComment;
import unnamed.RequestTask;
import unnamed.SessionParser;
import unnamed.ShortVideoCallback;
import unnamed.StatisticsCenter;
import unnamed.StatusBarUtil;
import unnamed.StringUtils;
import unnamed.UserManager;
import unnamed.WeiboShareHelper;

import zmcn.fenbedex.zm.R;

/**
 * Holds both static helpers and per-instance state. Instance methods read and write the
 * singleton's fields, so callers reach them through getInstance; the static methods touch only the
 * URL fields and the shared parsers.
 */
public class FansGroupManager {

    /**
     * URL prefixes that end in "=" expect the first value to be appended directly and further
     * parameters joined with "&", for example cipherUrl + groupId + "&uid=" + uid. The fields are
     * static and not final, so any code in the package can repoint them.
     */
    static String cipherUrl = "https://backend.groups.example/group/cipher/get/by/uid?group=";
    static String categoryListUrl = "https://backend.groups.example/group/category/list";
    static String listByCategoryUrl = "https://backend.groups.example/group/list/by/category?name=";
    static String createGroupUrl = "https://backend.groups.example/group/post";
    static String updateGroupUrl = "https://backend.groups.example/group/put";
    static String allCategoriesUrl = "https://backend.groups.example/group/category/all/list?host=";

    /**
     * When non-null, loadGroupClassifications requests this exact URL instead of the one it
     * builds, so no uid or version parameter is added.
     */
    public static String overrideListUrl;
    static String userListUrl = "https://backend.groups.example/group/user/list?uid=";
    static String userTopUrl = "https://backend.groups.example/group/user/top?uid=";
    static String userUntopUrl = "https://backend.groups.example/group/user/untop?uid=";
    static String unlikePostUrl = "https://backend.groups.example/group/unlike/post";
    static String legoTopUrl = "https://backend.groups.example/group/lego/top?uid=";
    static String legoUntopUrl = "https://backend.groups.example/group/lego/untop?uid=";
    static String legoSelectUrl = "https://backend.groups.example/group/lego/select?uid=";
    static String legoUnselectUrl = "https://backend.groups.example/group/lego/unselect?uid=";

    static String pointsUrl = "https://backend.groups.example/points_center/user/points/get?uid=";
    static String addTopicScoreUrl = "https://backend.groups.example/group/topics/add/score";
    static String addTopicsUrl = "https://backend.groups.example/group/topics/add";
    static String postTopicUrl = "https://backend.groups.example/group/topics/post/add";
    static String removeTopicsUrl = "https://backend.groups.example/group/topics/remove";
    static String topicStatusUrl = "https://backend.groups.example/group/topics/status/get?topic_id=";
    static String signInUrl = "https://backend.groups.example/group/event/user/daily/signin";

    static String topicDetailUrl = "https://backend.groups.example/group/topics/get/topic?topic_id=";
    static String signInStatusUrl = "https://backend.groups.example/group/event/user/daily/signin/status?uid=";
    static String avatarPutUrl = "https://backend.groups.example/group/avatar/put";
    static String backgroundPutUrl = "https://backend.groups.example/group/background/put";
    static String descPutUrl = "https://backend.groups.example/group/desc/put";
    static String namePutUrl = "https://backend.groups.example/group/name/put";

    /**
     * fetchGroupByHost appends the current uid here and then "&host_uid=" with the host, so the
     * caller's uid and the host's uid travel as two separate parameters.
     */
    static String byHostUrl = "https://backend.groups.example/group/by/host_uid?auto_create=true&uid=";
    static String recommendListUrl = "https://backend.groups.example/group/recommend/list?with_overviews=true&uid=";
    static String joinedListUrl = "https://backend.groups.example/group/list/by/joined?with_overviews=true&uid=";
    static String legoAuditUrl = "https://backend.groups.example/group/lego/audit?group=";
    static String searchUrl = "https://backend.groups.example/group/search?keywords=";
    static String observableSearchUrl = "https://backend.groups.example/group/observable/search?keywords=";
    static String topicGroupListUrl = "https://backend.groups.example/group/list/by/topic?uid=";
    public static String cardUrl = "https://groups.example/group/card.html?from_uid=";

    /**
     * Not read by any method in this class; other code reads it through the package.
     */
    static String expertAllUrl = "https://backend.groups.example/arena/room/expert/all?limit=100&uid=";

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built object to
     * other threads.
     */
    private static volatile FansGroupManager instance;

    /**
     * Told through onViewRemoved after a group page opened by enterGroupPage is removed.
     * setPageListener holds only one listener, and reset clears it.
     */
    private ActionCallbacks.LifecycleListener pageListener;
    /**
     * Receives tag strings from setTagSubscribed. addObserver and removeObserver ignore duplicates
     * and unknown callbacks, and notifyObservers iterates a copy.
     */
    private ArrayList<ResultCallback<String>> observers = new ArrayList<>();
    /**
     * Group ids counted as subscribed. enterGroupPage marks a group selected when its id is in
     * here. reset does not clear this list.
     */
    private ArrayList<String> subscribedTags = new ArrayList<>();
    private ArrayList<String> pendingTags = new ArrayList<>();
    /**
     * Called with null by notifyGroupChanged; no method in this class assigns it, and reset sets
     * it back to null.
     */
    private ResultCallback groupListener;
    /**
     * loadRecommendedGroups compares against this so an identical response body is dropped. reset
     * leaves it alone; only resetLastResultMd5 clears it.
     */
    private String lastResultMd5 = ""; //储存上一次拉取结果的md5值

    /**
     * Guards openGroupById against a second request while one is in flight. It is set inside the
     * synchronized method and cleared in the network callback.
     */
    private boolean isEntering = false;
    /**
     * Private, so getInstance is the only way to get an instance.
     */
    private FansGroupManager() {

    }

    /**
     * The first null check avoids locking once the instance exists. The second, inside the lock,
     * stops two threads that both saw null from each creating an instance.
     */
    public static FansGroupManager getInstance() {
        if(instance == null) {
            synchronized (FansGroupManager.class) {
                if(instance == null) {
                    instance = new FansGroupManager();
                }
            }
        }
        return instance;
    }

    /**
     * Replaces any earlier listener rather than adding another one.
     */
    public void setPageListener(ActionCallbacks.LifecycleListener listener) {
        pageListener = listener;
    }

    /**
     * Reset manager state to default
     */
    public void reset() {
        // Clears listeners, observers, the cached own group, the view stack, the room handlers and
        // the completion callback. Subscribed tags, quick-join and newcomer ids, extras,
        // lastResultMd5, isEntering and refreshPending keep their values.
        pageListener = null;
        observers.clear();
        currentGroup = null;
        groupListener = null;

        // The stack and currentSession are cleared together, so sendToSession and refreshSession
        // do nothing until addSession runs again.
        sessionStack.clear();
        currentSession = null;
        roomHandlers.clear();

        completeCallback = null;
    }

    /**
     * Any non-zero err_no answers null and success answers a confirmation text. A failed
     * request or a body that does not parse also answers null.
     */
    public void unlikeGroup(final String gid, final ResultCallback callback) {
        // The body carries the current uid and the group id. The JSONException branch only logs,
        // so the request is still sent with whatever keys were put.
        JSONObject request = new JSONObject();
        try {
            request.put("uid", AppSettings.getUid());
            request.put("group", gid);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.postNoRetry(unlikePostUrl, request.toString(), new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String result) {
                if(e != null || result == null) {
                    callback.onResult(null);
                    return;
                }
                try {
                    JSONObject data = new JSONObject(result);
                    // optInt gives 0 when err_no is absent, so a body with no err_no counts as
                    // success and answers the confirmation text.
                    int errNo = data.optInt("err_no");
                    if (errNo !=0) {
                        callback.onResult(null);
                    } else {
                        callback.onResult("屏蔽成功");
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    callback.onResult(null);
                }
            }
        });
    }

    /**
     * The callback can receive four kinds of value: null on a transport or parse failure, a
     * non-empty err_msg String, Boolean true when the reply has no group object, or the parsed
     * FansGroup. Callers must check the runtime type.
     */
    public void createGroup(final String avatar, final String background, final String name, final String desc, final String visibility, final String visibilityCode, final ResultCallback callback) {
        String a = avatar;
        String b = background;
        String d = desc;
        // Null avatar, background and desc become "" so those keys are always sent. name,
        // visibility and visibilityCode are put as given, and org.json drops a key whose value is
        // null.
        if(a == null) a = "";
        if(b == null) b = "";
        if(d == null) d = "";

        // The founder is always the current uid from AppSettings, not a parameter.
        JSONObject request = new JSONObject();
        try {
            request.put("founder_uid", AppSettings.getUid());
            request.put("name", name);
            request.put("desc", d);
            request.put("avatar", a);
            request.put("background", b);
            request.put("visibility", visibility);
            request.put("visibility_code", visibilityCode);
        } catch (JSONException e) { e.printStackTrace(); }

        ApiClient.postNoRetry(createGroupUrl, request.toString(), new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String response) {
                if(e != null || response == null) {
                    callback.onResult(null);
                    return;
                }
                JSONObject data = ClickGuard.parseObject(response);
                if (data == null){
                    callback.onResult(null);
                    return;
                }
                // The error sits under a nested "error" object. When that object is missing,
                // err_msg reads as "" and the method goes on to the success handling.
                JSONObject error = data.optJSONObject("error");
                String err_msg = error == null ? "" : error.optString("err_msg");
                if (!StringUtils.isEmpty(err_msg)){
                  callback.onResult(err_msg);
                    return;
                }

                if (data != null) {
                    // A "beans" object reports a bean change. For example, total_bean_delta 10 and
                    // total_bean 150 pass (10, 150) to notifySizeChanged before the callback is
                    // answered.
                    JSONObject beans = data.optJSONObject("beans");
                    if (beans != null) {
                        int delta = beans.optInt("total_bean_delta");
                        int totalBeans = beans.optInt("total_bean");
                        TalkUiManager.getInstance().notifySizeChanged(delta, totalBeans);
                    }
                }

                JSONObject object = data.optJSONObject("group");
                if(object == null) {
                    callback.onResult(true);
                    return;
                }
                // fillGroupInfo sets selected and verified from "audited" and "joined". These two
                // lines then override both to true for a group the user just created.
                FansGroup fansGroup = parseGroup(object);
                fansGroup.selected = true;
                fansGroup.verified = true;
                callback.onResult(fansGroup);
            }
        });
    }

    /**
     * Answers the parsed reply object, or null when the request fails. When getErrorMessage
     * reports nothing, the recent-viewed list is updated first. The callback itself gets the whole
     * object, so callers read the error from it.
     */
    public void updateGroup(final String gid, final String avatar, final String background, final String name, final String desc, final String visibility,final String visibilityCode, final ResultCallback callback) {
        String a = avatar;
        String b = background;
        String d = desc;
        if(a == null) a = "";
        if(b == null) b = "";
        if(d == null) d = "";

        JSONObject request = new JSONObject();
        try {
            request.put("uid", AppSettings.getUid());
            request.put("name", name);
            request.put("desc", d);
            request.put("avatar", a);
            request.put("background", b);
            request.put("visibility", visibility);
            request.put("visibility_code", visibilityCode);
            request.put("group", gid);
        } catch (JSONException e) { e.printStackTrace(); }

        final FansGroup group = new FansGroup();
        group.groupId = gid;
        group.avatar = a;
        group.name = name;

        ApiClient.postNoRetry(updateGroupUrl, request.toString(), new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String response) {
                if(e != null || response == null) {
                    callback.onResult(null);
                    return;
                }
                JSONObject data = ClickGuard.parseObject(response);
                if(StringUtils.isEmpty(ClickGuard.getErrorMessage(data))){
                    WaRecentViewedArea.updateRecent(WaApplication.appContext,group);
                }

                callback.onResult(data);
            }
        });
    }

    /**
     * Counts the cards that are pinned to the top.
     */
    public int countActiveCards(ArrayList<RecommendCard> cards) {
        // Counts cards whose role info has toppedAt > 0. An empty list gives 0, and a null list
        // throws NullPointerException from the for-each.
        int count = 0;
        for (RecommendCard card : cards) {
            if (card.detail.getRoleInfo().getToppedAt() > 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Shares the card with ShareManager2's default recommend-card share.
     */
    public void shareCard(RecommendCard card) {
        ShareManager2.getInstance().shareRecommendCardDefault(card);
    }

    /**
     * isTop gives the current state, so true sends the untop URL. For example, (true, 42, "g1")
     * requests legoUntopUrl + uid + "&lego_id=42&group=g1". Success answers true and a non-zero
     * err_no answers null. A body that does not parse is only logged.
     */
    public void setLegoTop(Boolean isTop, long legoId, String gid, final ResultCallback callback) {
        String urlRequest = legoTopUrl;
        if (isTop) {
            urlRequest = legoUntopUrl;
        }
        ApiClient.get(urlRequest + AppSettings.getUid() + "&lego_id=" + legoId + "&group=" + gid, new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String result) {
                if(e != null || result == null) {
                    callback.onResult(null);
                    return;
                }
                try{
                    JSONObject data = new JSONObject(result);
                    int errorNo = data.optInt("err_no");
                    if(errorNo != 0){
                        callback.onResult(null);
                        return;
                    }
                    callback.onResult(true);
                }catch (JSONException e1){
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * Same pattern as setLegoTop: isSelect true means the post is already selected, so the
     * unselect URL is requested. Callback values match setLegoTop.
     */
    public void setLegoSelect(Boolean isSelect, long legoId, String gid, final ResultCallback callback) {
        String urlRequest = legoSelectUrl;
        if (isSelect) {
            urlRequest = legoUnselectUrl;
        }
        ApiClient.get(urlRequest + AppSettings.getUid() + "&lego_id=" + legoId + "&group=" + gid, new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String result) {
                if(e != null || result == null) {
                    callback.onResult(null);
                    return;
                }
                try{
                    JSONObject data = new JSONObject(result);
                    int errorNo = data.optInt("err_no");
                    if(errorNo != 0){
                        callback.onResult(null);
                        return;
                    }
                    callback.onResult(true);
                }catch (JSONException e1){
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows the action menu of a card.
     * @param context
     * @param card
     * @param clickListener
     */
    public void showCardMenu(Context context, final RecommendCard card, final ListBridge listBridge, final View.OnClickListener clickListener) {
        // Builds a bottom sheet of share-style actions for one card. Every action except the Weibo
        // one goes through menuItemListener, which dismisses the sheet and passes the clicked view
        // to clickListener, so the caller must tell the items apart itself.
        final ChatItemModel2 item = card.detail;
        final GroupStatus status = item.getRoleInfo();

        final SheetDialog sheet = new SheetDialog(context);
        ShareDialog dlg = new ShareDialog(context);
        // The share dialog is reused as a plain action menu, so its title is left empty.
        dlg.setTitle("");
        dlg.getCancelButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sheet.dismiss();
            }
        });

        View.OnClickListener menuItemListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fast repeat tap returns before dismiss, so clickListener cannot run twice for
                // a double tap.
                if (ClickGuard.isFastClick()) {
                    return;
                }
            sheet.dismiss();
            clickListener.onClick(v);
            }
        };

        // All twelve items are built up front; the branches below decide which are added. An item
        // that is not added is never shown.
        ShareMenuItem item1 = createShareItem("分享", R.drawable.fansgroup_alert_share, context, menuItemListener);
        ShareMenuItem item2 = createShareItem("置顶", R.drawable.fansgroup_alert_top, context, menuItemListener);
        ShareMenuItem item3 = createShareItem("取消置顶", R.drawable.fansgroup_alert_untop, context, menuItemListener);
        ShareMenuItem item4 = createShareItem("设为精华", R.drawable.fansgroup_alert_essence, context, menuItemListener);
        ShareMenuItem item5 = createShareItem("取消精华", R.drawable.fansgroup_alert_unessence, context, menuItemListener);
        ShareMenuItem item6 = createShareItem("收藏", R.drawable.fansgroup_alert_collect, context, menuItemListener);
        ShareMenuItem item7 = createShareItem("取消收藏", R.drawable.fansgroup_alert_uncollect, context, menuItemListener);
        ShareMenuItem item8 = createShareItem("修改", R.drawable.fansgroup_alert_change, context, menuItemListener);
        ShareMenuItem item9 = createShareItem("删除", R.drawable.fansgroup_alert_deleat, context, menuItemListener);
        ShareMenuItem item10 = createShareItem("举报", R.drawable.fansgroup_alert_report, context, menuItemListener);
        ShareMenuItem item11 = createShareItem("不再推荐", R.drawable.fansgroup_alert_shield, context, menuItemListener);
        ShareMenuItem item12 =  createShareItem("帖子截图", R.drawable.fansgroup_alert_crop, context, menuItemListener);


        // Only the "not recommend" item carries the card's group, so its handler can read which
        // group to stop recommending.
        item11.fansGroup = item.fansGroup;


        // Three mutually exclusive layouts. canPick shows share and report only. An expired card
        // shows delete only. Otherwise the full menu follows: for example canEdit true with
        // toppedAt 0 and selectedAt 5 adds share, top, unessence, a collect item, screenshot, then
        // any of edit, delete, report and not-recommend that apply.
        if (listBridge.canPick) {
            dlg.addShareItem(item1);
            dlg.addShareItem(item10);
        } else if (card.expired) {
            dlg.addShareItem(item9);
        } else {
            dlg.addShareItem(item1);
            // Only editors get the pin and essence toggles. Each toggle shows the action that
            // reverses the current state: a positive toppedAt offers untop, and a positive
            // selectedAt offers unessence.
            if (listBridge.canEdit) {
                if (status.getToppedAt() > 0) {
                    dlg.addShareItem(item3);
                } else {
                    dlg.addShareItem(item2);
                }
                if (status.getSelectedAt() > 0) {
                    dlg.addShareItem(item5);
                } else {
                    dlg.addShareItem(item4);
                }
            }

            // item7 (uncollect) appears when isMuted is true, otherwise item6 (collect).
            if (item.isMuted()) {
                dlg.addShareItem(item7);
            } else {
                dlg.addShareItem(item6);
            }
            //帖子截图
            dlg.addShareItem(item12);

            // 修改
            if (item.getUnreadCount() == UserManager.getInstance().getUserId() && !listBridge.canComment) {
                dlg.addShareItem(item8);
            }

            // 删除
            if ( (listBridge.canEdit || this.isSpecialUser() || (item.getUnreadCount() == UserManager.getInstance().getUserId())
                    || (listBridge.listGroup != null && (isSelfOwner(listBridge.listGroup) || isSelfAuditor(listBridge.listGroup))))
                    && !listBridge.canHeat) {
                // Reached by editors, by built-in special users, by the user matched above, or by
                // the owner or an auditor of the list's group (listGroup). Never offered when the
                // list has canHeat set.
                dlg.addShareItem(item9);
            }
            // Report is added in the full layout with no further condition.
            dlg.addShareItem(item10); // 举报
            // 不再推荐
            if (listBridge.isLoading && !listBridge.canForward && !listBridge.canComment) {
                dlg.addShareItem(item11);
            }
        }
        // Added after the layout branches, so it can appear in any of them when the feature flag
        // is on. Its listener has no fast-click guard and does not call clickListener. Without a
        // debug Weibo name it only shows a toast and the sheet stays open.
        if (Utils.isEnabled("sam.doe.weiboshare")) {
            ShareMenuItem itemWeibo = createShareItem("推荐到微博", R.drawable.share_item_sina_weibo, context, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (StringUtils.isEmpty(DebugSettings.getInstance().getDebugWeiboName())) {
                        TalkUiManager.getInstance().showResultToast("请先设置微博昵称");
                        return;
                    }
                    WeiboShareHelper.getInstance().queueShare(card.cardId);
                    sheet.dismiss();
                }
            });
            dlg.addShareItem(itemWeibo);
        }
        // Set as content only after every item is added, then shown.
        sheet.setContentView(dlg);
        sheet.show();
    }

    //判断当前用户是否在内置的特权用户列表中
    public boolean isSpecialUser() {
        // A fixed list of uids, rebuilt on each call and scanned linearly against
        // AppSettings.getUid. Adding or removing a uid here changes who gets the delete item in
        // showCardMenu.
        int[] uidList = new int[]{10636, 10007, 15280, 15430, 10954, 18059, 137030, 10194, 137008, 10014,137588};
        int uid = AppSettings.getUid();
        for (int i = 0; i < uidList.length; i++) {
            if (uid == uidList[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every item gets icon size 36 and the listener given. The item is built with true as its
     * second constructor argument.
     */
    protected ShareMenuItem createShareItem(String title, int icon, Context context, View.OnClickListener clickListener) {
        ShareMenuItem item = new ShareMenuItem(context, true);
        item.setTitle(title);
        item.setIcon(icon);
        item.setIconSize(36);
        item.setOnClickListener(clickListener);
        return item;
    }

    /**
     * isSet true means the group is already topped, so the untop URL is used. Unlike setLegoTop,
     * getInt is used, so a body without err_no throws and answers null.
     */
    public void setUserTop(boolean isSet, final String gid, final ResultCallback callback) {
        String url = userTopUrl;
        if(isSet) {
            url = userUntopUrl;
        }

        ApiClient.get(url + AppSettings.getUid() + "&group=" + gid, new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String result) {
                if(e != null || result == null) {
                    callback.onResult(null);
                    return;
                }
                try {
                    JSONObject data = new JSONObject(result);
                    int errorNo = data.getInt("err_no");
                    if(errorNo != 0) {
                        callback.onResult(null);
                        return;
                    }
                    callback.onResult(true);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    callback.onResult(null);
                }
            }
        });
    }

    /**
     * Forces the next loadRecommendedGroups to deliver its result even when the body equals the
     * last one.
     */
    public void resetLastResultMd5(){
        lastResultMd5 = "";
    }

    /**
     * Loads the recommended joined groups; an unchanged response is ignored.
     *
     * @param callback Returns (Exception, List<FansGroup>, total, Object)
     */
    public void loadRecommendedGroups(final TripleArgErrorCallback<ArrayList<FansGroup>, Integer, Object> callback) {
        // The whole handler sits in one try that catches Exception, so a transport failure, a null
        // body or bad JSON is swallowed and the callback is never answered.
        ApiClient.get("https://backend.groups.example/group/recommend/joined/list?uid=" + AppSettings.getUid(), new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String response) {
                try{
                    JSONObject data = new JSONObject(response);
                    final int errNo = data.optInt("err_no");
                    // Only a positive err_no shows the network toast; zero and negative values go
                    // on to parsing. The callback is not answered in the toast case.
                    if (errNo > 0) {
                        TalkUiManager.getInstance().showResultToast("网络好像不太好");
                        return;
                    }
                    // The md5 is taken over the raw body, so any change in bytes, even a different
                    // key order, counts as a new result. Two identical bodies in a row answer only
                    // once.
                    String md5 = FileNameUtils.md5(response);
                    if (md5.equals(lastResultMd5)){
                        Logger2.log("dev: md5 same, return");
                        return;
                    }
                    // Stored before the result check, so a repeated body without a result object
                    // is also dropped silently next time.
                    lastResultMd5 = md5; //本次的结果
                    JSONObject result = data.optJSONObject("result");
                    if (result == null){
                        Logger2.log("dev: result is null , return");
                        return;
                    }
                    JSONArray array = result.optJSONArray("list");
                    // Parsed with isJoined true, so every group is marked verified and duplicate
                    // ids keep only the first. The callback's first argument is null on success,
                    // then the list, then "total" (0 when absent), then null.
                    ArrayList<FansGroup> recommendStory = parseGroupList(array, true);
                    callback.onError(null, recommendStory, result.optInt("total"), null);
                }catch (Exception e1){}
            }
        });
    }

    public void loadCategories(final ResultCallback callback) {
        // Starts from the plain category URL; only the channel check below adds query parameters.
        // For example, channel "nj_x" with uid 5 gives categoryListUrl + "?uid=5&is_show=1".
        String hots = categoryListUrl;

        // "nj_" 渠道需要带上 uid 和 is_show 参数
        if (ChatbotUrls.getChannel().startsWith("nj_")) {
            hots = hots + "?uid="+ AppSettings.getUid() +"&is_show=1";
        }

        ApiClient.get(hots, new RequestTask() {
            @Override
            public void onError(final String response) {
                // Parsing is wrapped in a BaseTask handed to TalkUiManager.post, so the callback
                // runs from that task rather than directly in the network callback.
                TalkUiManager.getInstance().post(new BaseTask() {
                    @Override
                    public void execute() {
                        if(response == null) {
                            callback.onResult(null);
                            return;
                        }
                        ArrayList<WaFansGroupPage.KeyValue> hotsPair = new ArrayList<>();
                        JSONArray groupList = ClickGuard.parseArray(response);
                        if(groupList == null) {
                            callback.onResult(null);
                            return;
                        }
                        // Each element becomes a key/value pair of its name and top_post, in
                        // server order. fetchTabs relies on that order.
                        for(int i = 0; i < groupList.length(); ++i) {
                            JSONObject object = groupList.optJSONObject(i);
                            WaFansGroupPage.KeyValue pair = new WaFansGroupPage.KeyValue();
                            pair.key = object.optString("name");
                            pair.value = object.optString("top_post");
                            hotsPair.add(pair);
                        }
                        callback.onResult(hotsPair);
                    }
                });
            }
        });
    }

    /**
     * The tab names of a group list: the names of the categories that loadCategories reads, in
     * the same order. A failed load answers null.
     */
    public void fetchTabs(final ResultCallback callback) {
        loadCategories(new ResultCallback() {
            @Override
            public void onResult(Object result) {
                if (result == null) {
                    callback.onResult(null);
                    return;
                }
                ArrayList<String> tabs = new ArrayList<>();
                // The raw list is cast element by element to KeyValue, so anything else in the
                // list would throw ClassCastException.
                for (Object pair : (ArrayList) result) {
                    tabs.add(((WaFansGroupPage.KeyValue) pair).key);
                }
                callback.onResult(tabs);
            }
        });
    }

    public static void loadGroupClassifications(final ResultCallback<ArrayList<WaFansGroupPage.ClassifyGroup>> callback) {
        // The version parameter is the fixed string "002". The uid is appended right after the
        // host= key that allCategoriesUrl ends with.
        String url = allCategoriesUrl + AppSettings.getUid() + "&version=" + "002";
        ApiClient.get(overrideListUrl != null ? overrideListUrl : url, new RequestTask() {
            @Override
            public void onError(String response) {
                JSONArray array = ClickGuard.parseArray(response);
                // When the body does not parse as an array, the callback is never answered.
                if(array == null) {
                    return;
                }
                ArrayList<WaFansGroupPage.ClassifyGroup> results = new ArrayList<>();
                for(int i = 0; i < array.length(); ++i) {
                    // Each element has its own try, so an element without "name" or "list" is
                    // skipped while the rest are kept. Groups inside are parsed with isJoined
                    // false.
                    try {
                        WaFansGroupPage.ClassifyGroup group = new WaFansGroupPage.ClassifyGroup();
                        JSONObject object = array.getJSONObject(i);
                        group.title = object.getString("name");
                        group.groups = parseGroupList(object.getJSONArray("list"), false);
                        group.groupCount = object.optInt("topic_id");
                        results.add(group);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                callback.onResult(results);
            }
        });
    }

    public void fetchUserPoints(int uid, final ResultCallback callback) {
        // pointsUrl ends with uid=, so the uid given here, not the current user, picks whose
        // points are fetched.
        ApiClient.get(pointsUrl + uid, new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String result) {
                if(e != null || result == null) {
                    callback.onResult(null);
                    return;
                }
                JSONObject data = ClickGuard.parseObject(result);
                // A body that does not parse leaves the callback unanswered, unlike a transport
                // failure, which answers null.
                if(data == null) {
                    return;
                }
                // handleScore's body is empty in this class, so only parseScore shapes what the
                // caller gets.
                FansGroupManager.getInstance().handleScore(data);
                ScoreInfo scoreInfo = parseScore(data);
                callback.onResult(scoreInfo);
            }
        });
    }
    /**
     * Copies six scores and their six deltas into ScoreInfo. optInt reads a missing key as 0. A
     * null input returns a ScoreInfo on which no setter was called.
     */
    public ScoreInfo parseScore(JSONObject scoreJsonObj){
        ScoreInfo scoreInfo = new ScoreInfo();
        if (scoreJsonObj == null){
            return scoreInfo;
        }
        int pop_score = scoreJsonObj.optInt("pop_score");
        int energy_score = scoreJsonObj.optInt("energy_score");
        int ugc_score = scoreJsonObj.optInt("ugc_score");
        int creative_score = scoreJsonObj.optInt("creative_score");
        int audit_score = scoreJsonObj.optInt("audit_score");
        int total_score = scoreJsonObj.optInt("total_score");

        int pop_score_delta = scoreJsonObj.optInt("pop_score_delta");
        int energy_score_delta = scoreJsonObj.optInt("energy_score_delta");
        int ugc_score_delta = scoreJsonObj.optInt("ugc_score_delta");
        int creative_score_delta = scoreJsonObj.optInt("creative_score_delta");
        int audit_score_delta = scoreJsonObj.optInt("audit_score_delta");
        int total_score_delta = scoreJsonObj.optInt("total_score_delta");

        scoreInfo.setPopScore(pop_score);
        scoreInfo.setEnergyScore(energy_score);
        scoreInfo.setUgcScore(ugc_score);
        scoreInfo.setCreativeScore(creative_score);
        scoreInfo.setAuditScore(audit_score);
        scoreInfo.setTotalScore(total_score);

        scoreInfo.setPopScoreDelta(pop_score_delta);
        scoreInfo.setEnergyScoreDelta(energy_score_delta);
        scoreInfo.setUgcScoreDelta(ugc_score_delta);
        scoreInfo.setCreativeScoreDelta(creative_score_delta);
        scoreInfo.setAuditScoreDelta(audit_score_delta);
        scoreInfo.setTotalScoreDelta(total_score_delta);
        return scoreInfo;
    }

    /**
     * Answers the parsed reply object, null on a transport failure, and nothing when the body does
     * not parse.
     */
    public void addTopicScore(int topicId, final ResultCallback callback) {
        JSONObject request = new JSONObject();
        try {
            request.put("uid", AppSettings.getUid());
            request.put("topic_id", topicId);
        } catch(JSONException e) { e.printStackTrace(); }

        ApiClient.postNoRetry(addTopicScoreUrl, request.toString(), new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String response) {
                if(e != null || response == null) {
                    callback.onResult(null);
                    return;
                }
                JSONObject score = ClickGuard.parseObject(response);
                if(score == null) {
                    return;
                }
                callback.onResult(score);
            }
        });
    }

    /**
     * Adds topics to the given group
     * @param groupId   target group id
     * @param topicIds  target topic ids
     */
    public void addTopics(String groupId, int[] topicIds, final ResultCallback callback) {
        // A null array returns before any request and never answers the callback. An empty array
        // still sends "topics":[].
        if(topicIds == null) {
            return;
        }
        JSONObject request = new JSONObject();
        try{
            request.put("group", groupId);
            JSONArray array = new JSONArray();
            // Ids are copied in order, so {3, 7} becomes "topics":[3,7].
            for(int i = 0; i < topicIds.length; ++i) {
                array.put(topicIds[i]);
            }
            request.put("topics", array);
            request.put("uid", AppSettings.getUid());
        }catch (JSONException e) {
            e.printStackTrace();
        }

        // The raw response string is passed through unchecked. It is null on failure, and the
        // exception is not forwarded.
        ApiClient.postNoRetry(addTopicsUrl, request.toString(), new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String response) {
                callback.onResult(response);
            }
        });
    }

    /**
     * Posts a new topic to the group
     * @param groupId
     * @param text
     * @param display
     * @param callback
     */
    public void postTopic(String groupId, String text, String display, final ResultCallback callback) {
        // Unlike the other topic calls, the body carries no uid.
        JSONObject request = new JSONObject();
        try {
            request.put("group", groupId);
            request.put("text", text);
            request.put("display", display);
        } catch (JSONException e) { e.printStackTrace(); }

        ApiClient.postNoRetry(postTopicUrl, request.toString(), new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String response) {
                callback.onResult(response);
            }
        });
    }

    public void removeTopics(String groupId, int[] topicIds, final ResultCallback callback) {
        // Same request shape and null handling as addTopics, sent to the remove endpoint.
        if(topicIds == null) {
            return;
        }
        JSONObject request = new JSONObject();
        try{
            request.put("group", groupId);
            JSONArray array = new JSONArray();
            for(int i = 0; i < topicIds.length; ++i) {
                array.put(topicIds[i]);
            }
            request.put("topics", array);
            request.put("uid", AppSettings.getUid());
        }catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.postNoRetry(removeTopicsUrl, request.toString(), new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String response) {
                callback.onResult(response);
            }
        });
    }

    public void fetchTopicStatus(int topicId, String groupId, final ResultCallback callback) {
        // topicStatusUrl ends with topic_id=, so the topic id comes first, then group and uid.
        ApiClient.get(topicStatusUrl + topicId + "&group=" + groupId + "&uid=" + AppSettings.getUid(), new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String response) {
                if(e != null || response == null) {
                    callback.onResult(null);
                    return;
                }
                JSONObject data = ClickGuard.parseObject(response);
                callback.onResult(data);
            }
        });
    }

    /**
     * The second callback value is false only when getErrorCode reports 406102. Any other code,
     * zero or not, counts as new as long as a "group" object is present. A missing group answers
     * (null, false).
     */
    public void createNamedGroup(String groupName, final FlaggedResultCallback<FansGroup, Boolean> callback) {
        JSONObject request = new JSONObject();
        try {
            request.put("founder_uid", AppSettings.getUid());
            request.put("name", groupName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.postNoRetry(createGroupUrl, request.toString(), new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String response) {
                if (e != null || response == null) {
                    callback.onResult(null, false);
                    return;
                }
                JSONObject responseObj = ClickGuard.parseObject(response);
                if (responseObj == null) {
                    callback.onResult(null, false);
                    return;
                }
                int errCode = ClickGuard.getErrorCode(responseObj);
                boolean isNewOne = errCode != 406102;
                JSONObject object = responseObj.optJSONObject("group");
                if(object == null) {
                    callback.onResult(null, false);
                    return;
                }
                FansGroup group = parseGroup(object);
                callback.onResult(group, isNewOne);
            }
        });
    }

    /**
     * Answers the parsed reply, null on a transport failure; callers read sign-in details and
     * errors from it.
     */
    public void signIn(String gid, final ResultCallback callback) {
        JSONObject request = new JSONObject();
        try {
            request.put("uid", AppSettings.getUid());
            request.put("group", gid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.postNoRetry(signInUrl, request.toString(), new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String response) {
                if(e != null || response == null) {
                    callback.onResult(null);
                    return;
                }
                JSONObject data = ClickGuard.parseObject(response);
                callback.onResult(data);
            }
        });
    }

    /**
     * The callback gets whatever getErrorMessage returns. The exception argument is never read, so
     * a failed request is judged only by what parseObject makes of the body. The recent-viewed
     * entry, holding only id and avatar, is updated when the message is empty.
     */
    public void updateAvatar(final String avatar, final String groupId, final ResultCallback<String> callback) {
        JSONObject request = new JSONObject();
        try {
            request.put("group", groupId);
            request.put("avatar", avatar);
            request.put("uid", AppSettings.getUid());
        } catch(JSONException e) { e.printStackTrace(); }

        ApiClient.postNoRetry(avatarPutUrl, request.toString(), new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String response) {
                JSONObject data = ClickGuard.parseObject(response);
                if(data == null) {
                    callback.onResult("网络错误，请稍后重试");
                    return;
                }

                FansGroup group = new FansGroup();
                group.groupId = groupId;
                group.avatar = avatar;
                if(StringUtils.isEmpty(ClickGuard.getErrorMessage(data))){
                    WaRecentViewedArea.updateRecent(WaApplication.appContext,group);
                }

                callback.onResult((ClickGuard.getErrorMessage(data)));
            }
        });
    }

    /**
     * Same flow as updateAvatar but with no recent-viewed update.
     */
    public void updateBackground(String background, final String groupId, final ResultCallback<String> callback) {
        JSONObject request = new JSONObject();
        try {
            request.put("group", groupId);
            request.put("background", background);
            request.put("uid", AppSettings.getUid());
        } catch(JSONException e) { e.printStackTrace(); }

        ApiClient.postNoRetry(backgroundPutUrl, request.toString(), new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String response) {
                JSONObject data = ClickGuard.parseObject(response);
                if(data == null) {
                    callback.onResult("网络错误，请稍后重试");
                    return;
                }
                callback.onResult(ClickGuard.getErrorMessage(data));
            }
        });
    }

    /**
     * Same flow as updateBackground, for the description.
     */
    public void updateDesc(String desc, final String groupId, final ResultCallback<String> callback) {
        JSONObject request = new JSONObject();
        try {
            request.put("group", groupId);
            request.put("desc", desc);
            request.put("uid", AppSettings.getUid());
        } catch(JSONException e) { e.printStackTrace(); }

        ApiClient.postNoRetry(descPutUrl, request.toString(), new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String response) {
                JSONObject data = ClickGuard.parseObject(response);
                if(data == null) {
                    callback.onResult("网络错误，请稍后重试");
                    return;
                }
                callback.onResult(ClickGuard.getErrorMessage(data));
            }
        });
    }

    /**
     * Like updateAvatar, but the recent-viewed entry carries only the id and the new name.
     */
    public void updateName(String name, final String groupId, final ResultCallback<String> callback) {
        JSONObject request = new JSONObject();
        try {
            request.put("group", groupId);
            request.put("name", name);
            request.put("uid", AppSettings.getUid());
        } catch(JSONException e) { e.printStackTrace(); }

        final FansGroup group = new FansGroup();
        group.groupId = groupId;
        group.name = name;
        ApiClient.postNoRetry(namePutUrl, request.toString(), new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String response) {
                JSONObject data = ClickGuard.parseObject(response);
                if(data == null) {
                    callback.onResult("网络错误，请稍后重试");
                    return;
                }
                if(StringUtils.isEmpty(ClickGuard.getErrorMessage(data))){
                    WaRecentViewedArea.updateRecent(WaApplication.appContext,group);
                }
                callback.onResult(ClickGuard.getErrorMessage(data));
            }
        });
    }
    /**
     * Updates the style of a group.
     * @param groupId group id
     * @param bgStyle background color
     * @param highlightStyle highlight color
     * @param callback 返回结果
     */
    public void updateStyle(final String groupId, final int bgStyle, final int highlightStyle, final ResultCallback callback) {
        // The style is nested as a JSON string, not an object. For example, bg 1 and highlight 2
        // send "style":"{\"bg\":1,\"highlight\":2}", which fillGroupInfo later parses back from
        // "style". Any exception while building leaves the body partly filled, and it is still
        // sent.
        JSONObject request = new JSONObject();
        try {
            JSONObject style = new JSONObject();
            style.put("bg", bgStyle);
            style.put("highlight", highlightStyle);
            request.put("uid", AppSettings.getUid());
            request.put("group", groupId);
            request.put("style", style.toString());
        } catch (Exception e) { }
        ApiClient.postNoRetry("https://backend.groups.example/group/style/put", request.toString(), new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String response) {
                try {
                    // err_code is read from the nested "result" object, not from the top level.
                    JSONObject data = new JSONObject(response).optJSONObject("result");
                    int errCode = data.optInt("err_code");
                    // A non-zero err_code shows the server message and leaves the callback
                    // unanswered. A missing "result" or an unparsable body shows a network-error
                    // toast and also leaves it unanswered.
                    if (errCode != 0) {
                        String msg =data.optString("err_msg");
                        TalkUiManager.getInstance().showRedToast(msg);
                    } else {
                        callback.onResult(response);
                    }
                } catch (Exception e1){
                    TalkUiManager.getInstance().showRedToast("网络错误，请稍后重试");
                }
            }
        });
    }

    /**
     * Fetches the basic info of a group
     * @param groupId
     * @param callback Returns(JSONObject object)
     */
    public void fetchGroup(String groupId, final ResultCallback callback) {
        // The with_* flags ask for extra sections in one reply. On err_no 0 the callback gets the
        // raw "result" object, which is null when absent, rather than a parsed FansGroup.
        ApiClient.get("https://backend.groups.example/group/get?group=" + groupId + "&uid=" + AppSettings.getUid() + "&with_active_members=true&with_topics=true&with_can_observed=true" +
        "&with_observed_group_total=true&with_children_total=true&with_parents_total=true", new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String response) {
                if(e != null || response == null) {
                    callback.onResult(null);
                    return;
                }
                try {
                    JSONObject data = new JSONObject(response);
                    int errNo = data.optInt("err_no");
                    if(errNo != 0) {
                        callback.onResult(null);
                        return;
                    }
                    JSONObject result = data.optJSONObject("result");
                    callback.onResult(result);
                } catch (JSONException e1) {
                    callback.onResult(null);
                }
            }
        });
    }

    /**
     * Fetches the award titles of a group.
     * @param startId start created_at
     * @param limit the number of item to fetch
     * @param callback Returns(JSONArray awards)
     */
    public void fetchAwardTitles(String groupId, long startId, int limit, final ResultCallback callback) {
        // startId is passed as start_created_at, so paging continues from a creation time rather
        // than an index.
        ApiClient.get("https://backend.groups.example/group/user/award/title/list?group=" + groupId + "&start_created_at=" + startId + "&limit=" + limit, new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String response) {
                if(e != null || response == null) {
                    callback.onResult(null);
                    return;
                }
                try {
                    JSONObject result = new JSONObject(response);
                    // getInt and getJSONObject throw on missing keys. Such replies, like
                    // unparsable bodies, are only logged and the callback is never answered.
                    if(result.getInt("err_no") != 0) {
                        callback.onResult(null);
                        return;
                    }
                    JSONObject data = result.getJSONObject("result");
                    if(data == null) {
                        callback.onResult(null);
                        return;
                    }
                    JSONArray awards = data.getJSONArray("list");
                    callback.onResult(awards);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    public static void unlikeGroupRecommend(Context context, String groupId) {
        JSONObject request = new JSONObject();
        try {
            request.put("uid", AppSettings.getUid());
            request.put("group", groupId);

            // Sent only when both puts succeed. Only a reply that ClickGuard.isSuccess accepts
            // shows the toast; failures stay silent.
            ApiClient.postNoRetry("https://backend.groups.example/group/recommend/unlike/group/post", request.toString(), new ApiClient.ResultCallback() {
                @Override
                public void onResult(Exception e, String response) {
                    if (ClickGuard.isSuccess(response)) {
                        TalkUiManager.getInstance().showDarkToast("设置成功，刷新后生效");
                    }
                }
            });
        } catch (JSONException e) {
        }
    }

    public static void unlikeAuthorRecommend(Context context, long authorId) {
        JSONObject request = new JSONObject();
        try {
            request.put("uid", AppSettings.getUid());
            request.put("author_uid", authorId);

            // Same as unlikeGroupRecommend, keyed by the author uid instead of a group id.
            ApiClient.postNoRetry("https://backend.groups.example/group/recommend/unlike/author/post", request.toString(), new ApiClient.ResultCallback() {
                @Override
                public void onResult(Exception e, String response) {
                    if (ClickGuard.isSuccess(response)) {
                        TalkUiManager.getInstance().showDarkToast("设置成功，刷新后生效");
                    }
                }
            });
        } catch (JSONException e) {
        }
    }

    /**
     * Leaves a group.
     * @param groupId
     * @param callback Returns(true) on success, null otherwise
     */
    public void leaveGroup(String groupId, final ResultCallback callback) {
        // A GET carrying both ids in the query string.
        ApiClient.get("https://backend.groups.example/group/leave?uid=" + AppSettings.getUid() + "&group=" + groupId, new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String response) {
                JSONObject data = ClickGuard.parseObject(response);
                // Only a body that parses with a zero error code counts as having left.
                // notifyGroupChanged runs after the caller has been told.
                if(e != null || data == null || ClickGuard.getErrorCode(data) != 0) {
                    callback.onResult(null);
                    return;
                }
                callback.onResult(true);
                notifyGroupChanged();
            }
        });
    }

    /**
     * Gives up the auditor role of a group
     */
    public static void leaveAuditor(String groupId, final ResultCallback callback) {
        // The auditor giving up the role is always the current user.
        JSONObject request = new JSONObject();
        try {
            request.put("group", groupId);
            request.put("auditor_uid", AppSettings.getUid());

            ApiClient.postNoRetry("https://backend.groups.example/group/auditor/leave", request.toString(), new ApiClient.ResultCallback() {
                @Override
                public void onResult(Exception e, String response) {
                    // Any non-null body answers "", even one that carries an error code; only a
                    // transport failure or null body answers null.
                    if (e != null || response == null) {
                        callback.onResult(null);
                    } else {
                        callback.onResult("");
                    }
                }
            });
        } catch (JSONException e) {
        }
    }

    /**
     * Set audit state to a post with given lego_id
     * @param context
     * @param groupId
     * @param legoId        target post lego id
     * @param auditorUid    uid of the auditor who set this post
     * @param auditState    the state to set
     * @param callback      state update callback
     */
    public void auditLegoPost(final Context context, String groupId, long legoId, int auditorUid, String auditState, final ResultCallback<String> callback) {
        // auditState is appended without encoding, so it must already be URL-safe.
        ApiClient.get(legoAuditUrl + groupId + "&lego_id=" + legoId + "&auditor_uid=" + auditorUid + "&state=" + auditState, new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String response) {
                if (e != null || response == null) {
                    callback.onResult(null);
                    return;
                }
                // When ClickGuard.isSuccess rejects the body, the callback is never answered.
                // Otherwise both branches hand back the raw response, and only a null error
                // message also reports the bean change, after the callback.
                if (ClickGuard.isSuccess(response)) {
                    JSONObject object = ClickGuard.parseObject(response);
                    String error = ClickGuard.getErrorMessage(object);
                    if (error == null) {
                        callback.onResult(response);

                        JSONObject beans = object.optJSONObject("beans");
                        if (beans != null) {
                            int delta = beans.optInt("total_bean_delta");
                            int has = beans.optInt("total_bean");
                            TalkUiManager.getInstance().notifySizeChanged(delta, has);
                        }
                    } else {
                        callback.onResult(response);
                    }
                }
            }
        });
    }

    /**
     * Searches the groups that can be observed
     * @param keywords search keywords
     * @param offset offset of list
     * @param callback Returns(ArrayList<FansGroup> groups)
     */
    public static void searchObservableGroups(String keywords, int offset, final ResultCallback<ArrayList<FansGroup>> callback) {
        // Keywords go through Uri.encode, so spaces and non-ASCII text are safe in the query. A
        // transport failure or non-zero err_no answers nothing, and a missing result array answers
        // an empty list.
        ApiClient.get(observableSearchUrl + Uri.encode(keywords) + "&uid=" + AppSettings.getUid() + "&offset=" + offset, new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String response) {
                if (e != null || response == null) {
                    return;
                }
                try {
                    JSONObject data = new JSONObject(response);
                    if (data.optInt("err_no") != 0) {
                        return;
                    }
                    JSONArray array = data.optJSONArray("result");
                    if (array == null) {
                        callback.onResult(new ArrayList<FansGroup>());
                        return;
                    }
                    ArrayList<FansGroup> groups = parseGroupList(array, true);
                    callback.onResult(groups);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * Fetches the pass code info of a group for the current user.
     * @param callback Returns(object)
     */
    public static void fetchCipher(String groupId, final ResultCallback<JSONObject> callback) {
        // A transport failure leaves the callback unanswered. Otherwise it gets whatever
        // parseObject returned, which may be null.
        ApiClient.get(cipherUrl + groupId + "&uid=" + AppSettings.getUid(), new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String response) {
                if(e != null || response == null) {
                    return;
                }
                JSONObject data = ClickGuard.parseObject(response);
                callback.onResult(data);
            }
        });
    }

    /**
     * Searches groups by keywords
     * @param keywords 搜索keywords
     * @param callback Returns(List<FansGroup>)
     */
    public static void searchGroups(String keywords, final ResultCallback<ArrayList<FansGroup>> callback) {
        // Same handling as searchObservableGroups, against the plain search endpoint and without
        // paging.
        ApiClient.get(searchUrl + Uri.encode(keywords) + "&uid=" + AppSettings.getUid(), new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String response) {
                if (e != null || response == null) {
                    return;
                }
                try {
                    JSONObject data = new JSONObject(response);
                    if (data.optInt("err_no") != 0) {
                        return;
                    }
                    JSONArray array = data.optJSONArray("result");
                    if (array == null) {
                        callback.onResult(new ArrayList<FansGroup>());
                        return;
                    }
                    ArrayList<FansGroup> groups = parseGroupList(array, true);
                    callback.onResult(groups);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    public static void loadMoreSearch(String keywords, final ResultCallback<ArrayList<FansGroup>> callback, long offset) {
        // Pages of 20 starting at offset. The error handling matches searchGroups.
        ApiClient.get(searchUrl + Uri.encode(keywords) + "&uid=" + AppSettings.getUid() + "&limit=" + 20 + "&offset=" + offset, new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String response) {
                if (e != null || response == null) {
                    return;
                }
                try {
                    JSONObject data = new JSONObject(response);
                    if (data.optInt("err_no") != 0) {
                        return;
                    }
                    JSONArray array = data.optJSONArray("result");
                    if (array == null) {
                        callback.onResult(new ArrayList<FansGroup>());
                        return;
                    }
                    ArrayList<FansGroup> groups = parseGroupList(array, true);
                    callback.onResult(groups);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * Fetches the groups recommended for a post.
     *
     * @param legoId
     * @param joinedCallback Returns the joined groups
     * @param relatedCallback Returns the related groups
     */
    public void fetchRecommendPosts(long legoId, final ArgErrorCallback<ArrayList<FansGroup>> joinedCallback, final ArgErrorCallback<ArrayList<FansGroup>> relatedCallback) {
        ApiClient.get("https://backend.groups.example/group/recommend/post/list?uid=" + AppSettings.getUid() + "&lego_id=" + legoId, new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String response) {
                // A transport failure, non-zero err_no or missing result object calls neither
                // callback.
                if(e != null || response == null) {
                    return;
                }
                try {
                    JSONObject data = new JSONObject(response);
                    int errNo = data.optInt("err_no");
                    if(errNo != 0) {
                        return;
                    }
                    JSONObject result = data.optJSONObject("result");
                    if(result == null) {
                        return;
                    }
                    JSONArray alreadyJoined = result.optJSONArray("joined_list");
                    // joined_list may be absent, giving an empty list, but related_list is
                    // required: without it neither callback runs. On success joinedCallback runs
                    // before relatedCallback, both with a null exception.
                    JSONArray recommendedList = result.getJSONArray("related_list");

                    ArrayList<FansGroup> joined = parseGroupList(alreadyJoined, false);
                    ArrayList<FansGroup> recommended = parseGroupList(recommendedList, false);
                    joinedCallback.onError(null, joined);
                    relatedCallback.onError(null, recommended);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * The user's own group, filled lazily by getCurrentGroup and cleared by reset and
     * resetCurrentGroup. isSelfOwner compares against it when set.
     */
    private FansGroup currentGroup;

    /**
     * A cached group answers at once. Otherwise the group whose host is the current uid is fetched
     * and stored. A null result is stored as null, so the next call fetches again, and two calls
     * made before the reply each send a request.
     */
    public void getCurrentGroup(final ResultCallback<FansGroup> callback) {
        if(currentGroup != null) {
            callback.onResult(currentGroup);
            return;
        }
        fetchGroupByHost(AppSettings.getUid(), new ResultCallback<FansGroup>() {
            @Override
            public void onResult(FansGroup group) {
                currentGroup = group;
                callback.onResult(currentGroup);
            }
        });
    }

    /**
     * Fetches the QR code url of a group
     */
    public static void fetchQrCode(String groupId, final ResultCallback<String> callback) {
        // The channel from ChatbotUrls goes along with the group id. A transport failure or
        // unparsable body answers nothing, and a body without "url" answers null.
        ApiClient.get("https://backend.groups.example/group/qrcode/get?group=" + groupId + "&channel=" + ChatbotUrls.getChannel(), new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String response) {
                if (e != null || response == null) {
                    return;
                }
                JSONObject data = ClickGuard.parseObject(response);
                if (data == null) {
                    return;
                }
                try {
                    String url = data.getString("url");
                    callback.onResult(url);
                } catch (JSONException e1) {
                    callback.onResult(null);
                }
            }
        });
    }

    /**
     * Fetches the group of a host; the server creates it if it does not exist yet.
     * @param hostId
     * @param callback Returns(FansGroup), null on failure
     */
    public void fetchGroupByHost(final int hostId, final ResultCallback<FansGroup> callback) {
        ApiClient.get(byHostUrl + AppSettings.getUid() + "&host_uid=" + hostId, new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String response) {
                if(e != null || response == null) {
                    callback.onResult(null);
                    return;
                }
                JSONObject data = ClickGuard.parseObject(response);
                if(data == null) {
                    callback.onResult(null);
                    return;
                }
                try {
                    // getString throws when "group" is absent, and the catch below answers null
                    // for such a response. An empty value answers null too.
                    if(StringUtils.isEmpty(data.getString("group"))) {
                        callback.onResult(null);
                        return;
                    }
                    // The group is parsed from the top-level reply object itself, not from a
                    // nested one.
                    FansGroup group = parseGroup(data);
                    if (group == null) {
                        callback.onResult(null);
                        return;
                    }
                    // 自己的圈子标记为已加入
                    if (hostId == AppSettings.getUid()) {
                        group.verified = true;
                    }
                    callback.onResult(group);
                } catch (JSONException ignored) {
                    callback.onResult(null);
                }
            }
        });
    }

    /**
     * Opens the group of the given host
     */
    public void enterGroupById(final Context context, final int groupId) {
        // The int is passed to fetchGroupByHost as the host uid, with default paging.
        PagingState config = new PagingState();
        enterGroupWithOptions(context, groupId, config);
    }

    public void enterGroupWithOptions(final Context context, final int groupId, final PagingState config) {
        // The progress indicator stays up until the reply arrives. A null group then shows a
        // failure toast instead of opening a page.
        TalkUiManager.getInstance().showProgress();
        fetchGroupByHost(groupId, new ResultCallback<FansGroup>() {
            @Override
            public void onResult(FansGroup group) {
                TalkUiManager.getInstance().hideProgress();
                if (group == null) {
                    TalkUiManager.getInstance().showRedToast("进入失败，请稍后重试");
                    return;
                }
                enterGroupPage(context, group, config);
            }
        });
    }

    public void fetchGroupInfo(String gid, final ArgErrorCallback<FansGroup> callback) {
        // Also asks for children, parents and totals, which fillGroupInfo reads from
        // relation_status. The exception argument is always null, so callers tell failure only by
        // a null group.
        ApiClient.get("https://backend.groups.example/group/get?uid=" + AppSettings.getUid() + "&group=" + gid +
                "&with_children=true&with_total=true&with_parents=true", new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String result) {
                if (e != null || result == null) {
                    callback.onError(null, null);
                    return;
                }
                JSONObject obj = ClickGuard.parseObject(result);
                if (obj == null) {
                    callback.onError(null,null);
                    return;
                }
                FansGroup fansGroup = parseGroup(obj);
                callback.onError(null, fansGroup);
            }
        });
    }
    /**
     * Opens a group by its id; repeated calls are ignored while one is loading.
     */
    public synchronized void openGroupById(final Context context, String gid, final ResultCallback<FansGroup> callback) {
        if (isEntering) {
            return;
        }

        // Set before the request and cleared first thing in the callback, so both success and
        // failure allow the next call.
        isEntering = true;
        TalkUiManager.getInstance().showProgress();
        fetchGroupInfo(gid, new ArgErrorCallback<FansGroup>() {
            @Override
            public void onError(Exception e, FansGroup result) {
                TalkUiManager.getInstance().hideProgress();
                isEntering = false;
                // fetchGroupInfo always passes a null exception, so in practice only the result
                // decides.
                if (e == null && result != null) {
                    openGroup(context, result);
                    if (callback != null) {
                        // The callback is not called now. It runs each time the group later
                        // notifies its observers, so it may run more than once or never.
                        result.addObserver(new Observer() {
                            @Override
                            public void update(Observable o, Object arg) {
                                callback.onResult((FansGroup) o);
                            }
                        });
                    }
                    return;
                }
                TalkUiManager.getInstance().showRedToast("网络错误，请稍后重试~");
            }
        });
    }

    public void openGroupByIdDefault(Context context, String gid) {
        // Opens with no callback, so only the page opening matters.
        openGroupById(context, gid, null);
    }

    /**
     * Opens the page of a group
     */
    public void openGroup(Context context, FansGroup group) {
        // Always uses a fresh default PagingState.
        PagingState config = new PagingState();
        enterGroupPage(context, group, config);
    }

    /**
     * Opens the page of a group; an invisible group that is not joined yet is joined first.
     * @param group Specified group
     */
    public void enterGroupPage(final Context context, final FansGroup group, final PagingState config) {
        if (group == null) {
            TalkUiManager.getInstance().showRedToast("暂时无法进入这个圈子");
            return;
        }

        // An unjoined invisible group goes through the join flow. On success that flow marks it
        // verified, so the retry 500 ms later takes the else branch and opens the page. An error
        // message is shown as a toast and nothing opens.
        if (!group.verified && group.isInvisible()) {
            openGroupWithCallbackAndFlag(context, group, new ResultCallback<String>() {
                @Override
                public void onResult(String errMsg) {
                    if (errMsg != null) {
                        TalkUiManager.getInstance().showResultToast(errMsg);
                        return;
                    }
                    TalkUiManager.getInstance().postDelayed(new BaseTask() {
                        @Override
                        public void execute() {
                            enterGroupPage(context, group, config);
                        }
                    }, 500L);
                }
            }, null, TalkUiManager.debugEnabled);

        } else {
            StatisticsCenter.getInstance().onEvent(context, "fanquan_timeline");

            // A group whose id is a subscribed tag is marked selected before binding.
            if (group != null && isTagSubscribed(group.groupId)) {
                group.selected = true;
            }
            final FansGroupView2 view = new FansGroupView2(context);
            // The view's first argument is true when the group's host uid (index) is the current
            // uid, or the user is an auditor or examiner of it.
            view.bind(group.index == AppSettings.getUid() || isSelfAuditor(group) || isSelfExaminer(group), group, config);
            TalkUiManager.getInstance().showViewWithListener(view, new ActionCallbacks.ActionCallback() {
                @Override
                public void onViewRemoved() {
                    // When the page is removed, a pending refresh fires notifyGroupChanged once
                    // and clears the flag. Then the status bar is set to opaque white and
                    // pageListener is told.
                    super.onViewRemoved();
                    if (isRefreshPending()) {
                        setRefreshPending(false);
                        notifyGroupChanged();
                    }
                    StatusBarUtil.setStatusBarColor(TalkUiManager.activity, 0xFFFFFFFF);
                    if (pageListener != null) {
                        pageListener.onViewRemoved();
                    }
                }

                @Override
                public boolean canDismiss() {
                    // The opposite of the view's back-press result, which is true when no colour
                    // panel is open.
                    return !view.handleBackPressed();
                }

            });
        }
    }

    /**
     * Reads the host uid from hostJson with 0 as default. For example, a host object {"uid":7}
     * matches uid 7 only. A host with no uid matches uid 0.
     */
    public boolean isHostOf(int uid, FansGroup group) {
        if (group == null) return false;
        if (group.hostJson == null) return false;
        return group.hostJson.optInt("uid", 0) == uid;
    }

    /**
     * An audited (selected) group answers true for any uid. Otherwise hasAuditor is asked, then
     * the auditors array is scanned. Entries without an int uid are skipped, and a null group
     * throws.
     */
    public boolean isAuditorOf(int uid, FansGroup group) {
        if (group.selected || group.hasAuditor(uid)) {
            return true;
        }
        if (group.auditors == null || group.auditors.length() == 0) {
            return false;
        }
        for (int i = 0; i < group.auditors.length(); ++i) {
            try {
                if (group.auditors.getJSONObject(i).getInt("uid") == uid) {
                    return true;
                }
            } catch (JSONException ignored) {}
        }
        return false;
    }

    /**
     * With a cached own group, only group ids are compared and the host field is ignored. Without
     * one, the host check decides.
     */
    public boolean isSelfOwner(FansGroup group) {
        if (currentGroup != null) {
            if (currentGroup.groupId.equals(group.groupId)) {
                return true;
            }
            return false;
        }
        return isHostOf(AppSettings.getUid(), group);
    }

    /**
     * Scans the examiners list, which fillGroupInfo stores in members. Malformed entries are
     * skipped, and an empty or missing list answers false.
     */
    public boolean isSelfExaminer(FansGroup group) {
        if (group.members == null || group.members.length() == 0) {
            return false;
        }
        for (int i = 0; i < group.members.length(); ++i) {
            try {
                if (group.members.getJSONObject(i).getInt("uid") == AppSettings.getUid()) {
                    return true;
                }
            } catch (JSONException ignored) {}
        }
        return false;
    }

    /**
     * Same as isAuditorOf with the current uid, so an audited group answers true.
     */
    public boolean isSelfAuditor(FansGroup group) {
        return isAuditorOf(AppSettings.getUid(), group);
    }
    /**
     * True for the owner or for the first entry of auditors only. Later auditors answer false
     * here.
     */
    public boolean isSelfOrFirstAuditor(FansGroup group) {
        if (isSelfOwner(group)) return true;
        if (group.auditors == null || group.auditors.length() == 0) {
            return false;
        }
        try {  // 只检查第一个审核员
            if (group.auditors.getJSONObject(0).getInt("uid") == AppSettings.getUid()) {
                return true;
            }
        } catch (JSONException ignored) {  }
        return false;


    }

    /**
     * isJoined overrides the joined flag for every group. Duplicate ids keep the first occurrence,
     * so ids [a, b, a] give [a, b]. A null array gives an empty list. A JSONException stops the
     * loop and returns what was parsed so far, and the duplicate check scans the whole list for
     * each element.
     */
    private static ArrayList<FansGroup> parseGroupList(JSONArray jsonList, boolean isJoined) {
        ArrayList<FansGroup> groups = new ArrayList<>();
        if (jsonList == null) {
            return groups;
        }
        try {
            for (int i = 0; i < jsonList.length(); ++i) {
                JSONObject data = (JSONObject) jsonList.get(i);
                FansGroup group = parseGroup(data);
                group.verified = isJoined;

                // 跳过重复的圈子
                boolean isNew = true;
                for (FansGroup item : groups) {
                    if (item.groupId.equals(group.groupId)) {
                        isNew = false;
                    }
                }
                if (isNew) {
                    groups.add(group);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return groups;
    }

    /**
     * Unlike parseGroupList, duplicates are kept, the joined flag comes from the data, and only
     * the failing element is skipped on a JSONException.
     */
    public static ArrayList<FansGroup> parseGroupArray(JSONArray array) {
        if(array == null || array.length() == 0) {
            return new ArrayList<>();
        }
        ArrayList<FansGroup> groups = new ArrayList<>();
        for(int i = 0; i < array.length(); ++i) {
            try {
                FansGroup group = parseGroup(array.getJSONObject(i));
                if(group == null) {
                    continue;
                }
                groups.add(group);
            } catch (JSONException ignored) {
            }
        }
        return groups;
    }

    /**
     * Parses a group from its JSON data
     * @param data
     * @return
     */
    public static FansGroup parseGroup(JSONObject data) {
        FansGroup group = new FansGroup();
        return fillGroupInfo(data, group);
    }

    /**
     * Fills the group passed in, so callers can refresh an existing object in place. Plain fields
     * are overwritten, and an existing page object is reused when relation_status is present.
     * Missing keys read as "", 0 or false through the opt getters.
     */
    public static FansGroup fillGroupInfo(JSONObject data, FansGroup group) {
        String avatar = data.optString("avatar");
        String background = data.optString("background");
        String categoryBackground = data.optString("category_background");
        long createTime = data.optLong("created_at");
        String desc = data.optString("desc");
        String groupId = data.optString("group");
        String membersVisibility = data.optString("members_visibility");
        String joinedVisibility = data.optString("joined_visibility");
        data.optJSONArray("members");
        // String.replace removes every occurrence of the app name plus "_", not only a prefix.
        // With app_name "Talk", "Talk_Music" becomes "Music".
        String name = data.optString("name").replace(WaApplication.appContext.getString(R.string.app_name) + "_", "");
        int size = data.optInt("size");
        int total = data.optInt("total");
        int count = data.optInt("count");
        int subscribe = data.optInt("subscribe");
        boolean hadJoined = data.optBoolean("joined");
        int unreadCount = data.optInt("unread_count", 0);
        int examineCount = data.optInt("remain_auditor_count");
        int pendingCount = data.optInt("room_expert_count");

        // A missing or null host, or one that is not an object, ends as an empty JSONObject with
        // index 0. hostJson and hostUser are therefore never null after this method.
        JSONObject host = new JSONObject();
        int index = 0;
        if (!data.isNull("host")) {
            host = data.optJSONObject("host");
        }
        if (host != null) {
            index = host.optInt("uid");
        } else {
            host = new JSONObject();
        }
        JSONObject user = null;
        if (!data.isNull("holder")) {
            user = data.optJSONObject("holder");
        }

        // When "location" is present but not an object, optJSONObject returns null and location is
        // stored as null.
        JSONObject location = new JSONObject();
        if (!data.isNull("location")) {
            location = data.optJSONObject("location");
        }

        // "audited" becomes selected and a non-zero topped_at becomes hidden.
        boolean selected = data.optBoolean("audited");
        boolean hidden = data.optInt("topped_at") != 0;
        JSONArray items = data.optJSONArray("topics");

        group.groupId = groupId;
        group.name = name;
        group.description = desc;
        group.createTime = createTime;
        group.avatar = avatar;
        group.background = background;
        group.icon = categoryBackground;
        group.membersVisibility = membersVisibility;
        group.joinedVisibility = joinedVisibility;
        // Several fields take keys of other names: index is the host uid, level comes from
        // subscribe, status from unread_count, sortOrder from remain_auditor_count, pendingCount
        // from room_expert_count, members from examiners, tags from active_members and rank from
        // signin_count.
        group.index = index;
        group.size = size;
        group.total = total;
        group.count = count;
        group.items = items;
        group.pendingCount = pendingCount;
        group.hostUser = new WaUserInfoModel(host);
        group.location = location;
        group.visibleState = data.optString("visibility");
        if (!data.isNull("founder")) {
            try {
                group.userInfo = new WaUserInfoModel(data.getJSONObject("founder"));
            } catch (JSONException e) {
            }
        }
        if (user != null) {
            group.owner = new WaUserInfoModel(user);
        }
        group.tags = data.optJSONArray("active_members");
        group.verified = hadJoined;
        group.level = subscribe;
        group.status = unreadCount;
        group.title = data.optString("topic");
        group.auditors = data.optJSONArray("auditors");
        group.members = data.optJSONArray("examiners");
        group.images = data.optJSONArray("overviews");
        group.hostJson = host;
        group.sortOrder = examineCount;
        group.selected = selected;
        group.hidden = !(hidden == false);

        // A WaTalkModel mirroring id, host uid as text, name, avatar, joined flag, description and
        // creation time, always with type 5.
        WaTalkModel talkModel = new WaTalkModel();
        talkModel.mRoomId = groupId;
        talkModel.mHost = "" + index;
        talkModel.mName = name;
        talkModel.mAvatar = avatar;
        talkModel.mJoined = hadJoined;
        talkModel.mDesc = desc;
        talkModel.mCreateTime = createTime;
        talkModel.mType = 5;
        group.talk = talkModel;

        // "style" is itself a JSON string, the shape updateStyle sends. A missing or bad value
        // throws inside the try, and the theme colours are left as they were.
        String styleStr = data.optString("style");
        try {
            JSONObject style = new JSONObject(styleStr);
            int bg = style.optInt("bg");
            int highlight = style.optInt("highlight");
            group.themeModel.setBgColor(bg);
            group.themeModel.setHighlightColor(highlight);
        } catch (Exception e) {
        }

        // 父子圈子关系
        JSONObject relationStatus = data.optJSONObject("relation_status");

        // parents fill pendingGroups and children fill groups, each parsed recursively.
        // children_total goes to totalCount, parents_total to offset and can_contribute_parent to
        // hasMore. A list is replaced only when its array is non-empty, so a reused page keeps old
        // lists when the new arrays are empty.
        if(relationStatus != null){
            FansGroup.GroupPage page = group.page == null ? new FansGroup.GroupPage() : group.page;

            JSONArray parents = relationStatus.optJSONArray("parents");
            if(parents != null && parents.length() > 0){
                page.pendingGroups = new ArrayList<>();
                for(int i = 0; i < parents.length();++i){
                    page.pendingGroups.add(parseGroup(parents.optJSONObject(i)));
                }
            }
            JSONArray childrens = relationStatus.optJSONArray("children");
            if(childrens != null && childrens.length() > 0){
                page.groups = new ArrayList<>();
                for (int i = 0; i < childrens.length(); i++) {
                    JSONObject json = childrens.optJSONObject(i);
                    page.groups.add(parseGroup(json));
                }
            }

            page.totalCount = relationStatus.optInt("children_total");
            page.offset = relationStatus.optInt("parents_total");
            page.hasMore = relationStatus.optBoolean("can_contribute_parent");
            group.page = page;
        }

        // observe_status is kept as the raw object; null when absent.
        group.observeSettings = data.optJSONObject("observe_status");
        group.rank = data.optInt("signin_count");

        return group;
    }

    /**
     * Toggles the tag: an already present tag is removed, a missing one is added when subscribed is set.
     */
    public void setTagSubscribed(String tag, boolean subscribed) {
        if (StringUtils.isEmpty(tag)) {
            return;
        }
        // A present tag is removed whatever subscribed says, so setTagSubscribed(t, true) on an
        // existing t removes it. A missing tag is added only when subscribed is true. Observers
        // are notified in every case except an empty tag.
        boolean hadTag = subscribedTags.contains(tag);
        if(subscribed && !hadTag) {
            subscribedTags.add(tag);
        }
        if(hadTag){
            subscribedTags.remove(tag);
        }
        notifyObservers(tag);
    }

    /**
     * An empty or null tag always answers false.
     */
    public boolean isTagSubscribed(String tag) {
        if (StringUtils.isEmpty(tag)) {
            return false;

        }
        return subscribedTags.contains(tag);
    }

    /**
     * The contains check runs on a copy, and the same callback is never added twice.
     */
    public void addObserver(ResultCallback<String> callback) {
        ArrayList<ResultCallback<String>> full = new ArrayList<>(observers);
        if(full.contains(callback)) {
            return;
        }
        observers.add(callback);
    }

    /**
     * Unknown callbacks are ignored.
     */
    public void removeObserver(ResultCallback<String> callback) {
        ArrayList<ResultCallback<String>> full = new ArrayList<>(observers);
        if(!full.contains(callback)) {
            return;
        }
        observers.remove(callback);
    }

    /**
     * Iterates over a copy, so an observer may add or remove itself during notification without a
     * ConcurrentModificationException.
     */
    private void notifyObservers(String data) {
        ArrayList<ResultCallback<String>> full = new ArrayList<>(observers);
        for(ResultCallback<String> callback : full) {
            callback.onResult(data);
        }
    }

    /**
     * Opens the current user's own group
     * @param context
     * @param isCreate
     */
    public void enterOwnGroup(Context context, boolean isCreate) {
        // isCreate opens the page at index 2. A cached own group opens directly; otherwise it is
        // fetched by the current uid as host.
        PagingState state = new PagingState();
        if(isCreate) {
            state.pageIndex = 2;
        }
        if (currentGroup != null) {
            enterGroupPage(context, currentGroup, state);
            return;
        }
        enterGroupWithOptions(context, AppSettings.getUid(), state);
    }

    /**
     * Called with null by fireCompleteCallback after joinGroup's newcomer task is posted; set
     * through setCompleteCallback and cleared by reset.
     */
    private ResultCallback completeCallback;
    /**
     * Set by callers so notifyGroupChanged waits until the group page is removed; enterGroupPage
     * clears it there.
     */
    private boolean refreshPending;

    /**
     * Does nothing when no group listener is set.
     */
    public void notifyGroupChanged() {
        if(groupListener != null) {
            groupListener.onResult(null);
        }
    }

    /**
     * The group comes from the first source that has one: fansGroup, then card.owner, then
     * item.fansGroup, then card.detail.fansGroup. Any exception, including finding no group at
     * all, reads as not public.
     */
    public static boolean isPublicGroup(FansGroup fansGroup, RecommendCard card, ChatItemModel2 item) {
        try{
            FansGroup group = fansGroup;
            if (group == null) {
                if (card != null && card.owner != null) {
                    group = card.owner;
                } else if (item != null && item.fansGroup != null){
                    group = item.fansGroup;
                }else if( card != null && card.detail != null ){
                    group = card.detail.fansGroup;
                }
            }
            if ("PUBLIC".equals(group.visibleState)) {
                return true;
            }
            return false;
        }catch (Exception e){
            return false;
        }
    }

    public static void openGroupFromId(final Context context, String groupId, final ErrorCallback callback, final String extras) {
        // A null group returns without calling the callback. After the join flow, null counts as
        // success (onError(null)); any other value becomes an Exception with its text. flag false
        // means the join dialog is shown even for public groups.
        FansGroupManager.getInstance().fetchGroupInfo(groupId, new ArgErrorCallback<FansGroup>() {
            @Override
            public void onError(Exception e, FansGroup result) {
                if (result == null) {
                    return;
                }
                FansGroupManager.getInstance().openGroupWithCallbackAndFlag(context, result, new ResultCallback() {
                    @Override
                    public void onResult(Object data) {
                        callback.onError(data == null ? null : new Exception(data.toString()));
                    }
                }, extras, false);
            }
        });
    }

    /**
     * Joins and opens a group
     * @param context
     * @param group
     * @param callback
     */
    public void openGroupWithCallback(Context context, FansGroup group, String extra, ResultCallback callback) {
        // flag true lets a public group be joined directly without the dialog.
        openGroupWithCallbackAndFlag(context, group, callback, extra, true);
    }

    public void openGroupWithCallbackAndFlag(final Context context, final FansGroup group, final ResultCallback callback, final String extra, final boolean flag) {
        // Without a visibility state, the group info is fetched first, copied onto the same group
        // object and the method runs again. A failed fetch ends the flow with no callback.
        if (StringUtils.isEmpty(group.visibleState)) {
            fetchGroupInfo(group.groupId, new ArgErrorCallback<FansGroup>() {
               @Override
               public void onError(Exception e, FansGroup result) {
                   if (result == null) {
                       return;
                   }
                   group.visibleState = result.visibleState;
                   openGroupWithCallbackAndFlag(context, group, callback, extra, flag);
               }
            });
            return;
        }

        // The caller's callback gets joinGroup's answer directly: null on success, a message
        // otherwise.
        if (flag && group.isPublic()) {
            joinGroup(callback, group.groupId, "");
        } else {
            JoinFansGroupDialog dialog = new JoinFansGroupDialog(context, group, extra, new ResultCallback<String>() {
                @Override
                public void onResult(String code) {
                    // Invisible and private groups need a non-empty code. On success the group is
                    // marked verified and notifies its observers before the caller hears null. On
                    // failure only a toast is shown and the caller's callback is not answered.
                    if (group.isInvisible() || group.isPrivate()) {
                        if (StringUtils.isEmpty(code)) {
                            TalkUiManager.getInstance().showResultToast("暗号不能为空");
                            return;
                        }
                        joinGroup(new ResultCallback(){
                            @Override
                            public void onResult(Object result) {
                                if (result == null) {
                                    group.verified = true;
                                    group.notifyChanged();
                                    callback.onResult(result);
                                } else {
                                    TalkUiManager.getInstance().showResultToast((String) result);
                                }
                            }
                        }, group.groupId, code);

                    } else {
                        // Other visibilities join with an empty code and pass the caller's
                        // callback straight through.
                        String groupId = group.groupId;
                        joinGroup(callback, groupId, "");
                    }

                }
            });
            TalkUiManager.getInstance().showPopup(dialog, null);
        }
    }

    public void joinGroupDefault(String groupId, final ResultCallback<String> callback) {
        // Joins with no visibility code.
        joinGroup(callback, groupId, "");
    }
    /**
     * Joins a group, with a pass code when one is given.
     * The callback receives null on success, otherwise an error message.
     */
    public void joinGroup(final ResultCallback<String> callback, final String gid, String visibilityCode){
        String url = "https://backend.groups.example/group/join?group=" + gid + "&uid=" + AppSettings.getUid();

        // The code is encoded, so "a b" is sent as "a%20b". An empty code adds no parameter.
        if (!StringUtils.isEmpty(visibilityCode)) {
            url += "&visibility_code=" + Uri.encode(visibilityCode);
        }

        ApiClient.get(url, new ApiClient.ResultCallback(){
            @Override
            public void onResult(Exception e, String result) {
                // Parsed before the exception check, so a failed request lands in the same
                // network-error answer as an unparsable body.
                JSONObject data = ClickGuard.parseObject(result);
                if(e != null || data == null) {
                    callback.onResult("网络错误，请稍后重试");
                    return;
                }
                try {
                    // err_code is required. A body without it throws, and the callback then gets
                    // the network-error text.
                    int errCode = data.getInt("err_code");
                    if (errCode != 0) {
                        callback.onResult(data.getString("err_msg"));
                        return;
                    }

                    // A newcomer group is removed from the list, so its task post happens at most
                    // once per add. The post runs in parallel and fires the complete callback
                    // whatever its reply; the join callback does not wait for it.
                    boolean newcomer = FansGroupManager.getInstance().removeNewcomerGroup(gid);
                    if (newcomer) {
                        JSONObject params = new JSONObject();
                        params.put("uid", AppSettings.getUid());
                        params.put("group", gid);
                        ApiClient.postNoRetry("https://backend.groups.example/group/task/newcommer/taste/group/task/post", params.toString(), new ApiClient.ResultCallback() {
                            @Override
                            public void onResult(Exception e, String result) {
                                fireCompleteCallback();
                            }
                        });
                    }

                    JSONObject beans = data.optJSONObject("beans");
                    if (beans != null) {
                        int delta = beans.optInt("total_bean_delta");
                        int has = beans.optInt("total_bean");
                        TalkUiManager.getInstance().notifySizeChanged(delta, has);
                    }
                    // null is the success signal for this callback, so callers must not read a
                    // null answer as a failure.
                    callback.onResult(null);
                } catch(JSONException ignored) {
                    callback.onResult("网络错误，请稍后重试");
                }
            }
        });
    }

    /**
     * Group ids with no duplicates; removeQuickJoin reports whether the id was present.
     */
    private ArrayList<String> quickJoinGroups = new ArrayList<>();
    /**
     * Ids for which joinGroup reports the newcomer task after a successful join. Neither this list
     * nor the other two maps and lists are cleared by reset.
     */
    private ArrayList<String> newcomerGroups = new ArrayList<>();
    /**
     * A plain key/value store; putExtra overwrites, and getExtra answers null for a missing key.
     */
    private HashMap<String, String> extraData = new HashMap<>();

    public boolean removeQuickJoin(String gid) {
        return quickJoinGroups.remove(gid);
    }

    public void addQuickJoin(String gid) {
        if (quickJoinGroups.contains(gid)) {
            return;
        }
        quickJoinGroups.add(gid);
    }

    public void addNewcomerGroup(String gid) {
        if (newcomerGroups.contains(gid)) {
            return;
        }
        newcomerGroups.add(gid);
    }

    public boolean removeNewcomerGroup(String gid) {
        return newcomerGroups.remove(gid);
    }

    /**
     * Only one callback is kept; a new one replaces the old.
     */
    public void setCompleteCallback(ResultCallback callback) {
        completeCallback = callback;
    }

    public void fireCompleteCallback() {
        // Does nothing when no callback is set, and does not clear the callback after firing.
        if (completeCallback != null) {
            completeCallback.onResult(null);
        }
    }

    public void putExtra(String key, String value) {
        extraData.put(key, value);
    }

    public String getExtra(String key) {
        return extraData.get(key);
    }

    public void removeExtra(String key) {
        extraData.remove(key);
    }

    /**
     * The most recently added group view receives the updates.
     */
    private FansGroupView3 currentSession;
    /**
     * Ordered oldest to newest, and the last element is always the current session. Adding A, then
     * B, then A again gives [B, A] with A current; removing A then makes B current.
     */
    private ArrayList<FansGroupView3> sessionStack = new ArrayList<>();
    public void addSession(FansGroupView3 view) {
        if (view == null) {
            return;
        }
        if (sessionStack.contains(view)) {
            sessionStack.remove(view);
        }
        sessionStack.add(view);
        currentSession = view;
    }

    public void removeSession(FansGroupView3 view) {
        if (view == null) {
            return;
        }
        if (!sessionStack.contains(view)) {
            return;
        }
        sessionStack.remove(view);
        if (sessionStack.isEmpty()) {
            currentSession = null;
        } else {
            currentSession = sessionStack.get(sessionStack.size() - 1);
        }
    }

    /**
     * Does nothing when no group view is registered.
     */
    public void sendToSession(String gid) {
        if (currentSession == null) {
            return;
        }
        currentSession.onGroupUpdated(gid);
    }

    /**
     * Asks only the topmost view to refresh its header.
     */
    public void refreshSession() {
        if (currentSession == null) {
            return;
        }
        currentSession.refreshGroupHeader();
    }

    /**
     * Deletes a post; the callback is answered with true after 500ms if the server has not replied yet.
     */
    public void deleteLego(final Long legoId, ResultCallback callback) {
        // The one-element array lets the reply and the timer share one slot; whichever answers
        // first sets it to null, so the callback runs exactly once. A reply with err_no 5 at 300
        // ms answers false; a reply at 800 ms is ignored because the timer answered true at 500
        // ms.
        final ResultCallback[] cb = new ResultCallback[]{callback};
        // Uses UserManager's user id, not AppSettings.getUid. A transport failure gives no answer
        // from here, but the timer still answers true.
        ApiClient.get("https://backend.groups.example/group/lego/del?uid=" + UserManager.getInstance().getUserId() + "&lego_id=" + legoId, new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String response) {
                if(e != null || response == null) {
                    return;
                }
                try {
                    final JSONObject data = new JSONObject(response);
                    final int errNo = data.optInt("err_no");

                    if(errNo == 0) {
                        if(cb[0] != null) {
                            cb[0].onResult(true);
                            cb[0] = null;
                        }
                    } else {
                        if(cb[0] != null) {
                            cb[0].onResult(false);
                            cb[0] = null;
                        }
                    }
                } catch(JSONException e1) {
                    e1.printStackTrace();
                    if(cb[0] != null) {
                        cb[0].onResult(false);
                        cb[0] = null;
                    }
                }
            }
        });
        TalkUiManager.getInstance().postDelayed(new BaseTask() {
            @Override
            public void execute() {
                if(cb[0] != null) {
                    cb[0].onResult(true);
                    cb[0] = null;
                }
            }
        }, 500L);
    }

    //删除活动中的帖子
    public void deleteActivityLego(int activityId, long legoId, final ResultCallback<String> callback) {
        // The request is sent only when all three puts succeed. The callback gets the
        // network-error text for an unparsable reply, otherwise whatever getErrorMessage returns.
        JSONObject data = new JSONObject();
        try {
            data.put("activity_id", activityId);
            data.put("uid", AppSettings.getUid());
            data.put("lego_id", legoId);
            ApiClient.postNoRetry("https://backend.groups.example/group/activity/lego/del", data.toString(), new ApiClient.ResultCallback() {
                @Override
                public void onResult(Exception e, String result) {
                    JSONObject data = ClickGuard.parseObject(result);
                    if(data == null){
                        callback.onResult("网络错误，请稍后重试");
                        return;
                    }
                    String error = ClickGuard.getErrorMessage(data);
                    callback.onResult(error);
                }
            });
        } catch(JSONException e) {
        }
    }

    /**
     * Extracts the shared content of a third-party url found in the text.
     */
    public void shareThirdParty(String text, final ArgErrorCallback<JSONObject> callback) {
        String url = text;
        if (text.indexOf("http") < 0) {
            url = "http://" + text;
        } else {
            url = text.substring(text.indexOf("http"));
        }

        Logger2.log("dev: third part url:" + url);
        JSONObject request = new JSONObject();
        try {
            request.put("text", url);
            request.put("uid", AppSettings.getUid());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.postUncached("https://links.groups.example/third/share", request.toString(), new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String response) {
                // The exception argument is always null; a null result means the extraction failed
                // or the reply held no "result" object.
                try {
                    JSONObject object = new JSONObject(response);
                    JSONObject result = object.optJSONObject("result");
                    callback.onError(null, result);
                } catch (Exception e1) {
                    Logger2.log("dev: extract fail:" + e1.getLocalizedMessage());
                    callback.onError(null, null);
                }
            }
        });
    }

    /**
     * Fetches the title of a link
     */
    public void fetchLinkTitle(String text, final ArgErrorCallback<JSONObject> callback) {
        // Same url extraction as shareThirdParty, but the body carries only the url and no uid.
        String url = text;
        if (text.indexOf("http") < 0) {
            url = "http://" + text;
        } else {
            url = text.substring(text.indexOf("http"));
        }

        Logger2.log("dev: third part url:" + url);
        JSONObject request = new JSONObject();
        try {
            request.put("url", url);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.postUncached("https://backend.groups.example/third/share/link/title/fetch", request.toString(), new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    JSONObject result = object.optJSONObject("result");
                    callback.onError(null, result);
                } catch (Exception e1) {
                    Logger2.log("dev: extract fail:" + e1.getLocalizedMessage());
                    callback.onError(null, null);
                }
            }
        });
    }

    /**
     * 长文章分享
     * text: The full text of the post
     */
    public void shareText(String text, final ArgErrorCallback<JSONObject> callback) {
        // Sends the whole text flagged as an article. The reply handling matches fetchLinkTitle,
        // answering null on any failure.
        JSONObject request = new JSONObject();
        try {
            request.put("text", text);
            request.put("uid", AppSettings.getUid());
            request.put("article", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.postUncached("https://backend.groups.example/share/from/third/party/by/text", request.toString(), new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    JSONObject result = object.optJSONObject("result");
                    callback.onError(null, result);
                } catch (Exception e1 ) {
                    callback.onError(null, null);
                }
            }
        });
    }

    /**
     * Posts a moment
     */
    public void postMoment(String content, final ArgErrorCallback<JSONObject> callback) {
        JSONObject data = new JSONObject();
        try {
            data.put("uid", AppSettings.getUid());
            // The content goes under the key "R" and a JSON string {"trust":1} under "T".
            data.put("R", content);

            JSONObject flag = new JSONObject();
            flag.put("trust", 1);
            data.put("T", flag.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.postNoRetry("https://backend.groups.example/group/lego/moment/post", data.toString(), new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String result) {
                if(e != null || result == null) {
                    callback.onError(null, null);
                    return;
                }
                // Failures answer (null, null) after a toast, in this order: a body
                // ClickGuard.isSuccess rejects, then a non-empty result.error.err_msg, then a
                // non-zero result.err_code. The inner try ignores a missing result or error
                // object, so it only stops on a real message.
                if(!ClickGuard.isSuccess(result)){
                    TalkUiManager.getInstance().showRedToast("发布动态遇到一些问题");
                    callback.onError(null, null);
                    return;
                }
                try {
                    JSONObject json = new JSONObject(result);
                    // result.error.err_msg
                    try {
                        JSONObject result2 = json.optJSONObject("result");
                        JSONObject error = result2.optJSONObject("error");
                        String errorMsg = error.optString("err_msg");
                        if (!StringUtils.isEmpty(errorMsg)){
                            TalkUiManager.getInstance().showRedToast(errorMsg);
                            callback.onError(null, null);
                            return;
                        }
                    }catch (Exception ignored){

                    }
                    JSONObject result1 = json.optJSONObject("result");
                    JSONObject lego = result1.optJSONObject("lego");
                    int code = result1.optInt("err_code");
                    if (code == 0){
                        // Success answers result.lego, which is null when the reply has no lego
                        // object.
                        callback.onError(null, lego);
                    } else {
                        String message = result1.optString("err_msg");
                        TalkUiManager.getInstance().showRedToast(message);
                        callback.onError(null, null);
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    callback.onError(null, null);
                }
            }
        });
    }

    //参与活动
    public void attendActivity(String gId,int activityId, String content, final ArgErrorCallback<Boolean> callback) {
        JSONObject data = new JSONObject();
        try {
            data.put("activity_id", activityId);
            data.put("uid", AppSettings.getUid());
            data.put("R", content);

            JSONObject flag = new JSONObject();
            // "T" carries parent_lego -1 and trust 1 as a JSON string; "groups" is sent empty
            // while the target goes in "group".
            flag.put("parent_lego",-1);
            flag.put("trust", 1);
            data.put("T", flag.toString());

            JSONArray arr = new JSONArray();
            data.put("groups", arr);
            data.put("group", gId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.postNoRetry("https://backend.groups.example/group/activity/attend", data.toString(), new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String result) {
                if(e != null || result == null) {
                    callback.onError(null, false);
                    return;
                }
                if(!ClickGuard.isSuccess(result)){
                    TalkUiManager.getInstance().showRedToast("参与活动遇到一些问题");
                    callback.onError(null, false);
                    return;
                }
                JSONObject items = ClickGuard.parseObject(result);
                if (items == null) {
                    TalkUiManager.getInstance().showRedToast("参与活动遇到一些问题");
                    callback.onError(null, false);
                    return;
                }
                String error = ClickGuard.getErrorMessage(items);
                // Any non-null error message counts as failure, so an empty message also fails.
                // Success shows a toast and answers true.
                if (error != null) {
                    TalkUiManager.getInstance().showRedToast(error);
                    callback.onError(null, false);
                    return;
                }

                TalkUiManager.getInstance().showDarkToast("参与成功");
                callback.onError(null, true);


            }
        });
    }
    //投稿到多个圈子
    public void postMultiLego(String content, List<String> groupIds, int location_deliver, long lego, int toSquare,LocationModel location, boolean isLocationChecked, final ArgErrorCallback<JSONObject> callback) {
        JSONObject data = new JSONObject();
        try {
            data.put("uid", AppSettings.getUid());
            data.put("R", content);

            JSONObject flag = new JSONObject();
            flag.put("parent_lego", lego);
            // The location_deliver parameter goes into "trust", while the "location_deliver" key
            // takes isLocationChecked. The location code is sent as text.
            flag.put("trust", location_deliver);
            flag.put("square_visible", toSquare);
            if (location != null) {
                flag.put("location_code", String.valueOf(location.getId()));
                flag.put("location_name", location.getName());
            } else {
                // Without a location the location flag is forced to false, whatever the caller
                // passed.
                isLocationChecked = false;
            }
            flag.put("location_deliver", isLocationChecked);
            data.put("T", flag.toString());

            JSONArray arr = new JSONArray();
            // Group ids are copied in order into "groups".
            for (String s : groupIds){
                arr.put(s);
            }
            data.put("groups", arr);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.postNoRetry("https://backend.groups.example/group/lego/multi/post", data.toString(), new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String response) {
                if (e != null || response == null) {
                    callback.onError(null, null);
                    return;
                }
                if (!ClickGuard.isSuccess(response)) {
                    TalkUiManager.getInstance().showRedToast("投稿遇到一些问题");
                    callback.onError(null, null);
                    return;
                }
                try {
                    JSONObject resultJSon = new JSONObject(response);
                    // result.error.err_msg
                    try {
                        JSONObject result = resultJSon.optJSONObject("result");
                        JSONObject error = result.optJSONObject("error");
                        String errorMsg = error.optString("err_msg");
                        if (!StringUtils.isEmpty(errorMsg)){
                            TalkUiManager.getInstance().showRedToast(errorMsg);
                            callback.onError(null, null);
                            return;
                        }
                    }catch (Exception ignored){

                    }
                    JSONObject result = resultJSon.optJSONObject("result");
                    int code = result.optInt("err_code");
                    if (code == 0){
                        // Success answers the first element of result.list as the new post.
                        JSONArray legoList = result.optJSONArray("list");
                        JSONObject lego =  legoList.getJSONObject(0);
                        callback.onError(null, lego);
                    } else {
                        String message = result.optString("err_msg");
                        TalkUiManager.getInstance().showRedToast(message);
                        callback.onError(null, null);
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    callback.onError(null, null);
                }
            }
        });
    }

    public void updateMoment(String content, long lego, final ArgErrorCallback<Boolean> callback) {
        JSONObject data = new JSONObject();
        try {
            data.put("uid", AppSettings.getUid());
            data.put("lego_id", lego);
            data.put("R", content);
            // "T" is sent as an empty string.
            data.put("T", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.postNoRetry("https://backend.groups.example/group/lego/moment/put", data.toString(), new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String response) {
                if(e != null || response == null) {
                    callback.onError(null, false);
                    return;
                }
                if(!ClickGuard.isSuccess(response)){
                    TalkUiManager.getInstance().showRedToast("修改帖子遇到一些问题");
                    callback.onError(null, false);
                    return;
                }
                try {
                    JSONObject resultJSon = new JSONObject(response);
                    // result.error.err_msg
                    try {
                        JSONObject result = resultJSon.optJSONObject("result");
                        JSONObject error = result.optJSONObject("error");
                        String errorMsg = error.optString("err_msg");
                        if (!StringUtils.isEmpty(errorMsg)){
                            TalkUiManager.getInstance().showRedToast(errorMsg);
                            callback.onError(null, false);
                            return;
                        }
                    }catch (Exception ignored){

                    }
                    // An array "result" counts as success at once, without refreshSession. An
                    // object "result" needs err_code 0 and also refreshes the current group view.
                    // Both success paths show a toast and dismiss the current view before
                    // answering true.
                    JSONArray resultArray = resultJSon.optJSONArray("result");
                    if (resultArray != null){
                        TalkUiManager.getInstance().showDarkToast("修改成功");
                        TalkUiManager.getInstance().dismissCurrent();
                        callback.onError(null, true);
                        return;
                    }
                    JSONObject result = resultJSon.optJSONObject("result");
                    int code = result.optInt("err_code");
                    if (code == 0){
                        TalkUiManager.getInstance().showDarkToast("修改成功");
                        TalkUiManager.getInstance().dismissCurrent();
                        FansGroupManager.getInstance().refreshSession();
                        callback.onError(null, true);
                    } else {
                        String message = result.optString("err_msg");
                        TalkUiManager.getInstance().showRedToast(message);
                        callback.onError(null, false);
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    callback.onError(null, false);
                }
            }
        });
    }

    /**
     * Same flow as updateMoment, with the group id added to the body and the group lego endpoint
     * used.
     */
    public void updateLego(String content,String gid,long lego, final ArgErrorCallback<Boolean> callback) {
        JSONObject data = new JSONObject();
        try {
            data.put("group", gid);
            data.put("uid", AppSettings.getUid());
            data.put("lego_id", lego);
            data.put("R", content);
            data.put("T", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.postNoRetry("https://backend.groups.example/group/lego/put", data.toString(), new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String response) {
                if(e != null || response == null) {
                    callback.onError(null, false);
                    return;
                }
                if(!ClickGuard.isSuccess(response)){
                    TalkUiManager.getInstance().showRedToast("修改帖子遇到一些问题");
                    callback.onError(null, false);
                    return;
                }
                try {
                    JSONObject resultJSon = new JSONObject(response);
                    // result.error.err_msg
                    try {
                        JSONObject result1 = resultJSon.optJSONObject("result");
                        JSONObject error = result1.optJSONObject("error");
                        String errorMsg = error.optString("err_msg");
                        if (!StringUtils.isEmpty(errorMsg)){
                            TalkUiManager.getInstance().showRedToast(errorMsg);
                            callback.onError(null, false);
                            return;
                        }
                    }catch (Exception ignored){
                    }
                    JSONArray resultArray = resultJSon.optJSONArray("result");
                    if (resultArray != null){
                        TalkUiManager.getInstance().showDarkToast("修改成功");
                        TalkUiManager.getInstance().dismissCurrent();
                        callback.onError(null, true);
                        return;
                    }
                    JSONObject result = resultJSon.optJSONObject("result");
                    int code = result.optInt("err_code");
                    if (code == 0){
                        TalkUiManager.getInstance().showDarkToast("修改成功");
                        TalkUiManager.getInstance().dismissCurrent();
                        FansGroupManager.getInstance().refreshSession();
                        callback.onError(null, true);
                    } else {
                        String message = result.optString("err_msg");
                        TalkUiManager.getInstance().showRedToast(message);
                        callback.onError(null, false);
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    callback.onError(null, false);
                }
            }
        });

    }

    /**
     * Fetches the top posts of a group
     * @param gid
     * @param callback
     */
    public void fetchTopPosts(String gid, final ArgErrorCallback<JSONArray> callback) {
        // Answers result.top_posts, null when that key is absent. Any failure, including a missing
        // result, is swallowed and the callback is never answered.
        ApiClient.get("https://backend.groups.example/group/top_post/get?group=" + gid, new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String response) {
                try {
                    JSONObject data = new JSONObject(response);
                    JSONObject result = data.optJSONObject("result");
                    JSONArray array = result.optJSONArray("top_posts");
                    callback.onError(null, array);
                } catch (Exception e1) {
                }
            }
        });
    }

    /**
     * Read and cleared in enterGroupPage when a group page is removed.
     */
    public boolean isRefreshPending() {
        return refreshPending;
    }

    public void setRefreshPending(boolean refreshPending) {
        this.refreshPending = refreshPending;
    }

    /**
     * Deletes a comment
     * @param comment
     */
    public static void deleteCommentFromMsg(ReplyComment comment) {
        // The comment's creation time is sent as the message id.
        deleteArenaComment(comment.createdTime);
    }

    /**
     * Deletes a comment by its message id
     * @param createTime
     */
    public static void deleteArenaComment(long createTime) {
        // A zero time sends nothing. Otherwise the request is sent with a null callback, so its
        // outcome is never seen.
        if (createTime == 0) {
            return;
        }
        ApiClient.get("https://backend.groups.example/arena/room/lego/comment/del?uid=" + AppSettings.getUid() + "&msg_id=" + createTime, null);
    }

    /**
     * Sends a child relation application
     * @param childGroupId
     * @param parentGroupId
     * @param callback
     */
    public static void sendChildRelation(String childGroupId, String parentGroupId,
               final ErrorCallback callback){
        // The callback gets null on success, the transport exception on failure, and a new
        // Exception with a fixed message when ClickGuard.isSuccess rejects the body.
        JSONObject request = new JSONObject();
        try {
            request.put("uid", AppSettings.getUid());
            request.put("child_group", childGroupId);
            request.put("parent_group", parentGroupId);
        } catch(JSONException e) { e.printStackTrace(); }
        ApiClient.postUncached("https://backend.groups.example/group/child/relation/application/send",
                request.toString(), new ApiClient.ResultCallback() {
                    @Override
                    public void onResult(Exception e, String response) {
                        if( e != null || response == null){
                            callback.onError(e);
                            return;
                        }
                        if(!ClickGuard.isSuccess(response)){
                            callback.onError(new Exception("error code is not zero"));
                            return;
                        }

                        callback.onError(null);
                    }
                });
    }

    /**
     * Sends a parent relation application
     * @param childGroupId
     * @param parentGroupId
     * @param callback Returns error
     */
    public static void sendParentRelation(String childGroupId, String parentGroupId,
                                         final ErrorCallback callback){
        // Same request body and callback values as sendChildRelation, sent to the parent
        // application endpoint.
        JSONObject request = new JSONObject();
        try {
            request.put("uid", AppSettings.getUid());
            request.put("child_group", childGroupId);
            request.put("parent_group", parentGroupId);
        } catch(JSONException e) { e.printStackTrace(); }
        ApiClient.postUncached("https://backend.groups.example/group/parent/relation/application/send",
                request.toString(), new ApiClient.ResultCallback() {
                    @Override
                    public void onResult(Exception e, String response) {
                        if( e != null || response == null){
                            callback.onError(e);
                        }else{
                            if(!ClickGuard.isSuccess(response)){
                                callback.onError(new Exception("error code is not zero"));
                            }else{
                                callback.onError(null);
                            }
                        }
                    }
                });
    }

    /**
     * Accepts a relation application
     * @param childGroupId
     * @param parentGroupId
     * @param sourcetId
     * @param callback
     */
    public static void acceptRelation(String childGroupId,String parentGroupId,
                                      int sourcetId,final ErrorCallback callback){
        // Adds the applicant's uid as source_uid; callback values match sendChildRelation.
        JSONObject request = new JSONObject();
        try {
            request.put("uid", AppSettings.getUid());
            request.put("child_group", childGroupId);
            request.put("parent_group", parentGroupId);
            request.put("source_uid", sourcetId);
        } catch(JSONException e) { e.printStackTrace(); }
        ApiClient.postUncached("https://backend.groups.example/group/relation/application/accept",
                request.toString(), new ApiClient.ResultCallback() {
                    @Override
                    public void onResult(Exception e, String response) {
                        if( e != null || response == null){
                            callback.onError(e);
                        }else{
                            if(!ClickGuard.isSuccess(response)){
                                callback.onError(new Exception("error code is not zero"));
                            }else{
                                callback.onError(null);
                            }
                        }
                    }
                });
    }

    /**
     * Refuses a relation application
     * @param childGroupId
     * @param parentGroupId
     * @param sourcetId
     * @param callback
     */
    public static void refuseRelation(String childGroupId,String parentGroupId,
                                      int sourcetId,final ErrorCallback callback){
        // Same body as acceptRelation, sent to the refuse endpoint.
        JSONObject request = new JSONObject();
        try {
            request.put("uid", AppSettings.getUid());
            request.put("child_group", childGroupId);
            request.put("parent_group", parentGroupId);
            request.put("source_uid", sourcetId);
        } catch(JSONException e) { e.printStackTrace(); }
        ApiClient.postUncached("https://backend.groups.example/group/relation/application/refuse",
                request.toString(), new ApiClient.ResultCallback() {
                    @Override
                    public void onResult(Exception e, String response) {
                        if( e != null || response == null){
                            callback.onError(e);
                        }else{
                            if(!ClickGuard.isSuccess(response)){
                                callback.onError(new Exception("error code is not zero"));
                            }else{
                                callback.onError(null);
                            }
                        }
                    }
                });
    }
    /**
     * Fetches the child and parent groups of a group
     * @param groupId
     * @param callback Returns(children, parents)
     */
    public static void fetchRelatedGroups(String groupId,
            final FlaggedResultCallback<List<FansGroup>,List<FansGroup>> callback) {
        // Everything is passed in the query string with an empty body and a limit of 20. Both
        // lists are marked verified. A failed or rejected request answers (null, null); success
        // answers children first, then parents.
        ApiClient.postUncached("https://backend.groups.example/group/relation/related/group/list?uid="
                + AppSettings.getUid() + "&group=" + groupId + "&limit=20", "", new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String response) {
                if (e != null || response == null) {
                    callback.onResult(null,null);
                    return;
                }

                if(!ClickGuard.isSuccess(response)){
                    callback.onResult(null,null);
                    return;
                }

                JSONObject result = ClickGuard.parseObject(response);
                List<FansGroup> chilrens = new ArrayList<>();
                JSONArray childrenJSon = result.optJSONArray("children");
                for(int i = 0; childrenJSon != null && i < childrenJSon.length();i++){
                    FansGroup fansGroup  = parseGroup(childrenJSon.optJSONObject(i));
                    fansGroup.verified = true;
                    chilrens.add(fansGroup);
                }
                List<FansGroup> parent = new ArrayList<>();
                JSONArray parentJSon = result.optJSONArray("parents");
                for(int i = 0; i < parentJSon.length();i++){
                    FansGroup fansGroup  = parseGroup(parentJSon.optJSONObject(i));
                    fansGroup.verified = true;
                    parent.add(fansGroup);
                }
                callback.onResult(chilrens,parent);

            }
        });
    }
    /**
     * Deletes a parent-child relation
     * @param childId
     * @param parentId
     * @param callback
     */
    public static void deleteRelation(String childId,String parentId,
                                      final ErrorCallback callback){
        // Ids go in the query string with an empty body. Callback values follow the same rule as
        // the other relation calls.
        ApiClient.postUncached("https://backend.groups.example/group/relation/del?uid="
               +AppSettings.getUid()+"&child_group="+childId +
                "&parent_group=" + parentId, "", new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String response) {
                if( e != null || response == null){
                    callback.onError(e);
                }else{
                    if(!ClickGuard.isSuccess(response)){
                        callback.onError(new Exception("error code is not zero"));
                    }else{
                        callback.onError(null);
                    }
                }
            }
        });
    }


    /**
     * Three outcomes: null when the body does not parse, false when created_at is missing or 0,
     * and true for any non-zero created_at.
     */
    public static void checkMemberStatus(String groupId,long uid,final ResultCallback<Boolean> callback){
        ApiClient.get("https://backend.groups.example/group/member/status?group=" +
                groupId +"&uid="+ uid, new ApiClient.ResultCallback() {
            @Override public void onResult(Exception e, String result) {
                JSONObject data = ClickGuard.parseObject(result);
                if(data==null){
                    callback.onResult(null);
                    return;
                }
                try {
                    long time = data.getLong("created_at");
                    callback.onResult(time != 0);
                }catch (JSONException e1){
                    callback.onResult(false);
                }
            }

        });
    }

    /**
     * Sets the subscription of a group
     * @param gid
     * @param isOpen
     * @param callback Returns err_no, -1 on network failure
     */
    public static void setSubscribe(String gid,boolean isOpen,final ResultCallback<Integer> callback){
        // Uses UserManager's user id and sends subscribe as 1 or 0. A network failure answers -1,
        // a missing err_no answers 0, and an unparsable body answers nothing.
        ApiClient.get("https://backend.groups.example/group/subscribe/put?group=" +
            gid +"&uid="+UserManager.getInstance().getUserId()+"&subscribe="+ (isOpen ? 1 : 0), new ApiClient.ResultCallback() {
            @Override public void onResult(Exception e, String result) {
                if (e != null || result == null) {
                    //网络
                    callback.onResult(-1);
                    return;
                }
                try {
                    JSONObject response = new JSONObject(result);
                    int errNo = response.optInt("err_no", 0);
                    callback.onResult(errNo);
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }
        });
    }

    /**
     * Empty in this class, so calls to it, such as the one in fetchUserPoints, have no effect.
     */
    public void handleScore(JSONObject response) {}

    /**
     * Only the handler of the latest post is kept
     */
    private HashMap<Long, ShortVideoCallback> roomHandlers = new HashMap<>();
    /**
     * Clearing before putting keeps at most one handler, for the latest post.
     */
    public void setRoomHandler(long legoId, ShortVideoCallback handler) {
        roomHandlers.clear();
        roomHandlers.put(legoId,handler);
    }

    public void updateRoomHandler(long legoId,String result, String error) {
        // Results for any earlier post find no handler and are dropped. A match is called with
        // true as its third argument.
        ShortVideoCallback handler = roomHandlers.get(legoId);
        if(handler == null) {
            return;
        }
        handler.onResult(result, error, true);
    }

    /**
     * Uploads the current location of the user; without force it needs the coarse location permission.
     */
    public static void requestLocation(Context context, boolean force) {
        // force skips the coarse-location permission check. Without it, a denied permission
        // returns before any listener is added.
        if (!force && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager2.getInstance().addListener(new LocationListener2() {
            @Override public void onLocated(boolean gps, LocationInfo location) {
                // A missing location or a zero uid skips the upload. The body is the location's
                // own JSON, and the reply is ignored.
                int uid = AppSettings.getUid();
                if(location == null || uid == 0) {
                    return;
                }
                String locationData = location.toJson();
                ApiClient.postNoRetry("https://backend.groups.example/profile/user/location/post", locationData, new ApiClient.ResultCallback() {
                    @Override
                    public void onResult(Exception e, String result) {
                    }
                });
            }

            @Override public void onLocateFailed(int reason) {
            }
        });
        // Asks the location manager for a fresh fix after the listener is registered, so the
        // listener is already in place when the fix arrives.
        LocationManager2.getInstance().refresh();
    }

    /**
     * Opens the activity detail page
     */
    public static void openActivityById(Context context, int id) {
        // Turns the int into its decimal text and uses the same page flow.
        openActivityDetail(context, id+"");
    }

    /**
     * Opens the activity detail page
     */
    public static void openActivityDetail(final Context context, String id) {
        ApiClient.get("https://backend.groups.example/group/activity/get/by/id?id=" + id, new ApiClient.ResultCallback() {
            @Override public void onResult(Exception e, String result) {
                // A body that does not parse shows nothing and gives no feedback. Otherwise the
                // reply is mapped to WaActivityModel and its detail view is shown.
                JSONObject data = ClickGuard.parseObject(result);
                if(data == null) {
                    return;
                }
                WaActivityModel wam = JsonHelper.fromJsonObject(WaActivityModel.class, data);
                ActivityDetailView view = new ActivityDetailView(context, wam);
                TalkUiManager.getInstance().showView(view);
            }
        });
    }

    /**
     * Opens the vote page
     */
    public static void openVoteDetail(final Context context, String id) {
        ApiClient.get("https://backend.groups.example/group/vote/get/by/id?id=" + id, new ApiClient.ResultCallback() {
            @Override public void onResult(Exception e, String result) {
                // Maps the reply to WaVoteModel and shows its content and id in a VoteWebView; an
                // unparsable body shows nothing.
                JSONObject data = ClickGuard.parseObject(result);
                if(data == null) {
                    return;
                }
                WaVoteModel model = JsonHelper.fromJsonObject(WaVoteModel.class, data);
                VoteWebView view = new VoteWebView(context, model.mContent, model.mId);
                TalkUiManager.getInstance().showView(view);
            }
        });
    }

    /**
     * Fetches the vote options of an activity, sorted by count descending
     */
    public static void fetchVoteRank(String id, final ResultCallback<ArrayList<WaRankModel>> callback) {
        ApiClient.get("https://backend.groups.example/group/activity/vote/get/by/id?id=" + id, new RequestTask() {
            @Override public void onError(String response) {
                JSONObject data = ClickGuard.parseObject(response);
                if(data == null) {
                    callback.onResult(null);
                    return;
                }
                ArrayList<WaRankModel> rankList = new ArrayList<>();
                try {
                    JSONArray array = data.getJSONArray("options");
                    for(int i = 0; i < array.length(); ++i) {
                        JSONObject value = array.getJSONObject(i);
                        WaRankModel model = JsonHelper.fromJsonObject(WaRankModel.class, value);
                        if(model != null) {
                            // Each option's "data" field is a nested JSON string holding the
                            // user's uid, avatar and name. An option without it throws, and the
                            // whole call answers null rather than a partial list.
                            JSONObject json = new JSONObject(value.getString("data"));
                            model.mUid = json.optInt("uid");
                            model.mUserAvatar = json.optString("user_avatar");
                            model.mUserName = json.optString("user_name");
                            rankList.add(model);
                        }
                    }
                    // An empty list is answered as it is, without sorting.
                    if (rankList.isEmpty()) {
                        callback.onResult(rankList);
                        return;
                    }

                    // Sorted descending by mCount, so the highest count comes first. Equal counts
                    // keep their server order, because Collections.sort is stable.
                    Collections.sort(rankList, new Comparator() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            return compareRank((WaRankModel) o1, (WaRankModel)o2);
                        }

                        public int compareRank(WaRankModel item1, WaRankModel item2) {
                            if (item1.mCount == item2.mCount) {
                                return 0;
                            } else if (item1.mCount < item2.mCount) {
                                return 1;
                            } else {
                                return -1;
                            }
                        }
                    });
                    callback.onResult(rankList);
                } catch (JSONException e) {
                    callback.onResult(null);
                }
            }
        });

    }

    /**
     * Parses the topics of a group
     */
    public static ArrayList<RankModel> parseTopicTags(FansGroup group) {
        // Each topic needs id, text, display, size and subroot. The first one missing a key stops
        // the loop, and the topics parsed before it are returned. Each model gets an empty groups
        // list.
        ArrayList<RankModel> topicIds = new ArrayList<>();
        try {
            if (group.items != null) {
                for (int i = 0; i < group.items.length(); i++) {
                    JSONObject obj = group.items.getJSONObject(i);
                    RankModel model = new RankModel();
                    model.topicId = obj.getInt("id");
                    model.text = obj.getString("text");
                    model.display = obj.getString("display");
                    model.size = obj.getInt("size");
                    model.subroot = obj.getString("subroot");
                    model.groups = new ArrayList<>();
                    topicIds.add(model);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return topicIds;
    }

    /**
     * The reverse of parseTopicTags without the groups list, so a round trip keeps id, text,
     * display, size and subroot. A null or empty list gives an empty array.
     */
    public static JSONArray toTagJsonArray(ArrayList<RankModel> rankModels) {
        JSONArray ids = new JSONArray();
        if (rankModels == null || rankModels.size() <= 0) {
          return ids;
        }

        try {
            for (RankModel model : rankModels) {
                JSONObject obj = new JSONObject();
                obj.put("id", model.topicId);
                obj.put("text", model.text);
                obj.put("display", model.display);
                obj.put("size", model.size);
                obj.put("subroot", model.subroot);
                ids.put(obj);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return ids;
    }

    /**
     * Fetches a group by its id and opens it
     */
    public void openGroupFromIdWithDefaults(final Context context, String gid) {
        // A failed fetch ends the flow silently; otherwise the group goes through the dialog join
        // flow with no callback.
        FansGroupManager.getInstance().fetchGroupInfo(gid, new ArgErrorCallback<FansGroup>() {
            @Override
            public void onError(Exception e, FansGroup result) {
                if (result == null) {
                    return;
                }
                openGroupWithDefaults(context, result);
            }
        });
    }

    public void openGroupWithDefaults(Context context, FansGroup group) {
        // No extra data and no callback.
        openGroupWithError(context, group, null, null);
    }

    /**
     * A null group returns at once. flag false makes the join dialog show even for public groups.
     * A null callback ignores the outcome; otherwise null means success and any other value
     * becomes an Exception with its text.
     */
    public void openGroupWithError(final Context context, FansGroup group, String extra, final ErrorCallback callback) {
        if (group == null) {
            return;
        }
        openGroupWithCallbackAndFlag(context, group, new ResultCallback() {
            @Override
            public void onResult(Object data) {
                if (callback == null) {
                    return;
                }
                callback.onError(data == null ? null : new Exception(data.toString()));
            }
        }, extra, false);
    }

    /**
     * Fetches the session card of a post
     * @param legoId
     * @param callback
     */
    public void fetchSessionByLego(long legoId, final ArgErrorCallback<RecommendCard> callback) {
        // Requests the session with with_all=true and fills a fresh RecommendCard through
        // SessionParser. Every failure answers (null, null), so callers test only the card.
        ApiClient.get("https://backend.groups.example/converse/user/session/by/lego_id?uid=" + AppSettings.getUid() +
                "&with_all=true&lego_id=" + legoId, new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String result) {
                if(e != null || result == null) {
                    callback.onError(null, null);
                    return;
                }
                JSONObject object = ClickGuard.parseObject(result);
                if(object == null) {
                    callback.onError(null, null);
                    return;
                }
                RecommendCard card = SessionParser.fillSession(object, true, new RecommendCard());
                if(card == null) {
                    callback.onError(null, null);
                    return;
                }
                callback.onError(null, card);
            }
        });
    }

    /**
     * Gives up holding a group
     * @param gId
     * @param callback
     */
    public static void untakeHolder(String gId, final ResultCallback callback) {
        // Errors are checked at two levels: a non-zero top-level err_no shows a retry toast, and a
        // non-zero result.err_code shows the server message. Only success calls the callback, with
        // null; an unparsable body is silent.
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("group", gId);
            requestJson.put("uid", AppSettings.getUid());
            ApiClient.postNoRetry("https://backend.groups.example/group/holder/untake", requestJson.toString(), new ApiClient.ResultCallback() {
                @Override
                public void onResult(Exception e, String response) {
                    if (e != null || response == null) {
                        TalkUiManager.getInstance().showResultToast("请稍后重试");
                        return;
                    }
                    try {
                        JSONObject suwiJson = new JSONObject(response);
                        int errNo = suwiJson.getInt("err_no");
                        if (errNo != 0) {
                            TalkUiManager.getInstance().showResultToast("请稍后重试");
                            return;
                        }
                        JSONObject error = suwiJson.getJSONObject("result");
                        int errCode = error.optInt("err_code");
                        if (errCode != 0) {
                            TalkUiManager.getInstance().showRedToast(error.getString("err_msg"));
                        } else {
                            callback.onResult(null);
                        }
                    } catch (JSONException e1) {
                    }
                }
            });
        } catch (JSONException e) {
        }
    }

    /**
     * Takes the holder role of a group
     * @param gId
     * @param callback
     */
    public static void takeHolder(final String gId, final ResultCallback callback) {
        // Same two-level checking as untakeHolder, against the take endpoint; only success answers
        // null.
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("group", gId);
            requestJson.put("uid", AppSettings.getUid());
            ApiClient.postNoRetry("https://backend.groups.example/group/holder/take", requestJson.toString(), new ApiClient.ResultCallback() {
                @Override
                public void onResult(Exception e, String response) {
                    if (e != null || response == null) {
                        TalkUiManager.getInstance().showResultToast("请稍后重试");
                        return;
                    }
                    try {
                        JSONObject suwiJson = new JSONObject(response);
                        int errNo = suwiJson.getInt("err_no");
                        if (errNo != 0) {
                            TalkUiManager.getInstance().showResultToast("请稍后重试");
                            return;
                        }
                        JSONObject error = suwiJson.getJSONObject("result");
                        int errCode = error.optInt("err_code");
                        if (errCode != 0) {
                            TalkUiManager.getInstance().showRedToast(error.getString("err_msg"));
                        } else {
                            callback.onResult(null);
                        }
                    } catch (JSONException e1) {
                    }
                }
            });
        } catch (JSONException e) {
        }
    }


    /**
     * Clears the cached group of the current user
     */
    public void resetCurrentGroup() {
        // The next getCurrentGroup fetches again, and isSelfOwner falls back to the host check
        // until then.
        currentGroup = null;
    }

}
