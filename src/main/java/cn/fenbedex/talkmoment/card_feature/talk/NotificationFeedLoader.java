/*
 * Loads one page of the user's notifications of the given types per fetch and drops a set of
 * hidden kinds. fetchPage passes the loader's key, less one, to loadPage. loadPage puts the joined
 * type list into the request, maps each entry to a NotificationRecord, parses its payload and
 * filters it through isHiddenNotification. Any failure yields null instead of a list.
 */
package cn.fenbedex.talkmoment.card_feature.talk;

import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.data.ListItemSummaryProvider;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.data.WaGroupLegoAuditModel;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.data.WaGroupLegoCommentModel;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.data.WaGroupLegoLikerModel;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.data.WaGroupLegoPostModel;
import cn.fenbedex.talkmoment.framework.yang.json.JsonHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.ClickGuard;
import unnamed.NotificationRecord;
import unnamed.PageFetcher;
import unnamed.PagedDataLoader;

public class NotificationFeedLoader extends PagedDataLoader<NotificationRecord>{

    /**
     * Stored as passed, so later changes to the caller's array change the filter of the next
     * request.
     */
    private String[] types;

    public NotificationFeedLoader(String[] types) {
        super();
        this.types = types;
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
            public void fetchPage(long startKey, ResultCallback resultCallback) {
                // The request starts one below the key it is given; for example, a key of 500
                // sends start_key=499.
                loadPage(startKey - 1, resultCallback);
            }
        });
    }

    /**
     * Joins the types with commas: {"a","b"} builds ",a,b", and substring drops the leading comma
     * to give "a,b". At least one type is needed, since an empty array leaves an empty buffer and
     * substring(1) throws.
     */
    private String joinTypes(String[] types){
        StringBuffer stringBuffer = new StringBuffer();

        for (String type : types){
            stringBuffer.append(",");
            stringBuffer.append(type);
        }

        String format = stringBuffer.toString();
        return format.substring(1);
    }

    private void loadPage(long startKey, ResultCallback resultCallback) {
        String str = joinTypes(types);
        // Each page asks for up to 20 records, with order=1 and the comma-joined types.
        final String url = "https://api.chat-app.example/note_center/user/notification/list/by/types?uid="
                + AppSettings.getUid() + "&limit=20&start_key=" + startKey + "&order=1&types=" + str;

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
                        List<NotificationRecord> result = new ArrayList<NotificationRecord>();
                        JSONArray jsonArray = jsonObject.getJSONArray("list");
                        new HashMap<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            NotificationRecord jsonObj = JsonHelper.fromJsonObject(NotificationRecord.class, jsonArray.getJSONObject(i));
                            // Records the mapper cannot build are skipped. parseData runs before
                            // the hide check because that check reads the parsed model.
                            if (jsonObj != null) {
                                jsonObj.parseData();
                                if (!isHiddenNotification(jsonObj)) {
                                    result.add(jsonObj);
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
     * Hides an audit whose mState is "DISS", and any post, like or comment whose acting user is
     * the current user; the acting user is the source user, auditor or commenter respectively.
     * Every other model, including null, is kept.
     */
    private boolean isHiddenNotification(NotificationRecord item){
        ListItemSummaryProvider model = item.model;
        if (model instanceof WaGroupLegoAuditModel){
            if ("DISS".equals(((WaGroupLegoAuditModel)model).mState)){
                return true;
            }
        } else if (model instanceof WaGroupLegoPostModel){
            if (((WaGroupLegoPostModel)model).mSourceUser.mUid == AppSettings.getUid()){
                return true;
            }
        } else if (model instanceof WaGroupLegoLikerModel){
            if (((WaGroupLegoLikerModel)model).mAuditor.mUid == AppSettings.getUid()){
                return true;
            }
        } else if (model instanceof WaGroupLegoCommentModel){
            if (((WaGroupLegoCommentModel)model).mCommenter.mUid == AppSettings.getUid()){
                return true;
            }
        }

        return false;
    }

    /**
     * Overrides the base loader's now() with Long.MAX_VALUE.
     */
    @Override
    protected long now() {
        return Long.MAX_VALUE;
    }
}
