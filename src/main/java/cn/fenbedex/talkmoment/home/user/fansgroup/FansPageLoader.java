/*
 * Feeds PagedDataLoader with a group's sessions: fetchPage shifts the page index down by one and
 * calls SessionApi, passing on the card list on success and null on error. Before the base class
 * sorts, each card's sortKey is set to its publish time.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import java.util.ArrayList;

import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;
import cn.fenbedex.talkmoment.home.user.SessionApi;

import unnamed.PageFetcher;
import unnamed.PagedDataLoader;
import unnamed.SortableItem;

public class FansPageLoader extends PagedDataLoader<RecommendCard> {

    private String groupId;

    FansPageLoader(final String groupId) {
        this.groupId = groupId;

        PageFetcher fetcher = new PageFetcher() {
            @Override
            public void fetchPage(long pageIndex, ResultCallback callback) {
                // A request for page 1 fetches SessionApi page 0.
                loadPage(pageIndex - 1, callback);
            }

            @Override
            public boolean isAscending() {
                return false;
            }

            @Override
            public boolean tryFetch(long pageIndex, ResultCallback callback) {
                return false;
            }
        };

        setSource(fetcher);
    }

    private void loadPage(long pageIndex, final ResultCallback callback) {
        SessionApi api = SessionApi.getInstance();
        api.getGroupSessionsByPublishedAt(groupId, pageIndex, null, new SessionApi.SessionListCallback() {
            @Override
            public void onSuccess(ArrayList<RecommendCard> sessions, long paginate) {
                // The paginate value is not passed on; only the card list reaches the loader.
                callback.onResult(sessions);
            }

            @Override
            public void onError(String message) {
                // Failures reach the loader as a null result, not as a separate error.
                callback.onResult(null);
            }
        });
    }

    @Override
    protected void sortList(ArrayList<SortableItem> items) {
        for (SortableItem itemModel : items) {
            if (itemModel instanceof RecommendCard) {
                RecommendCard albumModel = (RecommendCard) itemModel;
                // A publish time of 0 takes now(), which here is Long.MAX_VALUE. Cards published
                // at 1500 and at 0 get keys 1500 and Long.MAX_VALUE.
                if (albumModel.detail.getRoleInfo().getPublishedAt() == 0) {
                    albumModel.sortKey = now();
                } else {
                    albumModel.sortKey = albumModel.detail.getRoleInfo().getPublishedAt();
                }
            }
        }
        super.sortList(items);
    }

    @Override
    protected long now() {
        return Long.MAX_VALUE;
    }
}
