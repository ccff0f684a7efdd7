/*
 * Pages place-search results from a URL into LocationModel lists for PagedLoader. search swaps in
 * a new URL and keyword, resets the loader and starts loading. The anonymous PageFetcher turns
 * each page request into loadPage, which appends the offset, parses the JSON array and hands
 * models back through the callback. Responses whose captured keyword no longer matches the current
 * one are dropped without calling back.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup.location;

import cn.fenbedex.corelib.core.ResultCallback;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.ClickGuard;
import unnamed.PageFetcher;
import unnamed.PagedLoader;

public class LocationSearchLoader extends PagedLoader<LocationModel> {

    private String searchUrl;
    /**
     * It starts empty, so a load begun before any search still matches its own responses.
     */
    private String keyword = "";
    private String tag;


    public LocationSearchLoader(String url, final String tag) {
        searchUrl = url;
        this.tag = tag;
        setDataSource(new PageFetcher<LocationModel>() {

            @Override
            public boolean isAscending() {
                return false;
            }

            @Override
            public boolean tryFetch(long timestamp, ResultCallback<ArrayList<LocationModel>> callback) {
                return false;
            }

            @Override
            public void fetchPage(long offset, ResultCallback<ArrayList<LocationModel>> callback) {
                // When the URL contains "null", no request is sent and the callback is never
                // invoked for that page.
                if (!searchUrl.contains("null")) {
                    loadPage(keyword, offset, callback);
                }
            }
        });
    }

    public void search(String url, String keyword) {
        searchUrl = url;
        reset();
        this.keyword = keyword;
        load();
    }

    private void loadPage(final String keyword, long offset, final ResultCallback<ArrayList<LocationModel>> callback) {
        // The URL must already carry a query string, since the offset is joined with "&"; offset
        // 20, for example, appends "&offset=20".
        ApiClient.get(searchUrl + "&offset=" + offset, new ApiClient.ResultCallback() {

            @Override
            public void onResult(Exception e, String result) {
                // Drop responses that belong to an outdated search
                if (!keyword.equals(LocationSearchLoader.this.keyword)) {
                    return;
                }

                // A network error or a missing body reports null rather than an empty list.
                if( e != null || result == null ) {
                    callback.onResult(null);
                    return;
                }

                JSONArray array = ClickGuard.parseArray(result);
                if (array == null) {
                    callback.onResult(null);
                    return;
                }

                ArrayList<LocationModel> models = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    try {
                        JSONObject item = array.getJSONObject(i);
                        LocationModel model = new LocationModel();
                        model.setName(item.getString("name"));
                        model.setAddress(item.getString("address"));
                        // optInt yields 0 when the id is missing or not numeric, so such rows get
                        // the id "0". A missing name or address throws, and only that row is
                        // skipped.
                        model.setId(String.valueOf(item.optInt("id")));

                        models.add(model);
                    } catch (JSONException ignore) {
                        ignore.printStackTrace();
                    }
                }

                // An empty array produces an empty list, not null.
                callback.onResult(models);

            }
        });
    }
}
