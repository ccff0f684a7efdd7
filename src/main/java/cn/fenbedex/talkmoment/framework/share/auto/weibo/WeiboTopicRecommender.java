/*
 * Tracks which ids have already been shown for a topic and filters a user's recent post cards
 * against them. The constructor fetches the stored id list for the topic key and fills shownIds.
 * recordId adds a new id locally and publishes it under the same key. fetchRecommendIds collects
 * card ids from the user's recent posts until a load returns nothing, then delivers those not in
 * shownIds. isLoaded tells callers whether the stored list has arrived yet.
 */
package cn.fenbedex.talkmoment.framework.share.auto.weibo;

import android.net.Uri;

import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;
import cn.fenbedex.talkmoment.home.user.SessionFeed;
import cn.fenbedex.talkmoment.home.user.UserPostListFragment;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;

import unnamed.ApiClient;
import unnamed.BackgroundWorker;
import unnamed.ClickGuard;
import unnamed.ListContracts;
import unnamed.RequestTask;

public class WeiboTopicRecommender {
    private String topic;
    private boolean loaded;
    private BackgroundWorker idTask;

    private final String idPrefix = "weibo_lego_id_";
    private ArrayList<Long> shownIds;

    public WeiboTopicRecommender(String topic) {
        this.topic = topic;
        idTask = new BackgroundWorker("WaWbShareRecommendIdTask");
        shownIds = new ArrayList<>();

        // The key is the prefix plus the URI-encoded topic, e.g. topic "a b" becomes
        // "weibo_lego_id_a%20b".
        String encodedTopic = idPrefix + Uri.encode(topic);
        // The limit is the largest long and the offset is 0, so one request asks for every stored
        // id from the start.
        ApiClient.get("http://api.service.example/message/detail?topic=" + encodedTopic + "&limit=" + Long.MAX_VALUE + "&offset=" + 0, new RequestTask() {
            @Override
            public void onError(String response) {
                JSONArray data = ClickGuard.parseArray(response);
                // A response that does not parse as an array leaves loaded false.
                if (data == null) {
                    return;
                }
                // Set before the empty check so that an empty stored list still counts as loaded.
                loaded = true;
                if (data.length() == 0) {
                    return;
                }
                for (int i = 0; i < data.length(); i++) {
                    try {
                        // An entry that cannot be read as a long is skipped by the empty catch;
                        // the other entries are still added.
                        shownIds.add(data.getLong(i));
                    } catch (JSONException e) {
                    }
                }
                loaded = true;
            }
        });
    }

    public void fetchRecommendIds(String userId, ResultCallback<ArrayList<Long>> callback) {
        final ArrayList<Long> list = new ArrayList<>();
        final UserPostListFragment.RecentPostSource source = new UserPostListFragment.RecentPostSource(userId, new SessionFeed.CountCallback() {
            @Override
            public void onCount(long count) {

            }
        });

        source.addListener(new ListContracts.DataListener() {
            @Override
            public void onData(ArrayList data) {
                // An empty delivery ends the paging: the ids gathered so far are filtered and the
                // callback runs once.
                if (data.size() == 0) {
                    callback.onResult(excludeKnownIds(list));
                    return;
                }
                for (int i = 0; i < data.size(); i++) {
                    // Each item is cast to RecommendCard, so any other item type throws here.
                    RecommendCard item = (RecommendCard) data.get(i);
                    list.add(item.cardId);
                }
                // Calls load again, so the listener keeps gathering ids until a call delivers an
                // empty list.
                source.load();

                idTask.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                    }
                }, 500);
            }

            @Override
            public void onStateChanged(boolean loading, boolean noMore) {
            }

            @Override
            public void onLoadStart() {
            }
        });
        // This starts the first load; the callback is only reached through the empty-data branch
        // above.
        source.load();
    }

    public void recordId(long id) {
        // Duplicates are dropped here, so each id is published at most once per instance.
        if (shownIds.contains(id)) {
            return;
        }
        shownIds.add(id);
        publishId(id);
    }

    public boolean hasId(long id) {
        return shownIds.contains(id);
    }

    private ArrayList<Long> excludeKnownIds(ArrayList<Long> data) {
        ArrayList<Long> result = new ArrayList<>();
        // The filter runs on a copy of shownIds. For example, data [5, 7, 9] with shownIds [7]
        // gives [5, 9], and repeated ids in data are kept.
        ArrayList<Long> recorded = new ArrayList<>(this.shownIds);

        Iterator<Long> iterator = data.iterator();
        while (iterator.hasNext()) {
            Long id = iterator.next();
            if (!recorded.contains(id)) {
                result.add(id);
            }
        }
        return result;
    }

    private void publishId(long id) {
        String encodedTopic = idPrefix + Uri.encode(topic);
        // The id is sent as a decimal string body, and the callback ignores the outcome, so
        // shownIds keeps the id whether or not the post succeeds.
        ApiClient.post("http://api.service.example/message/publish?topic=" + encodedTopic, id + "", new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception error, String content) {
            }
        });
    }


    public String getTopic() {
        return topic;
    }

    public boolean isLoaded() {
        return loaded;
    }
}
