/*
 * Wraps a recycler view in pull-to-refresh and drives a PagingDataProvider from it. A pull or
 * update() refreshes the first page, and the footer's action or nextPage() loads the next one.
 * Each provider callback is reposted as a task through TalkUiManager. There it may stop the
 * refresh spinner, change the footer state or show a toast, and it may then forward to the
 * optional outside listener. setProviders must be called before any refresh or page load, because
 * the provider has no loaders until then.
 */
package cn.fenbedex.talkmoment.home.user.profile.data;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.INoProGuard;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.card_feature.flow.TopicFlowCallbacks;
import cn.fenbedex.talkmoment.framework.yang.recycleview.LoadingFooterView;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;

import java.util.ArrayList;

import unnamed.PagedDataLoader;
import unnamed.SortableItem;

public class WaUpdateAndFetchLayout<M extends SortableItem> extends SwipeRefreshLayout implements INoProGuard {

    /**
     * Lets the owner veto a swipe refresh: returning true skips the provider refresh.
     */
    public interface RefreshInterceptor {
        boolean intercept();
    }

    /**
     * Created with the layout, so the constructor can attach its listener before any loaders are
     * set.
     */
    private PagingDataProvider<M> mDataProvider = new PagingDataProvider<>();

    private PagingListener<M> mProviderListener;

    private RefreshInterceptor mRefreshListener;

    private LoadingFooterView mFooterView;

    public WaUpdateAndFetchLayout(@NonNull Context context, WaRecycleView mRecycleView) {
        super(context);

        mDataProvider.setListener(new PagingListener<M>() {
            @Override
            public void onFirstPage(boolean isEmpty, boolean hasNext) {
                // Every callback below is handed to TalkUiManager as a task rather than touching
                // views directly.
                TalkUiManager.getInstance().post(new BaseTask() {
                    @Override
                    public void execute() {
                        setRefreshing(false);
                        // An empty first page hides the footer. Otherwise the footer shows
                        // loading, ready for the next page.
                        if (isEmpty) {
                            mFooterView.hideState();
                        } else {
                            mFooterView.showLoading();
                        }
                        if (mProviderListener != null) {
                            mProviderListener.onFirstPage(isEmpty, hasNext);
                        }
                    }
                });
            }

            @Override
            public void onUpdate(ArrayList<M> models, boolean hasNext) {
                TalkUiManager.getInstance().post(new BaseTask() {
                    @Override
                    public void execute() {
                        setRefreshing(false);
                        // An empty refresh result shows a "no updates" toast but is still
                        // forwarded.
                        if (models.isEmpty()) {
                            TalkUiManager.getInstance().showResultToast("没有更新");
                        }
                        if (mProviderListener != null) {
                            mProviderListener.onUpdate(models, hasNext);
                        }
                    }
                });
            }

            @Override
            public void onUpdateErr() {
                TalkUiManager.getInstance().post(new BaseTask() {
                    @Override
                    public void execute() {
                        // A refresh failure only ends the spinner and shows a toast. The outside
                        // listener is not told.
                        setRefreshing(false);
                        TalkUiManager.getInstance().showRedToast("更新失败，请稍后重试");
                    }
                });
            }

            @Override
            public void onNextPage(ArrayList<M> models, boolean hasMore) {
                TalkUiManager.getInstance().post(new BaseTask() {
                    @Override
                    public void execute() {
                        if (mProviderListener != null) {
                            mProviderListener.onNextPage(models, hasMore);
                        }
                        // The provider passes true when fewer than 10 items arrived, and then the
                        // footer switches to its end state. Otherwise the footer keeps its current
                        // state.
                        if (hasMore) {
                            mFooterView.showEnd();
                        }
                    }
                });
            }

            @Override
            public void onNextErr() {
                TalkUiManager.getInstance().post(new BaseTask() {
                    @Override
                    public void execute() {
                        // A failed next page leaves a retry footer, and its action below calls
                        // loadNextPage again.
                        mFooterView.showRetry();
                    }
                });
            }
        });
        // Assigned after the provider listener is set, which reads the footer only inside callback
        // tasks.
        mFooterView = new LoadingFooterView(context);
        mFooterView.setActionInterface(new TopicFlowCallbacks.ActionCallback() {
            @Override
            public void onAction() {
                // The footer's action, whether load-more or retry, always requests the next page.
                mDataProvider.loadNextPage();
            }
        });
        mFooterView.hideState();
        mRecycleView.setFooterView(mFooterView);
        addView(mRecycleView);


        setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (mRefreshListener != null) {
                    // A true result from the interceptor stops the refresh before the provider
                    // sees it.
                    if (mRefreshListener.intercept()) return;
                }
                mDataProvider.refresh();
            }
        });
    }

    public void setProviders(ListDataSource<M> FirstPageSource, PagedDataLoader<M> followingPageSource) {
        mDataProvider.setSources(FirstPageSource, followingPageSource);
    }

    public void setProviderListener(PagingListener<M> providerListener) {
        mProviderListener = providerListener;
    }

    public void setRefreshListener(RefreshInterceptor refreshListener) {
        mRefreshListener = refreshListener;
    }


    public void update(){
        mDataProvider.refresh();
    }

    public void nextPage(){
        mDataProvider.loadNextPage();
    }

    /**
     * Repeats whichever kind of load last started, judged by the provider's current loader.
     */
    public void retry(){
        if (mDataProvider.isOnFirstPage()) {
            mDataProvider.refresh();
        } else {
            mDataProvider.loadNextPage();
        }
    }



}
