/*
 * Supplies pages of candidate members for a group to PagedDataLoader through a PageFetcher. Each
 * fetchPage call sends one uncached request for up to 20 candidates, then moves onto
 * TalkUiManager's queue before parsing, so the callback runs there. A successful page is a list
 * built from result.candidate_members; any network, status or parse failure delivers null instead.
 * tryFetch declines every start, and isAscending reports ascending order.
 */
package cn.fenbedex.talkmoment.chat.group;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.chat.list.WaSortableUserInfoModel;
import cn.fenbedex.talkmoment.framework.yang.json.JsonHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.PageFetcher;
import unnamed.PagedDataLoader;
import unnamed.StringUtils;

public class CandidateMemberLoader extends PagedDataLoader<WaSortableUserInfoModel> {

    @Override
    protected long now() {
        return 0;
    }

    public CandidateMemberLoader(String groupId, String roomId) {
        setSource(new PageFetcher() {
            @Override
            public void fetchPage(long start, final ResultCallback callback) {
                // The query starts just past the given cursor: a start of 1500 requests
                // start_created_at=1501. uid comes from AppSettings, and groupId is inserted as
                // given, without encoding.
                String url = "https://api.chat.example/arena/room/expert/candidate/members/under/group/list?uid="
                        + AppSettings.getUid() + "&group=" + groupId + "&limit=20&start_created_at=" + (start + 1L);
                // The room parameter is left out whenever StringUtils.isEmpty rejects roomId, so
                // the query then covers the group alone.
                if (!StringUtils.isEmpty(roomId)) {
                    url += "&room=" + roomId;
                }
                ApiClient.getUncached(url, new ApiClient.ResultCallback() {
                    @Override
                    public void onResult(final Exception err, final String text) {
                        // Parsing and the callback run inside a posted BaseTask rather than
                        // directly in the network callback.
                        TalkUiManager
                                .getInstance()
                                .post(new BaseTask() {
                                    @Override
                                    public void execute() {
                                        if (err != null || text == null) {
                                            callback.onResult(null);
                                            return;
                                        }

                                        try {
                                            JSONObject json = new JSONObject(text);
                                            // A missing err_no reads as 0 and counts as success;
                                            // any other value yields a null page.
                                            if (json.optInt("err_no") != 0) {
                                                callback.onResult(null);
                                                return;
                                            }

                                            JSONObject result = json.optJSONObject("result");
                                            if (result == null) {
                                                callback.onResult(null);
                                                return;
                                            }

                                            JSONArray jsonCandidateMembers = result.optJSONArray("candidate_members");
                                            if (jsonCandidateMembers == null) {
                                                callback.onResult(null);
                                                return;
                                            }

                                            // Entries are converted through JsonHelper in array
                                            // order, so the page keeps the server's order and
                                            // count.
                                            List<WaSortableUserInfoModel> items = new ArrayList<>();
                                            for (int i = 0; i < jsonCandidateMembers.length(); i++) {
                                                items.add(JsonHelper.fromJsonObject(WaSortableUserInfoModel.class, jsonCandidateMembers.optJSONObject(i)));
                                            }
                                            callback.onResult(items);
                                        } catch (JSONException e) {
                                            // A parse exception is reported as a null page.
                                            e.printStackTrace();
                                            callback.onResult(null);
                                        }
                                    }
                                });
                    }
                });
            }

            @Override
            public boolean tryFetch(long start, ResultCallback callback) {
                // Returns false for every start and never touches the callback.
                return false;
            }

            @Override
            public boolean isAscending() {
                return true;
            }
        });
    }

}
