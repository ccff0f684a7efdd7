package cn.fenbedex.talkmoment.home.user;

import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;

import java.util.ArrayList;

import unnamed.PageFetcher;
import unnamed.PagedDataLoader;
import unnamed.SortableItem;

/**
 * Pages of sessions, newest first. A subclass names the list in loadPage and may choose the key
 * the cards are ordered and paged by. In search mode pages are numbered and keep the server order.
 */
public abstract class SessionFeed extends PagedDataLoader<RecommendCard> implements PageFetcher<RecommendCard> {

    public interface CountCallback {
        void onCount(long count);
    }

    protected boolean searchMode;
    protected int pageIndex;

    private CountCallback countCallback;
    /**
     * Cards received since the last reset, reported through countCallback after each page.
     */
    private long count;

    public SessionFeed(CountCallback callback) {
        this.countCallback = callback;
        setSource(this);
    }

    protected abstract void loadPage(long endTime, SessionApi.SessionListCallback callback);

    /**
     * The default key is the card's timestamp.
     */
    protected long getOrderKey(RecommendCard c) {
        return c.timestamp;
    }

    public boolean isBusy() {
        return !isReady();
    }

    @Override
    public void reset() {
        super.reset();
        pageIndex = 0;
        count = 0;
    }

    @Override
    public void fetchPage(long cursor, final ResultCallback<ArrayList<RecommendCard>> callback) {
        loadPage(cursor, new SessionApi.SessionListCallback() {
            @Override
            public void onSuccess(ArrayList<RecommendCard> cards, long endTime) {
                if (searchMode && !cards.isEmpty()) {
                    pageIndex++;
                }
                count += cards.size();
                if (countCallback != null) {
                    countCallback.onCount(count);
                }
                callback.onResult(cards);
            }

            @Override
            public void onError(String msg) {
                callback.onResult(null);
            }
        });
    }

    @Override
    public boolean tryFetch(long cursor, ResultCallback<ArrayList<RecommendCard>> callback) {
        return false;
    }

    @Override
    public boolean isAscending() {
        return false;
    }

    @Override
    protected void sortList(ArrayList<SortableItem> result) {
        for (SortableItem item : result) {
            RecommendCard card = (RecommendCard) item;
            card.sortKey = getOrderKey(card);
        }
        keepOrder = searchMode;
        super.sortList(result);
    }
}
