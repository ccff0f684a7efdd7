/*
 * Coordinates two loaders behind one PagingListener: a first-page loader that also serves
 * refreshes, and a follow-on loader for later pages. Data from the first-page loader decides the
 * follow-on loader's state. A short page marks it exhausted. A full page resets it and gives it a
 * cursor taken from the last item's sort value. loadedCount is raised only by the first non-empty
 * first page, and it gates next-page loads. currentSource records which loader last started, and
 * retry logic reads it. setListener and setSources must both run before any load.
 */
package cn.fenbedex.talkmoment.home.user.profile.data;

import java.util.ArrayList;

import unnamed.ListContracts;
import unnamed.PagedDataLoader;
import unnamed.SortableItem;

public class PagingDataProvider<M extends SortableItem> {
    private ListDataSource<M> firstPageSource;
    private PagedDataLoader<M> nextPageSource;

    /**
     * Stays zero until a first page with items arrives. While it is zero, first-page data is
     * handled as an initial load and loadNextPage does nothing.
     */
    private int loadedCount;

    private PagedDataLoader<M> currentSource;


    private PagingListener<M> listener;

    
    public void setListener(PagingListener<M> listener) {
        this.listener = listener;
    }

    public void setSources(ListDataSource<M> firstPageSource, PagedDataLoader<M> nextPageSource) {
        this.firstPageSource = firstPageSource;
        this.nextPageSource = nextPageSource;

        firstPageSource.addListener(new ListContracts.DataListener<M>() {

            @Override
            public void onLoadStart() {

            }

            @Override
            public void onData(ArrayList<M> data) {
                if (loadedCount == 0) { // 第一次加载
                    if (data == null) {
                        listener.onFirstPage(true, true);
                        return;
                    }
                    if (data.isEmpty()) {
                        listener.onFirstPage(true, false);
                        return;
                    }
                    // Only the initial non-empty page adds to this, so later refreshes take the
                    // else branch below.
                    loadedCount+=data.size();

                    listener.onFirstPage(false, false);

                    //可能存在第一次就加载完了的情况
                    if (data.size() < 10) {
                        nextPageSource.markExhausted(true);
                        listener.onNextPage(new ArrayList<M>(), true);
                    } else { // 正常的重启第二页
                        nextPageSource.reset();
                        // The last item's sort value becomes the point where the next page starts.
                        nextPageSource.setCursor(data.get(data.size() - 1).getSortValue());
                    }

                    if (!data.isEmpty()) {
                        // hasNext is true only for exactly 10 items.
                        listener.onUpdate(data, data.size() == 10);
                    }
                } else {
                    if (data == null) { // 刷新失败
                        listener.onUpdateErr();
                        return;
                    }
                    // On refresh, only a full page of 10 resets the follow-on cursor. A shorter
                    // page leaves the follow-on loader as it was.
                    boolean hasNext = data.size() == 10;
                    if (hasNext) {
                        nextPageSource.reset();
                        nextPageSource.setCursor(data.get(data.size() - 1).getSortValue());
                    }
                    listener.onUpdate(data, hasNext);//刷新成功
                }
            }

            @Override
            public void onStateChanged(boolean isLoading, boolean isExhausted) {

            }
        });

        nextPageSource.addListener(new ListContracts.DataListener<M>() {
            @Override
            public void onLoadStart() {

            }

            @Override
            public void onData(ArrayList<M> data) {
                if (data == null) {
                    listener.onNextErr();
                    return;
                }
                // The flag is true when fewer than 10 items arrived.
                listener.onNextPage(data, data.size() < 10);
            }

            @Override
            public void onStateChanged(boolean isLoading, boolean isExhausted) {

            }
        });

        // Starts on the first-page loader, so the first refresh checks that loader's readiness.
        currentSource = this.firstPageSource;
    }

    public void refresh() {
        if (!currentSource.isReady()) {
            // 当前源未就绪时不刷新
            return;
        }
        currentSource = firstPageSource;
        currentSource.load();
    }

    public void loadNextPage() {
        // Ignored until a first page has delivered items, or while the last-started loader is not
        // ready.
        if (loadedCount ==0|| !currentSource.isReady()) {
            return;
        }
        currentSource = nextPageSource;
        currentSource.load();
    }

    public boolean isOnFirstPage() {
        return currentSource == firstPageSource;
    }


}
