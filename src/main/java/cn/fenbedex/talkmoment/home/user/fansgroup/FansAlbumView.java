/*
 * Shows a group's album as a scrolling list on a black background under a translucent title bar.
 * loadData creates a FansPageLoader whose pages arrive in onData, are split by SessionApi into
 * RecommendCard items and are appended to the adapter. The scroll listener asks the same loader
 * for the next page whenever the last row is visible. getViewType inspects the first chat item of
 * each card to pick an image card, a video card or an empty row. The list and the title bar both
 * sit at the top-left, so a spacer header the height of the status and title bars keeps the first
 * card below the bar.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.ui.ViewUtil;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;
import cn.fenbedex.talkmoment.chat.ChatMessage;
import cn.fenbedex.talkmoment.chat.data.ChatItemModel;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.home.user.SessionApi;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import java.util.ArrayList;
import java.util.List;

import unnamed.ListContracts;
import unnamed.UiUtils;

public class FansAlbumView extends FrameLayout {

    private FansPageLoader loader;
    private WaRecycleView recycleView;
    /**
     * Checked by the scroll listener before each load(); onData sets it to true on every delivery.
     */
    private boolean canLoadMore = true;
    private String groupId;
    private WaRecycleAdapter adapter;
    private TitleBar2 titleBar;

    public FansAlbumView(@NonNull Context context, String gid) {
        super(context);

        groupId = gid;

        this.setBackgroundColor(0xFF000000);
        recycleView = new WaRecycleView<RecommendCard>(this.getContext()) {
            @Override
            protected WaBaseRecycleItem getItemView(ViewGroup viewGroup, int i) {
                // View type 0 maps to image cards and 1 to video and web cards. Anything else
                // (getViewType returns -1) gets a row whose onModelChanged does nothing, so
                // unsupported cards take a position but show no content.
                if (i == 0) {
                    return new WaImagesFlowCard(getContext(), mAdapter);
                } else if (i == 1) {
                    return new WaVideoFlowCard(getContext());
                } else {
                    return new WaBaseRecycleItem(getContext()) {
                        @Override
                        protected void onModelChanged(Object o) {

                        }
                    };
                }
            }

            @Override
            protected int getViewType(int position) {
                // Only the first item of the card's message decides the type. For example, a first
                // item of type multi_image gives 0 and full_webview gives 1; a missing message,
                // item list or item gives -1.
                ChatMessage message = mAdapter.get(position).message;
                if (message == null) {
                    return -1;
                }
                if (message.items == null || message.items.size() == 0) {
                    return -1;
                }
                ChatItemModel item = (ChatItemModel) message.items.get(0);
                if (item == null) {
                    return -1;
                }
                if (item.type.equals("image") || item.type.equals("multi_image")) {
                    return 0;
                } else {
                    if (item.type.equals("video") || item.type.equals("webview") || item.type.equals("full_webview")) {
                        return 1;
                    } else {
                        return -1;
                    }
                }
            }
        };

        //滚动监听
        recycleView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The cast assumes WaRecycleView uses a LinearLayoutManager.
                LinearLayoutManager layoutManager = (LinearLayoutManager)recycleView.getLayoutManager();
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                //加载更多
                if (lastVisibleItem == adapter.getItemCount() - 1) {
                    if (canLoadMore) {
                        loader.load();
                    }
                }
            }
        });

        adapter = recycleView.getAdapter();
        this.addView(recycleView);

        // The spacer height is the sum of the status bar and title bar heights, used for both
        // width and height; for example 60 px plus 144 px gives a 204 px square.
        int sh = ViewUtil.getStatusBarHeight(getContext()) + ViewUtil.getTitleBarHeight(getContext());
        View headerView = new View(getContext());
        LayoutParams layoutParams = new LayoutParams(sh, sh);
        headerView.setLayoutParams(layoutParams);
        recycleView.setHeaderView(headerView);

        titleBar = new TitleBar2(context);
        titleBar.setAllBackViewColor(0x66000000);
        titleBar.setWhiteBackArrow(true);
        titleBar.setTitleColor(Color.WHITE);
        titleBar.setTitle("相册");
        // Added after the list, so the bar draws over it.
        this.addView(titleBar);

        loadData();
    }

    private void loadData() {
        //获取数据
        loader = new FansPageLoader(groupId);
        loader.addListener(new ListContracts.DataListener() {
            @Override
            public void onLoadStart() {

            }

            @Override
            public void onData(ArrayList list) {
                // A null or empty page adds nothing and leaves loading enabled.
                if (list == null || list.isEmpty()) {
                    canLoadMore = true;
                    return;
                }

                canLoadMore = true;
                //分卡
                SessionApi api = SessionApi.getInstance();
                List<RecommendCard> metaFlowModels = api.splitMultiImageCards(list);
                adapter.addAll(metaFlowModels);

                //如果没有数据，继续加载
                if (metaFlowModels.isEmpty() && !list.isEmpty() && adapter.size() < 20) {
                    //继续加载
                    TalkUiManager.getInstance().postDelayed(new BaseTask() {
                        @Override
                        public void execute() {
                            loader.load();
                        }
                    }, 200);
                }
            }

            @Override
            public void onStateChanged(boolean loading, boolean isEmpty) {

            }
        });
        loader.load();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Releases the list when this view leaves the window.
        recycleView.release();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The list fills the whole view and the bar is measured only at full width. Both are
        // placed at (0, 0), and the header spacer supplies the offset.
        UiUtils.measureExact(titleBar, width, 0);
        UiUtils.measureExact(recycleView, width, height);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        UiUtils.layoutAt(titleBar, 0 ,0);
        UiUtils.layoutAt(recycleView, 0, 0);
    }
}
