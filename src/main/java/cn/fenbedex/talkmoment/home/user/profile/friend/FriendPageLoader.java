/*
 * Loads pages of a user's friend list from the server as FriendEntry items, requesting 20 per page
 * in descending order. The PageFetcher given to the parent loader passes each cursor minus one to
 * fetchPage. fetchPage builds the request from the app's uid, the target userId and that cursor,
 * then parses the JSON. A response that does not parse, a missing field or a list that is not
 * public reports null to the callback. Otherwise the callback receives every entry that has user
 * info.
 */
package cn.fenbedex.talkmoment.home.user.profile.friend;

import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.AppSettings;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.ClickGuard;
import unnamed.PageFetcher;
import unnamed.PagedDataLoader;

public class FriendPageLoader extends PagedDataLoader<FriendEntry> {

    private int userId;

    public FriendPageLoader(int friendUserId) {
        userId = friendUserId;
        setSource(new PageFetcher<FriendEntry>() {
            @Override
            public void fetchPage(long cursor, ResultCallback<ArrayList<FriendEntry>> callback) {
                // The cursor is shifted down by one, so a cursor of 1500 requests
                // start_created_at=1499.
                FriendPageLoader.this.fetchPage(cursor - 1, callback);
            }

            @Override
            public boolean isAscending() {
                // Declares descending order for this source.
                return false;
            }

            @Override
            public boolean tryFetch(long cursor, ResultCallback<ArrayList<FriendEntry>> callback) {
                return false;
            }
        }) ;
    }

    private void fetchPage(long cursor,
        ResultCallback<ArrayList<FriendEntry>> callback) {
        ApiClient.get("https://chatbot.api.service.example/arena/user/friend/list?uid=" + AppSettings.getUid() + "&other_uid=" + userId + "&start_created_at=" + cursor + "&&limit=20",
            new ApiClient.ResultCallback() {
                @Override
                public void onResult(Exception error, String resp) {
                    JSONObject data = ClickGuard.parseObject(resp);
                    // A response that does not parse into an object reports failure as null.
                    if (data == null) {
                        callback.onResult(null);
                        return;

                    }

                    try {
                        // Both fields are read before the visibility check, so a missing list
                        // yields null even for a private list.
                        String visibility = data.getString("visibility");
                        JSONArray friendArray = data.getJSONArray("list");
                        // Anything other than exactly PUBLIC is treated like a failure.
                        if (!"PUBLIC".equals(visibility)) {
                            callback.onResult(null);
                            return;
                        }
                        ArrayList<FriendEntry> friendEntries = new ArrayList<>();
                        for (int i = 0; i < friendArray.length(); i++) {
                            try {
                                // A bad element is skipped, and the rest of the page is kept.
                                FriendEntry friendEntry = new FriendEntry(friendArray.getJSONObject(i));
                                if (friendEntry.userInfo != null) {
                                    friendEntries.add(friendEntry);
                                }
                            } catch (JSONException e) {
                                // ignore
                            }
                        }
                        callback.onResult(friendEntries);
                    } catch (JSONException e) {
                        callback.onResult(null);
                    }



                }
            });
    }
}
