/*
 * Shows a group's member list under a search box, opens a title editor when a member is tapped,
 * and loads more rows when the footer is tapped. Two sources feed one adapter through the
 * DataListener callbacks: a member provider while the search text is empty, and a search loader
 * otherwise. setMemberSources attaches both and starts the first load. ListStatePresenter is
 * rebound to whichever source is active, so the footer and empty/retry state follow that source.
 * The footer handler, the search callback and onData share the flags loadingFinished, canLoadMore
 * and needScrollToTop.
 */
package cn.fenbedex.talkmoment.home.user.fans.detail;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.card_feature.flow.TopicFlowCallbacks;
import cn.fenbedex.talkmoment.card_feature.talk.DividerDecoration;
import cn.fenbedex.talkmoment.chat.list.WaSortableUserInfoModel;
import cn.fenbedex.talkmoment.framework.yang.recycleview.LoadingFooterView;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.home.user.fans.detail.member.WaFansGroupMemberTitleItemView;
import cn.fenbedex.talkmoment.home.user.fans.detail.member.WaMemberListProvider;
import cn.fenbedex.talkmoment.home.user.fans.detail.member.MemberSearchLoader;

import java.util.ArrayList;

import unnamed.ActionCallbacks;
import unnamed.DebouncedClickListener;
import unnamed.ListContracts;
import unnamed.ListStatePresenter;
import unnamed.StateConfig;
import unnamed.StateLayout;
import unnamed.StringUtils;
import unnamed.UiUtils;

public class MemberListView extends FrameLayout implements ListContracts.DataListener<WaSortableUserInfoModel> {
    private cn.fenbedex.talkmoment.widget.TitleBar2 titleBar;
    private cn.fenbedex.talkmoment.home.user.ugc.SearchBar searchBox;
    private WaRecycleView<WaSortableUserInfoModel> recyclerView;
    private WaRecycleAdapter adapter;
    private cn.fenbedex.talkmoment.framework.yang.recycleview.LoadingFooterView footerView;
    private StateLayout stateView;

    /** 加载状态帮助类 */
    private ListStatePresenter loadingHelper;

    /** 数据提供者 默认为成员表*/
    private cn.fenbedex.talkmoment.home.user.fans.detail.member.WaMemberListProvider groupMembers;
    /**
     * Null until setMemberSources runs. The search callback and loadMembers check for null before
     * using the sources.
     */
    private cn.fenbedex.talkmoment.home.user.fans.detail.member.MemberSearchLoader searchResults;

    /** 滚动到顶 对第一次取数据时滚到顶部 */
    private boolean needScrollToTop = true;

    private ArrayList<cn.fenbedex.talkmoment.home.user.fans.detail.member.WaMemberData> titleItems = new ArrayList<>();

    /** 是否加载完毕 */
    private boolean loadingFinished = false;

    /** 是否可以加载更多 防重复点击 */
    private boolean canLoadMore = true;

    public MemberListView(@NonNull final Context context) {
        super(context);
        setBackgroundColor(0xFFEFF1F4);

        titleBar = new cn.fenbedex.talkmoment.widget.TitleBar2(getContext());
        titleBar.setTitle("专属头衔授予");
        addView(titleBar);

        searchBox = new cn.fenbedex.talkmoment.home.user.ugc.SearchBar(getContext(), new ResultCallback<String>() {
            @Override
            public void onResult(String text) {
                // A new search text clears the adapter and the paging of both sources. It then
                // starts the first page from whichever source matches the text.
                if (searchResults == null) return;
                // 重置列表
                groupMembers.reset();
                footerView.resetState();
                adapter.clear();
                // The first page of the new list should scroll to the top, and the footer should
                // respond again.
                needScrollToTop = true;
                loadingFinished = false;
                searchResults.reset();
                // 显示成员列表
                if (StringUtils.isEmpty(text)) {
                    loadingHelper.bind(groupMembers);
                    groupMembers.load();
                } else {
                    // 显示搜索列表
                    loadingHelper.bind(searchResults);
                    searchResults.onSearch(text);
                }
            }
        });
        searchBox.setHint("搜索圈子成员");
        addView(searchBox);

        recyclerView = new WaRecycleView<WaSortableUserInfoModel>(getContext()) {
            @Override
            protected WaBaseRecycleItem getItemView(ViewGroup parent, int viewType) {
                // Every row uses the same item view, whatever the viewType.
                return new WaFansGroupMemberTitleItemView(getContext());
            }
        };
        recyclerView.setOnItemClickListener(new WaRecycleView.OnItemClickListener() {
            @Override
            public void onItemClick(Object object, View view) {
                if (object instanceof WaSortableUserInfoModel) {
                    final WaSortableUserInfoModel model = (WaSortableUserInfoModel) object;
                    // Captured before editing so the row can be compared when the editor closes.
                    // If the title was null, the row always refreshes; otherwise it refreshes only
                    // on change. For example, A→B refreshes and A→A does not.
                    final String title = model.getTitle().mTitle;
                    // Needs the group id from groupMembers, so tapping a row relies on
                    // setMemberSources having run.
                    final WaEditMemberTitleView editView = new WaEditMemberTitleView(context, model, groupMembers.getGroupId());
                    editView.setUserName(model.getNickName());
                    TalkUiManager.getInstance().showViewWithListener(editView, new ActionCallbacks.ActionCallback() {
                        @Override
                        public void onViewRemoved() {
                            if (view instanceof WaFansGroupMemberTitleItemView) {
                                if (title == null || !title.equals(model.getTitle().mTitle)) {
                                    adapter.notifyItemChanged(adapter.indexOf(model));
                                }
                            }
                        }
                    });
                }
            }
        });
        recyclerView.addItemDecoration(new DividerDecoration(context));
        // All later adds, clears and item updates go through this adapter.
        adapter = recyclerView.getAdapter();

        // footer
        footerView = new LoadingFooterView(context);
        // 点击footer
        footerView.setActionInterface(new TopicFlowCallbacks.ActionCallback() {
            @Override
            public void onAction() {
                // 若已经加载到底则不响应
                if (loadingFinished) {
                    return;
                }
                // 若正在加载 则不响应
                if (!canLoadMore) {
                    return;
                }
                // 开始加载
                canLoadMore = false;
                loadMembers();
            }
        });
        recyclerView.setFooterView(footerView);

        stateView = new StateLayout(context);
        stateView.setConfig(new StateConfig().setMessage("空空如也"));
        stateView.setContent(recyclerView);
        stateView.setOnRetryListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Retry loads from whichever source the current search text selects.
                loadMembers();
            } });

        addView(stateView);

        // 建立状态帮助类 用于管理加载状态
        loadingHelper = new ListStatePresenter(footerView, stateView) {
            @Override
            public boolean isContentEmpty() {
                // Emptiness comes from the rows already shown, so the empty state appears only
                // when nothing has been added.
                return adapter.isEmpty();
            }
        };

        // Hook called last in the constructor, after every child and the loading helper exist.
        onInit();
    }

    /** 加载数据 */
    private void loadMembers() {
        // Continues paging the active source without any reset, so new rows append to the list.
        if (searchBox.getText().isEmpty()) {
            if (groupMembers != null) {
                loadingHelper.bind(groupMembers);
                groupMembers.load();
            }
        } else {
            if (searchResults != null) {
                loadingHelper.bind(searchResults);
                searchResults.load();
            }
        }
    }

    /** 设置数据提供者 并按搜索框内容开始加载 */
    public void setMemberSources(WaMemberListProvider membersProvider, MemberSearchLoader searchProvider) {
        // 取消旧的关联
        if (this.groupMembers != null) {
            this.groupMembers.removeListener(this);
        }
        // 更换数据
        this.groupMembers = membersProvider;
        this.groupMembers.addListener(this);

        // 取消旧的关联
        if (this.searchResults != null) {
            this.searchResults.removeListener(this);
        }
        // 更换数据
        this.searchResults = searchProvider;
        this.searchResults.addListener(this);

        // The starting source follows the current search text, so replacing the sources mid-search
        // keeps the query.
        if (searchBox.getText().isEmpty()) {
            loadingHelper.bind(groupMembers);
            groupMembers.load();
        } else {
            loadingHelper.bind(searchResults);
            // onSearch starts the query. Later pages come through load in loadMembers.
            searchResults.onSearch(searchBox.getText());
        }
    }

    /** 初始化 */
    public void onInit() {

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        // Title bar and search box get the parent's width spec with an unspecified height. The
        // state view takes exactly the rest. For example, 1800 − 150 − 120 = 1530.
        titleBar.measure(widthMeasureSpec, 0);
        searchBox.measure(widthMeasureSpec, 0);
        stateView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                h - titleBar.getMeasuredHeight() - searchBox.getMeasuredHeight(), MeasureSpec.EXACTLY));

        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        UiUtils.layoutAt(titleBar, 0, 0);
        UiUtils.layoutAt(searchBox, 0, titleBar.getBottom());
        // Leaves a 1dp gap below the search box.
        UiUtils.layoutAt(stateView, 0, searchBox.getBottom() + UiUtils.dpToPxRounded(1));
    }

    @Override
    public void onData(ArrayList<WaSortableUserInfoModel> info) {
        // 可以加载更多
        canLoadMore = true;
        // 防空
        if (info == null) {
            return;
        }
        // 记录是否到底
        if (info.isEmpty()) {
            // An empty page marks the end. Footer taps are then ignored until a new search resets
            // the flag.
            loadingFinished = true;
        }
        // add all
        adapter.addAll(info);
        // 滚到顶部
        if (needScrollToTop) {
            // Only the first page after construction or after a new search scrolls to the top.
            recyclerView.scrollToPosition(0);
            needScrollToTop = false;
        }
    }

    @Override
    public void onStateChanged(boolean isFirstPage, boolean isLoading) {

    }

    @Override
    public void onLoadStart() {

    }
}
