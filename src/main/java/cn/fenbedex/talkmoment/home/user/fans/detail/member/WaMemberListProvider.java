/*
 * Loads group members ranked by score from the server, 20 per request, and can be limited to award
 * holders. The paged-loader base calls fetchPage with an offset. loadMembers turns the response's
 * "list" array into WaSortableUserInfoModel objects and passes them to the callback. On a network,
 * parse or format failure it passes null instead.
 */
package cn.fenbedex.talkmoment.home.user.fans.detail.member;

import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.chat.list.WaSortableUserInfoModel;
import cn.fenbedex.talkmoment.framework.yang.json.JsonHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.ClickGuard;
import unnamed.PageFetcher;
import unnamed.PagedLoader;

public class WaMemberListProvider extends PagedLoader<WaSortableUserInfoModel> {

    private String groupId;
    private boolean awardOnly;

    public WaMemberListProvider(String gid){
        this(gid, false);
    }

    public WaMemberListProvider(String gid, boolean awardOnly){
        this.groupId = gid;
        this.awardOnly = awardOnly;

        setDataSource(new PageFetcher<WaSortableUserInfoModel>() {
            @Override
            public void fetchPage(long offset, final ResultCallback callback) {
                loadMembers(offset, callback);
            }

            @Override
            public boolean isAscending() {
                // The source reports descending order, and tryFetch always returns false without
                // touching its callback.
                return false;
            }

            @Override
            public boolean tryFetch(long standardValue, ResultCallback callback) {
                return false;
            }
        });

    }

    public String getGroupId(){
        return groupId;
    }

    private void loadMembers(long offset, final ResultCallback callback){
        String url = "https://chatbot.api.app.example/group/members/list/by/score?";

        // The award filter goes before the shared parameters so the query stays well formed; for
        // example, offset 40 gives "...?type=award&group=<id>&offset=40&limit=20".
        if (awardOnly){
            url += "type=award&";
        }

        url += "group=" + groupId + "&offset=" + offset + "&limit=" + 20;

        ApiClient.get(url, new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String content) {
                // Each failure path passes null rather than an empty list, so a failure can be
                // told apart from an empty page.
                if (e != null || content == null) {
                    callback.onResult(null);
                    return;
                }

                JSONObject object = ClickGuard.parseObject(content);
                if (object == null) {
                    callback.onResult(null);
                    return;
                }

                try {

                    ArrayList users = new ArrayList();
                    // A response without a "list" key throws JSONException, which is reported
                    // below as null.
                    final JSONArray array = object.getJSONArray("list");

                    WaSortableUserInfoModel member;

                    for (int i = 0; i < array.length(); i++) {
                        // Entries that fail to convert are dropped without failing the page, so a
                        // page can hold fewer than 20 users.
                        member = JsonHelper.fromJsonObject(WaSortableUserInfoModel.class, array.getJSONObject(i));
                        if (member != null) {
                            users.add(member);
                        }
                    }

                    callback.onResult(users);

                } catch (JSONException e1) {
                    callback.onResult(null);
                }
            }
        });

    }
}
