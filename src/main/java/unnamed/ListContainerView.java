/*
 * Wraps a recycler view in a StateLayout and connects a paging data source to the loading, empty,
 * error and footer states. bind installs the list as the state layout's content and attaches the
 * shared loading footer. setProvider then registers the ListStatePresenter as the source's
 * listener and starts a load. The error view's retry button and the footer's action both call load
 * on the current source.
 */
package unnamed;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;

import cn.fenbedex.talkmoment.card_feature.flow.TopicFlowCallbacks;
import cn.fenbedex.talkmoment.framework.yang.recycleview.LoadingFooterView;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;

public class ListContainerView extends FrameLayout {

    private ListStatePresenter presenter;
    private StateLayout stateLayout;
    private ListContracts.DataSource provider;
    private WaRecycleView recyclerView;

    public ListContainerView(@NonNull Context context) {
        super(context);
        stateLayout = new StateLayout(context);
        // 点击重新尝试加载
        stateLayout.setOnRetryListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Retry taps are ignored until a source has been set through bind or setProvider.
                if (provider == null) return;
                provider.load();

            }
        });

        addView(stateLayout);

        footerView = new LoadingFooterView(context);
        footerView.setActionInterface(new TopicFlowCallbacks.ActionCallback() {
            @Override
            public void onAction() {
                if (provider == null) return;
                provider.load();
            }
        });

        // The presenter chooses between full-screen and footer states by whether the list adapter
        // is empty. With no recycler bound, it treats the content as empty.
        presenter = new ListStatePresenter(footerView, stateLayout) {
            @Override
            public boolean isContentEmpty() {

                if (recyclerView == null) {
                    return true;
                }
                return recyclerView.getAdapter().isEmpty();
            }
        };
    }

    private LoadingFooterView footerView;

    public void bind(WaRecycleView recyclerView, ListContracts.DataSource provider) {
        this.recyclerView = recyclerView;
        // setContent puts the list at index 0, beneath the state overlays.
        stateLayout.setContent(this.recyclerView);
        recyclerView.setFooterView(footerView);
        // The footer starts with no state shown until the first load notification arrives.
        footerView.hideState();
        // This must be set before setProvider so that the presenter's rebind check and
        // scroll-to-top act on this list.
        presenter.setRecyclerView(recyclerView);
        this.setProvider(provider);
    }

    public void setProvider(ListContracts.DataSource provider) {
        this.provider = provider;
        // A null source makes the retry and footer actions do nothing.
        if (this.provider == null) return;

        presenter.bind(provider);

        // Each non-null source triggers an immediate load.
        this.provider.load();
    }

}
