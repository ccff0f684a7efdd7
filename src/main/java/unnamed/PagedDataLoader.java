/*
 * Loads a list page by page from a PageFetcher, keyed by a long cursor, and pushes each result to
 * its DataListeners. load uses the ready flag to block overlapping requests, and stops once an
 * empty page has marked the list exhausted. Each fetch is stamped with its start time, so
 * callbacks from requests superseded by reset, setCursor, clearListeners or a newer fetch are
 * dropped. A null page triggers the fetcher's fallback tryFetch, and a final failure is reported
 * as null. Non-empty pages move the cursor to their extreme sort value and are sorted unless
 * keepOrder is set.
 */
package unnamed;

import cn.fenbedex.corelib.core.ResultCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * 分页加载数据的基类
 */
public class PagedDataLoader<M extends SortableItem> implements ListContracts.DataSource<M> {

    protected PageFetcher<M> source;
    /**
     * When true, pages keep the fetcher's order, and the cursor still advances.
     */
    protected boolean keepOrder;

    /**
     * This is false while a request is outstanding, and load does nothing then.
     */
    protected boolean ready = true;
    protected boolean exhausted = false;
    /**
     * When true, load keeps fetching even after the list is exhausted.
     */
    protected boolean loadWhenExhausted = false;
    /**
     * This stays true until a non-null result is delivered, and while it is true listeners also
     * receive onStateChanged.
     */
    protected boolean firstNotify = true;

    /**
     * Long.MIN_VALUE means there is no cursor yet, and load replaces it with the current time.
     */
    protected long cursor = Long.MIN_VALUE;
    protected ArrayList<ListContracts.DataListener> listeners = new ArrayList<ListContracts.DataListener>();

    @Override
    public void load() {
        if (!ready || (exhausted && !loadWhenExhausted)) {
            return;
        }
        ready = false;
        // Example: the first load after reset fetches with the cursor set to the current time in
        // milliseconds.
        if (cursor == Long.MIN_VALUE) {
            cursor = now();
        }
        fetch(System.currentTimeMillis());
    }

    public boolean isReady() {
        return ready;
    }

    public void markExhausted(boolean loadWhenExhausted) {
        // This only sets exhausted, so later loads return early unless the loadWhenExhausted field
        // is true.
        exhausted = true;
    }

    public boolean isExhausted() {
        return exhausted;
    }

    public void setCursor(long cursor) {
        this.cursor = cursor;
        // Changing lastLoadTime drops any pending callback, and restoring ready lets the next load
        // use this cursor.
        lastLoadTime = System.currentTimeMillis();
        ready = true;
    }

    protected long now() {
        return System.currentTimeMillis();
    }

    private long lastLoadTime;

    private void fetch(final long time) {
        lastLoadTime = time;
        // With no fetcher, load only restores ready, and listeners are not notified.
        if (source == null) {
            ready = true;
            return;
        }
        notifyLoadStart();

        source.fetchPage(cursor, new ResultCallback<ArrayList<M>>() {
            @Override
            public void onResult(ArrayList<M> result) {
                // A changed lastLoadTime marks the response as stale, so it is dropped without
                // touching ready.
                if (lastLoadTime != time) {
                    return;
                }
                if (result == null) {
                    // When tryFetch returns false, no callback will come, so ready is restored and
                    // null is dispatched here instead.
                    if (!source.tryFetch(cursor, new ResultCallback<ArrayList<M>>() {
                        @Override
                        public void onResult(ArrayList<M> result) {
                            if (lastLoadTime != time) {
                                return;
                            }
                            ready = true;
                            if (result == null) {
                                dispatch(null);
                            } else {
                                // Fallback results are delivered as they come: unsorted, with the
                                // cursor unchanged, and an empty list does not mark the loader
                                // exhausted.
                                dispatch((ArrayList) result);
                            }
                        }
                    })) {
                        ready = true;
                        dispatch(null);
                    }
                } else {
                    // Sorting happens first, so listeners see the ordered list with the cursor
                    // already advanced.
                    sortList((ArrayList) result);
                    ready = true;
                    dispatch((ArrayList) result);
                    // exhausted is set only after dispatch, so listeners handling this empty page
                    // still see isExhausted as false.
                    if (result.isEmpty()) {
                        exhausted = true;
                    }
                }
            }
        });
    }

    private void dispatch(ArrayList<SortableItem> sortables) {
        notifyListeners(sortables);
    }

    private void notifyLoadStart() {
        for (ListContracts.DataListener l : listeners) {
            if (l == null) continue;
            l.onLoadStart();
        }
    }

    private void notifyListeners(ArrayList<SortableItem> result) {
        for (ListContracts.DataListener l : listeners) {
            if (l == null) continue;
            l.onData(result);
            if (firstNotify) {
                l.onStateChanged(result == null || result.isEmpty(), result == null);
            }
        }
        // Null results leave firstNotify true, so a later success still reports its state.
        if (result != null) {
            firstNotify = false;
        }
    }

    @Override
    public void addListener(ListContracts.DataListener<M> listener) {
        // Duplicate listeners are ignored, so each one gets a single call per event.
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
    }

    @Override
    public void removeListener(ListContracts.DataListener<M> listener) {
        listeners.remove(listener);
    }

    public void setSource(PageFetcher source) {
        this.source = source;
    }

    private void updateCursor(long val) {
        // The first value seeds the cursor, and after that descending lists keep the minimum and
        // ascending lists the maximum. Example: descending, with cursor 500 and page values 420 to
        // 480, moves the cursor to 420.
        if (cursor == Long.MIN_VALUE) {
            cursor = val;
        }
        if(!isAscending()) {
            this.cursor = Math.min(val, cursor);
        } else {
            this.cursor = Math.max(val, cursor);
        }
    }

    @Override
    public void reset() {
        cursor = Long.MIN_VALUE;
        ready = true;
        exhausted = false;
        firstNotify = true;
        // -1 matches no time stamp, so any pending callback is discarded.
        lastLoadTime = -1;
    }

    public void clearListeners() {
        listeners.clear();
        // A new stamp also discards in-flight callbacks, and ready is left unchanged.
        lastLoadTime = System.currentTimeMillis();
    }

    protected void sortList(ArrayList<SortableItem> result) {
        if (result == null || result.size() == 0) {
            return;
        }
        if (result.size() == 1) {
            updateCursor(result.get(0).getSortValue());
        }
        // Despite its name, max holds the minimum when the list is descending.
        long max = result.get(0).getSortValue();
        for (int i = 0; i < result.size(); i ++) {
            SortableItem t = result.get(i);
            if (isAscending()) {
                max = Math.max(max, t.getSortValue());
            } else {
                max = Math.min(max, t.getSortValue());
            }
        }
        updateCursor(max);
        if(keepOrder) {
            return;
        }
        // This comparator puts larger sort values first whatever isAscending returns. Example: 3,
        // 9, 5 become 9, 5, 3.
        Collections.sort(result, new Comparator<SortableItem>() {
            @Override
            public int compare(SortableItem lhs, SortableItem rhs) {
                if (lhs.getSortValue() == rhs.getSortValue()) {
                    return 0;
                } else {
                    return lhs.getSortValue() - rhs.getSortValue() < 0 ? 1 + 2 * 0 : 2 * 0 + (-1);
                }
            }
        });    
    }

    // 是否按照时间由小到大顺序加载，即第一页是最小时间
    protected boolean isAscending() {
        // This delegates to the fetcher, so source must be non-null.
        return source.isAscending();
    }

}
