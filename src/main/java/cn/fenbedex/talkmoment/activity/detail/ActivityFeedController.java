/*
 * Loads an activity's post cards page by page for the paged loader it extends. Its page source
 * calls SessionApi with the page number and activity id, and passes a success as the card list and
 * a failure as null. keepOrder is set, and sortList sets each card's sort key to its card id
 * before the loader's own sort.
 */
package cn.fenbedex.talkmoment.activity.detail;

import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;
import cn.fenbedex.talkmoment.home.user.SessionApi;

import java.util.ArrayList;

import unnamed.PagedDataLoader;
import unnamed.PageFetcher;
import unnamed.SortableItem;

public class ActivityFeedController extends PagedDataLoader<RecommendCard> {

    public ActivityFeedController(final int activityId) {
        keepOrder = true;

        setSource(new PageFetcher() {
            @Override
            public void fetchPage(long currentPage, final ResultCallback callback) {
                SessionApi.getActivitySessions(currentPage, activityId, new SessionApi.SessionListCallback() {
                    @Override
                    public void onSuccess(final ArrayList<RecommendCard> data, final long nextPage) {
                        // nextPage is dropped; only the card list reaches the loader.
                        callback.onResult(data);
                    }

                    @Override
                    public void onError(final String errMsg) {
                        // The error text is dropped, and null is the failure signal that
                        // ActivityDetailView.onData turns into a retry footer.
                        callback.onResult(null);
                    }
                });
            }

            @Override
            public boolean tryFetch(long pageId, ResultCallback resultCallback) {
                // Always returns false, so this source offers no fetch through this path.
                return false;
            }

            @Override
            public boolean isAscending() {
                return false;
            }
        });

    }

    @Override
    protected void sortList(ArrayList<SortableItem> data) {
        for (SortableItem sortableItem : data) {
            if (sortableItem instanceof RecommendCard) {
                RecommendCard card = (RecommendCard) sortableItem;
                // Cards are ordered by card id; items that are not RecommendCard keep their
                // existing key.
                card.sortKey = card.cardId;
            }
        }
        super.sortList(data);
    }

    @Override
    protected long now() {
        // Reports the largest long as the current time to the loader.
        return Long.MAX_VALUE;
    }
}
