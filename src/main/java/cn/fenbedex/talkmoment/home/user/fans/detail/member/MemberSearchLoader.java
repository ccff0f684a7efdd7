/*
 * Lists a group's members that match a search text, one page at a time, for a contacts picker. The
 * constructor installs a page fetcher that requests one page from the group member search endpoint
 * using the current keywords. It parses the response's "list" array into user models inside a task
 * posted to TalkUiManager, then hands the result to the pager's callback. onSearch is the entry
 * point when the search text changes: it resets the pager, stores the keywords that later page
 * fetches read, then starts loading. Any failure reaches the callback as null.
 */
package cn.fenbedex.talkmoment.home.user.fans.detail.member;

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
import unnamed.ClickGuard;
import unnamed.PageFetcher;
import unnamed.PagedLoader;

public class MemberSearchLoader extends PagedLoader<WaSortableUserInfoModel> implements WaContactsPickView.SearchListener {

    /**
     * Starts empty, so a page fetched before any search sends an empty keywords value. Each
     * onSearch replaces it, and every later page fetch reads it.
     */
    private String keywords = "";


    public MemberSearchLoader(final String groupId) {

        setDataSource(new PageFetcher() {
            @Override
            public boolean isAscending() {
                return false;
            }

            @Override
            public void fetchPage(final long offset, final ResultCallback callback) {
                // Page size is fixed at 20. The offset comes from the pager and the keywords are
                // URL-encoded before being appended.
                String url = "https://chatbot.api.service.example/group/members/search?uid=" + AppSettings.getUid() + "&group=" + groupId + "&limit=" + 20 + "&offset=" + offset + "&keywords=" + encodeQueryValue(keywords);
                ApiClient.getUncached(url, new ApiClient.ResultCallback() {
                    @Override
                    public void onResult(final Exception exception, final String response) {

                        (TalkUiManager.getInstance()).post(new BaseTask() {
                            @Override
                            public void execute() {

                                // A failed request or missing body reports null, which is
                                // different from the empty list that a successful response with no
                                // members produces.
                                if (exception != null || response == null) {
                                    callback.onResult(null);
                                    return;
                                }

                                JSONObject jsonObject = ClickGuard.parseObject(response);

                                if(jsonObject == null)
                                {
                                    callback.onResult(null);
                                    return;
                                }

                                try {
                                    List<WaSortableUserInfoModel> result = new ArrayList<>();

                                    // getJSONArray throws JSONException when "list" is missing or
                                    // is not an array; the catch below turns that into a null
                                    // result.
                                    JSONArray array = jsonObject.getJSONArray("list");

                                    for (int i = 0; i < array.length(); i++) {

                                        WaSortableUserInfoModel model = JsonHelper.fromJsonObject(WaSortableUserInfoModel.class, array.getJSONObject(i));

                                        // Entries that JsonHelper converts to null are skipped, so
                                        // a page can hold fewer models than the array has
                                        // elements.
                                        if (model != null) {
                                            result.add(model);
                                        }
                                    }

                                    callback.onResult(result);
                                } catch (JSONException e) {

                                    callback.onResult(null);
                                }
                            }
                        });
                    }
                });
            }

            @Override
            public boolean tryFetch(long offset, ResultCallback callback) {
                return false;
            }
        });
    }

    /**
     * Encodes one query value as UTF-8. For example, "a b&c" becomes "a+b%26c". String.valueOf
     * turns a null keyword into the text "null" rather than throwing. Java always supports UTF-8,
     * so the empty-string fallback is not expected to run.
     */
    private static String encodeQueryValue(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    @Override
    public void onSearch(String keywords) {

        // The pager is reset before the keywords change, and load runs after it. The next load
        // therefore starts from a reset pager, and every fetch it triggers reads the new keywords.
        reset();

        this.keywords = keywords;

        load();

    }

}
