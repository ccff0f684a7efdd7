/*
 * Requests one page of user search results over HTTP and turns the JSON "list" array into
 * WaUserInfoModel objects. The callback gets that list, possibly empty, or null when the body is
 * not a JSON object or its list cannot be read.
 */
package cn.fenbedex.talkmoment.chat.search;

import android.net.Uri;

import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.framework.yang.json.JsonHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.ClickGuard;

public class SearchApi {

    // 搜索用户
    public static void searchUsers(String query, int limit, final ResultCallback<ArrayList<WaUserInfoModel>> callback, long offset) {
        // The keyword goes through Uri.encode, so spaces and non-ASCII characters are escaped. The
        // offset is the paging position that the loader supplies.
        String uri = "https://api.service.example/profile/user/search"
                + "?uid=" + AppSettings.getUid()
                + "&keywords=" + Uri.encode(query)
                + "&limit=" + limit
                + "&offset=" + offset;
        ApiClient.get(uri, new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception error, String json) {

                // Success is judged only from the parsed body: when no object comes back, the
                // callback gets null.
                JSONObject jsonObject = ClickGuard.parseObject(json);
                if (jsonObject == null) {
                    callback.onResult(null);
                } else {
                    try {
                        JSONArray array = jsonObject.getJSONArray("list");
                        ArrayList<WaUserInfoModel> datas = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            // Entries that convert to null are skipped, so the result can be
                            // shorter than the JSON array.
                            WaUserInfoModel data = JsonHelper.fromJsonObject(WaUserInfoModel.class, array.getJSONObject(i));
                            if (data != null) {
                                datas.add(data);
                            }
                        }
                        callback.onResult(datas);
                    } catch (JSONException e) {
                        callback.onResult(null);
                    }
                }
            }
        });
    }
}
