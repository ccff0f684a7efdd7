/*
 * Pages theme templates from the server, twenty per request starting at a cursor. It uses the
 * group's template list when the keyword is empty and a keyword search otherwise. setKeyword
 * resets the pager and loads again, and each response is checked against the current keyword, so a
 * stale search result is dropped without any callback. Items are parsed one by one, and any that
 * fail to parse are skipped.
 */
package cn.fenbedex.talkmoment.activity.theme_select;

import unnamed.StringUtils;
import android.net.Uri;

import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.framework.yang.json.JsonHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import unnamed.ApiClient;
import unnamed.ClickGuard;
import unnamed.PageFetcher;
import unnamed.PagedDataLoader;

public class ThemeTemplatePager extends PagedDataLoader<ThemeTemplate> {

    /**
     * An empty keyword selects the group template list, not the search.
     */
    private String keyword = "";
    private String groupId;

    public ThemeTemplatePager(String groupId) {
        this.groupId = groupId;
        keepOrder = true;
        setSource(new PageFetcher() {
            @Override
            public void fetchPage(long cursor, ResultCallback callback) {
                requestPage(keyword, cursor, callback);
            }

            @Override
            public boolean isAscending() {
                return true;
            }

            @Override
            public boolean tryFetch(long since, ResultCallback callback) {
                return false;
            }
        });
    }

    public void setKeyword(String word) {
        if (word == null) {
            word = "";
        }

        // The pager is reset before the keyword is swapped, and the new load then uses the new
        // keyword.
        reset();
        keyword = word;
        load();
    }

    private void requestPage(final String keyword, long cursor, final ResultCallback callback) {
        String url = "https://chatbot.api.example/group/activity/get/templates?group=" + groupId + "&limit=20&start_id=" + cursor;

        if (!StringUtils.isEmpty(keyword)) {
            // Uri.encode percent-encodes the keyword, so spaces or '&' cannot break the query
            // string.
            url = "https://chatbot.api.example/group/activity/templates/search?keywords=" + Uri.encode(keyword) + "&limit=20&start_id=" + cursor;
        }

        ApiClient.get(url, new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String s) {
                // Drop responses for a keyword that is no longer current
                if (!keyword.equals(ThemeTemplatePager.this.keyword)) return;
                JSONArray array = ClickGuard.parseArray(s);
                if (array == null) {
                    // A reply that does not parse as an array is reported as null, which
                    // ThemeSelectView shows as a retry.
                    callback.onResult(null);
                    return;
                }

                ArrayList<ThemeTemplate> data = new ArrayList<>();
                for (int i = 0; i < array.length(); ++i) {
                    try {
                        ThemeTemplate tmp = JsonHelper.fromJsonObject(ThemeTemplate.class, array.getJSONObject(i));
                        // Null results and entries that throw are skipped, so a page can hold
                        // fewer items than the array.
                        if (tmp != null) data.add(tmp);
                    } catch (JSONException e1) {
                    }
                }

                callback.onResult(data);

            }
        });
    }

    @Override
    protected long now() {
        return 1;
    }
}
