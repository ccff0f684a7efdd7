/*
 * A fan-group list screen: a TitleBar2 header above a StateLayout that wraps a
 * FansGroupRecycleView and switches an empty state on or off. setProvider subscribes this view to
 * a PagedDataLoader and starts loading. Each page then arrives through onData and is appended,
 * while setData replaces the whole list. An empty page does not show the empty state at once. A
 * posted task shows it only if the adapter still holds nothing.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup.fansgrouplist;

import android.content.Context;
import android.widget.FrameLayout;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import java.util.ArrayList;

import unnamed.ListContracts;
import unnamed.PagedDataLoader;
import unnamed.StateLayout;
import unnamed.UiUtils;

public class FansGroupListView extends FrameLayout implements ListContracts.DataListener<FansGroup> {

    private TitleBar2 headerView;
    private WaRecycleView<FansGroup> recycleView;
    private StateLayout emptyView;

    private WaRecycleAdapter adapter;
    private PagedDataLoader<FansGroup> provider;
    private boolean hasLoaded;
    private boolean emptyChecked;
    /**
     * Checked when a non-empty page arrives; it is cleared once the list has scrolled to position
     * 0.
     */
    private boolean pendingScrollToTop;

    public void setData(ArrayList<FansGroup> data) {
        if (data == null || data.isEmpty()) {
            emptyView.setEmptyVisible(true);
        } else {
            emptyView.setEmptyVisible(false);
        }
        // Drops the footer before the items are replaced.
        recycleView.removeFooterView();

        adapter.clear();
        adapter.addAll(data);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        UiUtils.measureExact(headerView, w, 0);

        // The empty/content layout fills the height left below the header.
        UiUtils.measureExact(emptyView, w, h - headerView.getMeasuredHeight());

        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        UiUtils.layoutAt(headerView, 0, 0);
        UiUtils.layoutAt(emptyView, 0, headerView.getMeasuredHeight());
    }

    public void setProvider(PagedDataLoader<FansGroup> provider) {
        // Unsubscribes from the old loader so its later pages stop reaching this view. The new
        // provider must not be null, because it is dereferenced at once.
        if (this.provider != null) {
            this.provider.removeListener(this);
        }

        this.provider = provider;
        this.provider.addListener(this);
        this.provider.load();
    }

    protected FansGroupListView(Context context) {
        super(context);
        headerView = new TitleBar2(context);
        addView(headerView);
        recycleView = new FansGroupRecycleView(context);
        adapter = recycleView.getAdapter();
        emptyView = new StateLayout(context);
        emptyView.setContent(recycleView);
        addView(emptyView);
    }

    @Override
    public void onStateChanged(boolean loading, boolean hasMore) {


    }

    @Override
    public void onData(ArrayList<FansGroup> data) {
        if (data == null || data.isEmpty()) {
            // The check is deferred to a posted task, and the empty state appears only if the
            // adapter is still empty then. A list that already holds earlier pages stays visible.
            TalkUiManager.getInstance().post(new BaseTask() {
                @Override
                public void execute() {
                    if (adapter.size() == 0) {
                        emptyView.setEmptyVisible(true);
                    }
                    emptyChecked = true;
                }
            });

        } else {
            emptyView.setEmptyVisible(false);
            adapter.addAll(data);

            // Scrolls only after addAll, so position 0 exists when scrollToPosition runs.
            if (pendingScrollToTop) {
                recycleView.scrollToPosition(0);
                pendingScrollToTop = false;
            }
            hasLoaded = true;
        }
    }

    @Override
    public void onLoadStart() {
    }
}
