/*
 * Serves paged search results of candidate members for one group, optionally narrowed to one room,
 * to the contacts picker. The constructor installs a PageFetcher. Its fetchPage builds a query
 * from the current user id, the group, a page size of 20, the loader's offset and the encoded
 * keyword. It fetches the query uncached and hands parsed models back through TalkUiManager.
 * onSearch is the picker's entry point: it clears the loader, stores the keyword that later
 * fetches read, and starts loading again.
 */
package cn.fenbedex.talkmoment.chat.group;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.chat.WaContactsPickView;
import cn.fenbedex.talkmoment.chat.list.WaSortableUserInfoModel;
import cn.fenbedex.talkmoment.framework.yang.json.JsonHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.PageFetcher;
import unnamed.PagedLoader;
import unnamed.StringUtils;

public class CandidateMemberSearchDataSource extends PagedLoader<WaSortableUserInfoModel> implements WaContactsPickView.SearchListener {

    /**
     * Shared state: onSearch replaces it, and each fetchPage call encodes it into the request, so
     * pages loaded after a search all use the same keyword.
     */
    private String keyword = "";


    /**
     * The anonymous fetcher captures group and roomId, so they stay fixed for the life of this
     * loader.
     */
    public CandidateMemberSearchDataSource(final String group, final String roomId) {
        setDataSource(new PageFetcher() {
            @Override
            public boolean isAscending() {
                return false;
            }

            @Override
            public boolean tryFetch(long p, ResultCallback callback) {
                return false;
            }

            @Override
            public void fetchPage(long offset, final ResultCallback callback) {
                StringBuilder url = new StringBuilder();
                url.append("https://chatbot.api.talkmoment.com/arena/room/expert/candidate/members/under/group/search?");
                // The page size is fixed at 20, and offset is passed through unchanged from the
                // loader.
                url.append("uid=").append(AppSettings.getUid());
                url.append("&group=").append(group);
                url.append("&limit=").append(20);
                url.append("&offset=").append(offset);
                try {
                    // Every Java platform must support UTF-8, so the catch below exists only to
                    // satisfy the checked exception.
                    url.append("&keywords=").append(URLEncoder.encode(keyword, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }

                String finalUrl = url.toString();
                // The room parameter is appended only when roomId is non-empty, and it is appended
                // as given, without URL encoding.
                if (!StringUtils.isEmpty(roomId)) {
                    finalUrl += "&room=" + roomId;
                }

                ApiClient.getUncached(finalUrl, new ApiClient.ResultCallback() {
                    @Override
                    public void onResult(final Exception error, final String body) {
                        // Parsing and the callback run inside a task posted through TalkUiManager,
                        // not directly on the ApiClient callback.
                        TalkUiManager.getInstance().post(new BaseTask() {
                            @Override
                            public void execute() {
                                // Each failure path reports null to the callback: a transport
                                // error, a null body, a non-zero err_no, a missing result or
                                // candidate_members, or malformed JSON. An empty array yields an
                                // empty list instead.
                                if (error == null && body != null) {
                                    try {
                                        JSONObject root = new JSONObject(body);
                                        if (root.optInt("err_no") != 0) {
                                            callback.onResult(null);
                                            return;
                                        }

                                        JSONObject result = root.optJSONObject("result");
                                        if (result == null) {
                                            callback.onResult(null);
                                            return;
                                        }

                                        JSONArray data = result.optJSONArray("candidate_members");
                                        if (data == null) {
                                            callback.onResult(null);
                                            return;
                                        }

                                        List<WaSortableUserInfoModel> models = new ArrayList<>();
                                        for (int i = 0; i < data.length(); ++i) {
                                            // Builds one model per array entry, in server order.
                                            models.add(JsonHelper.fromJsonObject(WaSortableUserInfoModel.class, data.optJSONObject(i)));
                                        }
                                        callback.onResult(models);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        callback.onResult(null);
                                    }
                                } else {
                                    callback.onResult(null);
                                }
                            }
                        });

                    }
                });
            }
        });
    }

    @Override
    public void onSearch(String keyword) {
        // Order matters: reset drops pages from the previous keyword, and the keyword is stored
        // before load so that the first new fetch already sends it.
        reset();
        this.keyword = keyword;
        load();
    }

}
