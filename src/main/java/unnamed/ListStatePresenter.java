/*
 * Turns data-source events into visible states on a StateLayout and a list footer. Subclasses
 * supply isContentEmpty. While it returns true, the full-screen loading, error or empty views are
 * used; otherwise the footer shows loading, retry or end. bind switches the source this presenter
 * listens to, and the first non-empty page scrolls the list to the top once.
 */
package unnamed;

import cn.fenbedex.talkmoment.framework.yang.recycleview.LoadingFooterView;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;

import java.util.ArrayList;

public abstract class ListStatePresenter implements ListContracts.DataListener {
    private LoadingFooterView listView;
    private StateLayout stateView;
    private WaRecycleView recyclerView;
    /**
     * This stays true until a non-empty page arrives, and it gates the one-time scroll to the top.
     */
    private boolean firstLoad = true;


    private ListContracts.DataSource provider;

    public ListStatePresenter(LoadingFooterView listView, StateLayout stateView) {
        this.listView = listView;
        this.stateView = stateView;
    }

    public void bind(ListContracts.DataSource provider) {
        // On a rebind, firstLoad is recomputed: it becomes true only if the list is empty or no
        // list is set, so only a fresh list is scrolled to the top again.
        if (this.provider != null) {
            this.firstLoad = true;
            if (recyclerView != null) {
                firstLoad = recyclerView.getAdapter().isEmpty(); // 是否为第一次
            }
            // Unregistering from the old source stops it from driving these views.
            this.provider.removeListener(this);
        }
        this.provider = provider;
        this.provider.addListener(this);

    }

    public void setRecyclerView(WaRecycleView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public abstract boolean isContentEmpty();

    @Override
    public void onStateChanged(boolean empty, boolean error) {

    }

    @Override
    public void onLoadStart() {
        if (isContentEmpty()) {
            stateView.showLoading();
            listView.hideState();
        } else {
            stateView.setEmptyVisible(false);
            listView.showLoading();
        }
    }

    @Override
    public void onData(ArrayList result) {
        // Null means the fetch failed: the loader dispatches null when both the fetch and its
        // fallback fail.
        if (result == null) {
            if (isContentEmpty()) {
                stateView.showError(); // 覆盖RecyclerView
                listView.hideState();
            } else {
                stateView.setEmptyVisible(false);
                listView.showRetry();
            }
            return;
        }
        // An empty list means there are no more items.
        if (result.isEmpty()) {
            if (isContentEmpty()) {
                stateView.setEmptyVisible(true);
                listView.hideState();
            } else {
                stateView.setEmptyVisible(false);
                listView.showEnd(); // 展示全部加载完毕
            }
            return;
        }
        stateView.setEmptyVisible(false);
        // After a non-empty page, the footer returns to its loading state for the next page.
        listView.showLoading();
        // Example: the first page after bind scrolls the list to position 0, and later pages leave
        // the scroll position alone.
        if (firstLoad) {
            if (recyclerView != null) {
                recyclerView.scrollToPosition(0);
            }
            firstLoad = false;
        }
    }
}
