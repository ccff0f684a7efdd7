/*
 * Loads a list page by page from a PageFetcher, tracking the next offset and notifying
 * DataListeners when each request starts and when its result arrives. The ready flag allows only
 * one request at a time. Loading stops after an empty page unless reloadAllowed is set. Each
 * response is checked against the time its request started, so answers that arrive after reset or
 * after a newer request are ignored.
 */
package unnamed;

import java.util.ArrayList;

import cn.fenbedex.corelib.core.ResultCallback;

public class PagedLoader<M> implements ListContracts.DataSource<M> {
    protected boolean ready = true;
    protected boolean exhausted = false;
    protected boolean reloadAllowed = false;
    protected boolean firstPage = true;

    protected PageFetcher<M> dataSource;
    protected long offset = -1;
    protected ArrayList<ListContracts.DataListener<M>> listeners = new ArrayList<>();
    private long requestTime;

    @Override
    public void load() {
        if (!ready || (exhausted && !reloadAllowed)) return;

        ready = false;

        // -1 means loading has never started, so the start offset comes from the getStartOffset
        // hook. reset sets the offset to 0, so the hook is not consulted again after a reset.
        if (offset == -1) {
            offset = getStartOffset();
        }

        requestPage(System.currentTimeMillis());
    }

    private void requestPage(long time) {
        requestTime = time;
        // With no source, the request is abandoned and ready is restored without any start
        // notification.
        if (dataSource == null) {
            ready = true;
            return;
        }

        notifyStarting();
        dataSource.fetchPage(offset, new ResultCallback<ArrayList<M>>() {
            @Override
            public void onResult(ArrayList<M> result) {
                // Drops stale answers. For example, reset sets requestTime to 0 while a fetch is
                // pending, and that fetch's callback then sees a mismatch and returns without
                // touching ready.
                if (requestTime != time) return;

                // A null result counts as a failure: listeners receive null, while the offset and
                // the exhausted flag stay unchanged, so the next load retries the same offset.
                if (result == null) {
                    dispatchResult(null);
                    ready = true;
                    return;
                }

                // The offset advances by the page size; for example, 40 plus 20 items gives 60.
                advanceOffset(result);
                dispatchResult(result);
                ready = true;
                if (result.isEmpty()) {
                    exhausted = true;
                }
            }
        });
    }

    private void advanceOffset(ArrayList<M> result) {
        offset += result.size();
    }

    private void dispatchResult(ArrayList<M> result) {
        notifyListeners(result);
    }

    private void notifyStarting() {
        for (ListContracts.DataListener<M> listener : listeners) {
            if (listener != null) {
                listener.onLoadStart();
            }
        }
    }

    private void notifyListeners(ArrayList<M> result) {
        for (ListContracts.DataListener<M> listener : listeners) {
            if (listener == null) continue;

            listener.onData(result);

            // State is reported only until the first non-null result. The arguments are whether
            // the page is empty and whether it failed.
            if (firstPage) {
                boolean empty = result == null || result.isEmpty();
                listener.onStateChanged(empty, result == null);
            }
        }

        // A failure leaves firstPage true, so the next attempt still reports its state.
        if (result != null) {
            firstPage = false;
        }
    }

    @Override
    public void addListener(ListContracts.DataListener<M> listener) {
        // Duplicate listeners are ignored, so no listener is called twice per event.
        if (listeners.contains(listener)) {
            return;
        }

        listeners.add(listener);
    }

    @Override
    public void removeListener(ListContracts.DataListener<M> listener) {
        listeners.remove(listener);
    }

    public void setDataSource(PageFetcher<M> source) {
        this.dataSource = source;
    }

    @Override
    public void reset() {
        offset = 0;
        requestTime = 0;
        ready = true;
        exhausted = false;
        firstPage = true;
    }

    protected long getStartOffset() {
        return 0;
    }
}
