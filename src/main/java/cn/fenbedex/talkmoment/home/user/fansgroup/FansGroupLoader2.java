/*
 * Pages through the group search endpoint for one user, optionally filtered by a keyword, and
 * reports to a LoadListener. The first request returns sectioned results that FansGroupSections
 * turns into one display list with header rows. Later requests return only more joined groups,
 * appended from the running offset. The fields ready, refreshed, exhausted and requestTime
 * together allow one request at a time, choose first or next page, and drop replies to superseded
 * requests.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.fenbedex.talkmoment.AppSettings;

import unnamed.ApiClient;
import unnamed.ClickGuard;

public class FansGroupLoader2 {

    private String keyword;
    private boolean refreshed;

    private int offset;
    private boolean exhausted;

    private int targetUid;

    /**
     * Token of the newest request. A reply is used only if the timestamp it captured still equals
     * this field, so a search restarted by resetState silences older replies.
     */
    private long requestTime; // 记录每次请求的唯一时间戳，只让最近的一次回调
    /**
     * False while a request is in flight. load returns early until the matching reply sets it
     * back.
     */
    private boolean ready;
    private LoadListener listener;

    private int toppedCount;

    public FansGroupLoader2(int uid, LoadListener listener) {
        resetState();
        this.targetUid = uid;
        this.listener = listener;
    }

    public void search(String keyword) {
        resetState();
        load(keyword);
    }

    public void retry() {
        load(this.keyword);
    }

    /**
     * Taking a fresh timestamp here invalidates any reply still in flight, before the new search
     * sends anything.
     */
    private void resetState() {
        requestTime = System.currentTimeMillis();
        refreshed = false;
        ready = true;
        exhausted = false;
        offset = 0;
        toppedCount = 0;
    }

    /**
     * A blocked call is dropped, not queued. This covers a request in flight or a finished
     * listing. retry therefore does nothing while a request is pending.
     */
    private void load(String keyword) {
        if (!ready || exhausted) {
            return;
        }
        ready = false;
        this.keyword = keyword;
        if (!refreshed) {
            loadFirstPage(keyword);
        } else {
            loadNextPage(keyword);
        }
    }

    private void loadFirstPage(String keyword) {
        requestGroups(keyword, System.currentTimeMillis(), true);
    }

    private void loadNextPage(String keyword) {
        requestGroups(keyword, System.currentTimeMillis(), false);
    }

    private void requestGroups(String keyword, final long time, final boolean firstPage) {
        this.requestTime = time;
        // String.valueOf turns a null keyword into the text "null" rather than failing.
        String encodedKeyword = String.valueOf(keyword);
        try {
            encodedKeyword = URLEncoder.encode(encodedKeyword, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        String url = "https://api.example/group/user/search?version=002"
                + "&" + "keywords=" + encodedKeyword
                + "&" + "limit=" + 10
                + "&" + "offset=" + offset
                + "&" + "uid=" + AppSettings.getUid();
        // other_uid is added only when viewing someone else, which also changes the header titles
        // FansGroupSections uses.
        if (targetUid != AppSettings.getUid()) {
            url += "&other_uid=" + targetUid;
        }
        ApiClient.get(url, new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String body) {
                if (time != requestTime) {
                    return;
                }
                // ready is restored before parsing, so a failure below still allows retry.
                ready = true;

                JSONObject json = ClickGuard.parseObject(body);
                if (json == null) {
                    // A missing or unparsable body, or a JSON error below, reports onLoadFinished.
                    listener.onLoadFinished(firstPage);
                    return;
                }

                try {
                    if (firstPage) {
                        FansGroupSections result = new FansGroupSections(targetUid == AppSettings.getUid());

                        // hosted_groups is required. Without it the first page ends in the catch,
                        // which reports onLoadFinished.
                        JSONArray hostedGroupArray = json.getJSONArray("hosted_groups");
                        result.setHostedGroups(FansGroupManager.parseGroupArray(hostedGroupArray));

                        JSONArray managedGroupArray = json.optJSONArray("audited_groups");
                        result.setAuditedGroups(FansGroupManager.parseGroupArray(managedGroupArray));

                        JSONArray allGroups = json.optJSONArray("joined_groups");
                        ArrayList<FansGroup> allGroupsList = FansGroupManager.parseGroupArray(allGroups);

                        result.setJoinedGroups(allGroupsList);
                        result.joinedCount = json.optInt("joined_count");
                        // Only joined groups count toward offset. Hosted, audited and topped
                        // groups are separate sections and are not paged.
                        offset = allGroupsList.size();
                        refreshed = true;

                        // Parsed before the list is built, so the delivered list has the topped
                        // section. This also feeds getToppedCount.
                        JSONArray toppedGroupArray = json.optJSONArray("topped_groups");
                        ArrayList<FansGroup> toppedGroups = FansGroupManager.parseGroupArray(toppedGroupArray);
                        result.setToppedGroups(toppedGroups);
                        toppedCount = toppedGroups.size();
                        listener.onGroupsLoaded(result.buildDisplayList());
                    } else {
                        JSONArray groups = json.optJSONArray("joined_groups");
                        ArrayList<FansGroup> api_groups = FansGroupManager.parseGroupArray(groups);
                        // For example, a first page with 10 joined groups sets offset to 10, and a
                        // next page of 7 makes it 17.
                        offset += api_groups.size();

                        // Only an empty later page ends paging. A short first page does not mark
                        // the listing exhausted.
                        if(api_groups.isEmpty()){
                            exhausted = true;
                        }else{
                            exhausted = false;
                        }
                        listener.onMoreGroupsLoaded(api_groups);
                    }
                } catch (JSONException e2) {
                    listener.onLoadFinished(firstPage);
                }
            }
        });
    }

    public int getToppedCount(){
        return toppedCount;
    }
    

    /**
     * onGroupsLoaded receives the full display list, header rows included. onMoreGroupsLoaded
     * receives plain groups to append. onLoadFinished signals a failed or empty reply for the
     * given page kind.
     */
    interface LoadListener{
        void onGroupsLoaded(ArrayList<FansGroup> groups);
        void onMoreGroupsLoaded(ArrayList<FansGroup> groups);
        void onLoadFinished(boolean firstPage);
    }

}
