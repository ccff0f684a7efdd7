/*
 * Pages through the groups observed from the given group, newest first, for a PagedDataLoader. The
 * PageFetcher declines every tryFetch, so each page goes through fetchPage, which asks
 * loadGroupPage for up to 50 entries at a timestamp one below the cursor. loadGroupPage posts uid,
 * group id, limit and timestamp without retry and turns each "list" entry into a FansGroup sorted
 * by its last-active time. It reports null to the callback when the response cannot be parsed or
 * when any entry is malformed.
 */
package cn.fenbedex.talkmoment.home.user.fans.detail;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;

import unnamed.ApiClient;
import unnamed.ClickGuard;
import unnamed.PageFetcher;
import unnamed.PagedDataLoader;

public class ObservedGroupsLoader extends PagedDataLoader<FansGroup> {
    private FansGroup group;

    public ObservedGroupsLoader(FansGroup group) {
        this.group = group;

        setSource(new PageFetcher<FansGroup>() {
            @Override
            public boolean tryFetch(long cursor, ResultCallback<ArrayList<FansGroup>> callback) {
                // Always false, so the loader never gets a page from this method and has to call
                // fetchPage.
                return false;
            }

            @Override
            public void fetchPage(long cursor, ResultCallback<ArrayList<FansGroup>> callback) {
                // The start timestamp sent is one below the cursor: a cursor of 1000 sends 999.
                loadGroupPage(cursor - 1, callback);
            }

            @Override
            public boolean isAscending() {
                // Pages run from newer to older timestamps.
                return false;
            }
        });
    }

    private void loadGroupPage(long time, final ResultCallback<ArrayList<FansGroup>> callback) {
        try {
            JSONObject args = new JSONObject();
            args.put("uid", AppSettings.getUid());
            args.put("observer_group", group.groupId);
            args.put("limit", 50);
            args.put("start_timestamp", time);

            // Sent once, with no retry; the exception argument is not checked and only the parsed
            // body decides the outcome.
            ApiClient.postNoRetry("https://api.chat.example/group/observed/list", args.toString(), new ApiClient.ResultCallback() {
                @Override
                public void onResult(Exception e, String response) {
                    JSONObject obj = ClickGuard.parseObject(response);
                    // An unparsable or missing body is reported as a failed page through a null
                    // result.
                    if (obj == null) {
                        callback.onResult(null);
                        return;
                    }

                    try {
                        JSONArray items = obj.getJSONArray("list");
                        ArrayList<FansGroup> ret = new ArrayList<>();
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject item = items.getJSONObject(i);
                            FansGroup observedGroup = new FansGroup();
                            observedGroup.groupId = item.getString("group");
                            observedGroup.avatar = item.getString("avatar");
                            observedGroup.name = item.getString("name");
                            observedGroup.description = item.getString("desc");
                            observedGroup.total = item.getInt("total"); // 总成员
                            observedGroup.lastActive = item.getLong("timestamp");
                            // sortValue copies the activity timestamp so the pager orders items by
                            // the same value it uses as a cursor.
                            observedGroup.sortValue = observedGroup.lastActive;
                            // Every observed group gets the same fixed title text.
                            observedGroup.title = "聊点圈子";
                            ret.add(observedGroup);
                        }


                        callback.onResult(ret);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        callback.onResult(null);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
