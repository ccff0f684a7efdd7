/*
 * Builds one combined notification list from three server requests: friend applications,
 * friend-accept notifications and group relation applications. fetchPage runs them strictly one
 * after another, starting each from the previous callback and appending the converted items to one
 * shared list. If any step yields null, the caller gets null and later steps are not started. The
 * merged list is sorted newest first before delivery. Each request uses fixed parameters, so every
 * fetch returns the same data whatever startKey is. The three to*Item methods map each server
 * model to a GroupNotificationItem whose type string tells the kinds apart.
 */
package cn.fenbedex.talkmoment.card_feature.talk;

import android.util.Log;

import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.data.WaGroupRelationshipModel;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.data.WaUserFriendApplyAcceptModel;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.data.WaUserFriendApplyModel;
import cn.fenbedex.talkmoment.framework.yang.json.JsonHelper;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.ClickGuard;
import unnamed.NotificationRecord;
import unnamed.PageFetcher;
import unnamed.PagedDataLoader;

public class FriendNotificationLoader extends PagedDataLoader<cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationItem>{

    public FriendNotificationLoader() {
        super();
        // The fetcher reports descending order, which matches the newest-first sort applied to the
        // merged list.
        setSource(new PageFetcher() {
            @Override
            public boolean isAscending() {
                return false;
            }

            @Override
            public boolean tryFetch(long startKey, ResultCallback resultCallback) {
                return false;
            }

            @Override
            public void fetchPage(final long startKey, final ResultCallback resultCallback) {
                // startKey is ignored: the same three requests run on every call. The nesting
                // fixes the order as applications, then accepts, then group relations.
                loadFriendApplies(new ResultCallback<ArrayList<cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationItem>>() {
                    @Override
                    public void onResult(final ArrayList<cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationItem> first) {
                        // Created fresh for each fetch and captured by the nested callbacks, so
                        // the items from all three responses gather in one list without any shared
                        // field.
                        final ArrayList<cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationItem> list = new ArrayList<>();

                        // A failed first request ends the whole fetch with null. A successful but
                        // empty response gives an empty list, and the chain continues.
                        if (first == null) {
                            resultCallback.onResult(null);
                            return;
                        }

                        list.addAll(first);
                        loadFriendAccepts(new ResultCallback<ArrayList<cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationItem>>() {
                            @Override
                            public void onResult(ArrayList<cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationItem> last) {
                                if (last == null) {
                                    resultCallback.onResult(null);
                                    return;
                                }
                                list.addAll(last);
                                loadGroupRelations(new ResultCallback<ArrayList<cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationItem>>() {
                                    @Override
                                    public void onResult(ArrayList<cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationItem> relation) {
                                        if (relation == null) {
                                            resultCallback.onResult(null);
                                            return;
                                        }
                                        list.addAll(relation);
                                        // Orders items by getTime with larger times first. For
                                        // example, times 5 and 3 give 5 - 3 > 0, hence -1, so the
                                        // item at 5 sorts ahead. Equal times return 0, and
                                        // Collections.sort is stable, so ties keep their insertion
                                        // order: applications, then accepts, then relations.
                                        Collections.sort(list, new Comparator(){
                                            @Override
                                            public int compare(Object o1, Object o2) {
                                                cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationItem item1 = (cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationItem) o1;
                                                cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationItem item2 = (cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationItem) o2;

                                                if(item1.getTime() == item2.getTime()) {
                                                    return 0;
                                                } else {
                                                    return (item1.getTime() - item2.getTime()) > 0 ? -1 : 1;
                                                }
                                            }
                                        });
                                        // Delivers the merged, sorted list as a single result.
                                        // Each request passes limit=100, so the server is asked
                                        // for at most 300 items in total.
                                        resultCallback.onResult(list);
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Fetches one page of the current user's friend applications, with limit 100 and
     * start_created_at set to Long.MAX_VALUE, and converts each entry. The callback gets null on
     * an exception, a null body, a null from ClickGuard.parseObject, a missing "list" array or a
     * non-object entry. Entries the mapper returns null for are skipped.
     */
    private void loadFriendApplies(final ResultCallback<ArrayList<cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationItem>> resultCallback) {
        final String url = "https://api.chat-app.example/arena/user/friend/application/list?uid="
                + AppSettings.getUid() + "&limit=100&start_created_at=9223372036854775807";

        ApiClient.get(url, new ApiClient.ResultCallback(){
            @Override
            public void onResult(Exception e, String response) {
                // Both conditions are required: an exception or a null body counts as failure.
                if(e == null && response != null) {

                    JSONObject jsonObject = ClickGuard.parseObject(response);
                    if (jsonObject == null){
                        resultCallback.onResult(null);
                        return;
                    }
                    try {
                        ArrayList<cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationItem> result = new ArrayList<>();
                        // getJSONArray and getJSONObject throw JSONException on a missing key or a
                        // wrong type. That aborts the whole list rather than skipping the one
                        // entry.
                        JSONArray jsonArray = jsonObject.getJSONArray("list");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            WaUserFriendApplyModel jsonObj = JsonHelper.fromJsonObject(WaUserFriendApplyModel.class, jsonArray.getJSONObject(i));
                            if (jsonObj != null) {
                                result.add(toFriendApplyItem(jsonObj));
                            }
                        }
                        resultCallback.onResult(result);
                    } catch (JSONException ex) {
                        resultCallback.onResult(null);
                    }
                } else {
                    resultCallback.onResult(null);
                }
            }
        });
    }

    /**
     * Fetches notifications filtered to the user_friend_accept type, with limit 100 and order 1.
     * It keeps only the records whose parsed model is a WaUserFriendApplyAcceptModel and drops all
     * others without notice. Failures are handled as in loadFriendApplies.
     */
    private void loadFriendAccepts(final ResultCallback<ArrayList<cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationItem>> resultCallback) {
        final String url = "https://api.chat-app.example/note_center/user/notification/list/by/types?uid="
                + AppSettings.getUid() + "&limit=100&start_key=99999999999999&order=1&types=user_friend_accept";

        ApiClient.get(url, new ApiClient.ResultCallback(){
            @Override
            public void onResult(Exception e, String response) {
                if(e == null && response != null) {

                    JSONObject jsonObject = ClickGuard.parseObject(response);
                    if (jsonObject == null){
                        resultCallback.onResult(null);
                        return;
                    }
                    try {
                        ArrayList<cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationItem> result = new ArrayList<>();
                        JSONArray jsonArray = jsonObject.getJSONArray("list");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            NotificationRecord jsonObj = JsonHelper.fromJsonObject(NotificationRecord.class, jsonArray.getJSONObject(i));
                            if (jsonObj != null) {
                                // model is read only after parseData has run. instanceof is false
                                // for a null model, so a record left without a model is skipped.
                                jsonObj.parseData();
                                if (jsonObj.model instanceof WaUserFriendApplyAcceptModel){
                                    result.add(toFriendAcceptItem((WaUserFriendApplyAcceptModel)jsonObj.model));
                                }
                            }
                        }
                        resultCallback.onResult(result);
                    } catch (JSONException ex) {
                        resultCallback.onResult(null);
                    }
                } else {
                    resultCallback.onResult(null);
                }
            }
        });
    }

    /**
     * Fetches group relation applications with the same limit and start as the friend
     * applications. Before conversion, it attaches each entry's child and parent groups.
     */
    private void loadGroupRelations(final ResultCallback<ArrayList<cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationItem>> resultCallback) {
        final String url = "https://api.chat-app.example/group/relation/application/list?uid="
                + AppSettings.getUid() + "&limit=100&start_created_at=9223372036854775807";

        ApiClient.get(url, new ApiClient.ResultCallback(){
            @Override
            public void onResult(Exception e, String response) {
                if(e == null && response != null) {
                    JSONObject jsonObject = ClickGuard.parseObject(response);
                    if (jsonObject == null){
                        resultCallback.onResult(null);
                        return;
                    }
                    Log.i("sam", response);
                    try {
                        ArrayList<cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationItem> result = new ArrayList<>();
                        JSONArray jsonArray = jsonObject.getJSONArray("list");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // optJSONObject returns null for a non-object entry instead of
                            // throwing, unlike the getJSONObject calls in the other two loaders.
                            JSONObject groupJson = jsonArray.optJSONObject(i);
                            WaGroupRelationshipModel jsonObj = JsonHelper.fromJsonObject(WaGroupRelationshipModel.class,
                                    groupJson);
                            if (jsonObj != null) {
                                // The nested child_group and parent_group objects are read from
                                // the raw entry and converted by FansGroupManager.parseGroup.
                                // optJSONObject passes null on when a key is missing.
                                jsonObj.setmChildGroup(FansGroupManager.parseGroup(groupJson.optJSONObject("child_group")));
                                jsonObj.setmParentGroup(FansGroupManager.parseGroup(groupJson.optJSONObject("parent_group")));
                                result.add(toGroupItem(jsonObj));
                            }
                        }
                        resultCallback.onResult(result);
                    } catch (JSONException ex) {
                        resultCallback.onResult(null);
                    }
                } else {
                    resultCallback.onResult(null);
                }
            }
        });
    }

    /**
     * Turns a group relation application into a list item of type group_relation_apply. The user
     * id, nickname and avatar come from the source user, the summary text becomes the content, and
     * the creation time becomes the sort key. Unlike the two friend converters, it sets unread to
     * false explicitly. getmSourceUser() is dereferenced three times, so it must not return null.
     */
    public cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationItem toGroupItem(WaGroupRelationshipModel model) {
        cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationItem item = new cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationItem();
        item.type = "group_relation_apply";
        item.extra = model;
        item.userId = model.getmSourceUser().getUserId();
        item.userName = model.getmSourceUser().getNickName();
        item.actionDesc = "";
        item.avatarUrl = model.getmSourceUser().getAvatar();
        item.content = model.getListItemSummary();
        item.time = model.getmCreatedAt();
        item.unread = false;
        return item;
    }

    /**
     * Same mapping for a friend application, typed user_friend_apply. mCreate becomes the time
     * used by the sort in fetchPage, and unread is not set.
     */
    public cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationItem toFriendApplyItem(WaUserFriendApplyModel model) {
        cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationItem item = new cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationItem();
        item.type = "user_friend_apply";
        item.extra = model;
        item.userId = model.mSourceUser.getUserId();
        item.userName = model.mSourceUser.getNickName();
        item.actionDesc = "";
        item.avatarUrl = model.mSourceUser.getAvatar();
        item.content = model.getListItemSummary();
        item.time = model.mCreate;
        return item;
    }

    /**
     * Same mapping for an accepted request, typed user_friend_accept to match the notification
     * type it was filtered by. As in the other converters, extra holds the whole model.
     */
    public cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationItem toFriendAcceptItem(WaUserFriendApplyAcceptModel model) {
        cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationItem item = new cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationItem();
        item.type = "user_friend_accept";
        item.userId = model.mSourceUser.getUserId();
        item.userName = model.mSourceUser.getNickName();
        item.actionDesc = "";
        item.avatarUrl = model.mSourceUser.getAvatar();
        item.content = model.getListItemSummary();
        item.time = model.mCreate;
        item.extra = model;
        return item;
    }

    /**
     * Fixed at Long.MAX_VALUE, the same value the application and relation requests send as
     * start_created_at.
     */
    @Override
    protected long now() {
        return Long.MAX_VALUE;
    }
}
