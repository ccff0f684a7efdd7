/*
 * Full-screen list page with a title bar on top and a state layout filling the rest. Each attach
 * shows the loading state and calls the FansGroupLoader again. As the loader's listener, it
 * switches the state layout to error or empty. A null page makes the footer show retry, and an
 * empty page makes it show the end marker. A non-empty page is appended to the adapter on
 * TalkUiManager's task queue, and the list scrolls to the top when that page is the first one.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.widget.FrameLayout;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.framework.yang.recycleview.LoadingFooterView;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import java.util.ArrayList;

import unnamed.ListContracts;
import unnamed.StateLayout;
import unnamed.UiUtils;

public class FansGroupListLayout extends FrameLayout implements ListContracts.DataListener {
    private FansGroupLoader loader;
    private WaRecycleView<FansGroup> listView;
    private TitleBar2 titleBar;
    private WaRecycleAdapter adapter;
    private LoadingFooterView emptyView;
    private StateLayout loadingView;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        loadingView.showLoading();
        loader.load();
    }

    @Override
    public void onStateChanged(boolean isEmpty, boolean isError) {
        if (isError) {
            loadingView.showError();
        } else {
            loadingView.setEmptyVisible(isEmpty);
        }
    }

    @Override
    public void onData(final ArrayList data) {
        if (data == null) {
            emptyView.showRetry();
        } else if (data.isEmpty()) {
            emptyView.showEnd();
        } else {
            // Read before the task is posted, so it reflects the adapter as it was before this
            // page was added.
            final boolean wasEmpty = adapter.isEmpty();
            TalkUiManager.getInstance().post(new BaseTask(data) {
                @Override
                public void execute() {
                    adapter.addAll((ArrayList) data);
                    if (wasEmpty) {
                        listView.scrollToPosition(0);
                    }
                }
            });
        }
    }

    @Override
    public void onLoadStart() {

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        // The title bar is measured first because its height is taken off the state layout's
        // height.
        UiUtils.measureExact(titleBar, width, 0);
        UiUtils.measureExact(loadingView, width, height - titleBar.getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        UiUtils.layoutAt(titleBar, 0, 0);
        UiUtils.layoutAt(loadingView, 0, titleBar.getMeasuredHeight());
    }

    protected FansGroupListLayout() {
        super(null);
    }
}
