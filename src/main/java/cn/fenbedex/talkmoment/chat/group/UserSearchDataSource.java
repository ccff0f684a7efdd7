/*
 * Serves paged user-profile search results by keyword to the contacts picker, with no group or
 * room scope. The constructor installs a PageFetcher whose fetchPage sends the user id, a page
 * size of 20, the loader's offset and the encoded keyword. It reads the list array out of the
 * result and returns the models through TalkUiManager. onSearch clears the loader, stores the new
 * keyword and starts loading.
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

public class UserSearchDataSource extends PagedLoader<WaSortableUserInfoModel> implements WaContactsPickView.SearchListener {

    /**
     * Replaced by onSearch and read by every fetchPage call, so all pages after a search use the
     * same keyword.
     */
    private String keyword = "";

    public UserSearchDataSource() {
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
                url.append("https://chatbot.api.talkmoment.com/profile/user/search?");
                url.append("uid=").append(AppSettings.getUid());
                url.append("&limit=").append(20);
                url.append("&offset=").append(offset);
                // If onSearch stored null, String.valueOf turns it into the text null rather than
                // throwing.
                url.append("&keywords=").append(encodeParam(String.valueOf(keyword)));

                ApiClient.getUncached(url.toString(), new ApiClient.ResultCallback() {
                    @Override
                    public void onResult(final Exception error, final String body) {
                        // Parsing and the callback run in a task posted through TalkUiManager.
                        TalkUiManager.getInstance().post(new BaseTask() {
                            @Override
                            public void execute() {
                                // Any failure reports null to the callback: a transport error, a
                                // null body, a non-zero err_no, a missing result or list, or bad
                                // JSON. An empty list array yields an empty list.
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

                                        JSONArray data = result.optJSONArray("list");
                                        if (data == null) {
                                            callback.onResult(null);
                                            return;
                                        }

                                        List<WaSortableUserInfoModel> models = new ArrayList<>();
                                        for (int i = 0; i < data.length(); ++i) {
                                            // Builds one model per entry, in server order.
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
        // reset comes first to clear pages from the old keyword, and load comes last so the first
        // fetch uses the new one.
        reset();
        this.keyword = keyword;
        load();
    }

    /**
     * UTF-8 is always supported, so the fallback to the raw value only covers the checked
     * exception.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
