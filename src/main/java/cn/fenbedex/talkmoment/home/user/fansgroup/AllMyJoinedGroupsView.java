/*
 * Full-screen list of the groups a user has joined. A title bar and a search bar sit above a state
 * layout that wraps a recycler of FansGroup rows. FansGroupLoader2 does the fetching: its listener
 * callbacks append rows to the adapter and drive the footer and the empty, loading and error
 * states. Search, retry and long-press menu actions call back into the loader. reload clears the
 * list and searches with an empty string; it runs at the end of construction and after a follow or
 * quit from the menu.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.card_feature.flow.TopicFlowCallbacks;
import cn.fenbedex.talkmoment.framework.yang.recycleview.LoadingFooterView;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.home.user.ugc.SearchBar;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import java.util.ArrayList;

import unnamed.ActionCallbacks;
import unnamed.StateConfig;
import unnamed.StateLayout;
import unnamed.UiUtils;

public class AllMyJoinedGroupsView extends FrameLayout {

    private TitleBar2 titleBar;
    private SearchBar searchBar;
    private StateLayout stateView;
    private WaRecycleView<FansGroup> recycleView;
    private WaRecycleAdapter<FansGroup, ?> adapter;
    private LoadingFooterView footerView;

    private FansGroupLoader2 groupLoader;

    /**
     * Compared with the signed-in uid to choose the title and hint texts, and passed to the
     * loader.
     */
    private int userId;

    public AllMyJoinedGroupsView(@NonNull Context context, int userId) {
        super(context);
        this.userId = userId;

        setBackgroundColor(0xffeff1f4);

        // The listener is created before footerView, stateView and adapter are assigned, yet its
        // callbacks use all three. This works because loading first starts from reload at the end
        // of the constructor, after they exist.
        groupLoader = new FansGroupLoader2(this.userId,new FansGroupLoader2.LoadListener() {
            @Override
            public void onGroupsLoaded(ArrayList<FansGroup> groups) {

                // First page of a query. Rows land in an adapter that reload or the search
                // callback has just cleared. An empty page shows the empty state; a non-empty page
                // puts the footer into its loading state.
                adapter.addAll(groups);

                stateView.setEmptyVisible(groups.isEmpty());
                recycleView.scrollToPosition(0);

                if(!groups.isEmpty()) {

                    footerView.showLoading();
                }

            }

            @Override
            public void onMoreGroupsLoaded(ArrayList<FansGroup> groups) {

                // An empty follow-up page switches the footer to its end state. Appending the
                // empty list afterwards changes nothing.
                if(groups.isEmpty()) {

                    footerView.showEnd();
                }

                adapter.addAll(groups);
            }

            @Override
            public void onLoadFinished(boolean hasMore) {

                // When loading finishes with rows already on screen, the footer offers retry and
                // the rows stay. With an empty adapter, the footer is hidden and the whole area
                // shows the error view instead.
                if (!adapter.isEmpty()) {
                    footerView.showRetry();
                } else {
                    footerView.hideState();
                    stateView.showError();
                }
            }
        });

        footerView = new LoadingFooterView(context);

        // The footer retry and the state layout's retry both call groupLoader.retry, so the loader
        // decides what to fetch again.
        footerView.setActionInterface(new TopicFlowCallbacks.ActionCallback() {
            @Override
            public void onAction() {

                groupLoader.retry();
            }
        });

        titleBar = new TitleBar2(getContext());

        // Title and search hint depend on whether the viewed user is the signed-in user. The two
        // texts differ only in the pronoun.
        if(userId == AppSettings.getUid())
        {
            titleBar.setTitle("我加入的圈子");
        }
        else
        {
            titleBar.setTitle("TA加入的圈子");
        }

        addView(titleBar);

        searchBar = new SearchBar(getContext(), new ResultCallback<String>() {
            @Override
            public void onResult(String result) {

                // A new query clears the rows, resets the footer and shows loading before asking
                // the loader, so the results of the new search land in an empty adapter.
                adapter.clear();
                footerView.resetState();
                stateView.showLoading();
                footerView.hideState();
                groupLoader.search(result);
            }
        });

        if(userId == AppSettings.getUid())
        {
            searchBar.setHint("搜索我加入的圈子");
        }
        else
        {
            searchBar.setHint("搜索TA加入的圈子");
        }

        addView(searchBar);

        stateView = new StateLayout(context);

        StateConfig config = new StateConfig();

        // This message asks the user to try a different word, so it reads as an
        // empty-search-result message.
        config.message = "换个词试试吧~";

        stateView.setConfig(config);

        stateView.setOnRetryListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                groupLoader.retry();
            }
        });

        addView(stateView);

        recycleView = new WaRecycleView<FansGroup>(getContext()) {

            @Override
            protected int getViewType(int position) {

                // Rows flagged isHeader use view type 1 and render as a TitleItem section title.
                // All other rows use type 0 and render as group rows. mAdapter here is the
                // recycler's own adapter.
                if(mAdapter.get(position).isHeader)
                {
                    return 1;
                }

                return 0;
            }

            @Override
            protected WaBaseRecycleItem getItemView(ViewGroup parent, int viewType) {

                if(viewType == 1)
                {
                    return new TitleItem(getContext());
                }

                final WaSelfFansGroupViewItem item = new WaSelfFansGroupViewItem(getContext(), true);

                item.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {

                        // The menu opens only for groups where isHostOrMemberByMe is false. For
                        // other groups, the long press is still consumed by returning true.
                        if(item.getModel().isHostOrMemberByMe() == false) {
                            FansGroupMenuView menuView = new FansGroupMenuView(context, item.getModel());

                            menuView.setOnShowStickAlertViewListener(new FansGroupMenuView.StickAlertListener() {
                                @Override
                                public boolean interceptFollow(FansGroup fansGroup) {

                                    // Before following a group whose hidden flag is false, the
                                    // loader's topped count is checked. With 10 or more, a toast
                                    // says the limit is 10 and false stops the follow. Groups
                                    // already hidden skip the check.
                                    if (!fansGroup.hidden) {

                                        if (groupLoader.getToppedCount() >= 10) {

                                            TalkUiManager.getInstance().showResultToast("特别关注不能超过10个");
                                            return false;
                                        }
                                    }

                                    return true;
                                }

                                @Override
                                public void onFollowed(FansGroup fansGroup) {

                                    // After a follow or a quit, the whole list reloads with an
                                    // empty search, so a search typed earlier is not applied
                                    // again.
                                    AllMyJoinedGroupsView.this.reload();
                                }

                                @Override
                                public void onQuited(FansGroup fansGroup) {

                                    AllMyJoinedGroupsView.this.reload();
                                }
                            });

                            TalkUiManager.getInstance().showPopup(menuView, (ActionCallbacks.LifecycleListener) null);
                        }

                        return true;
                    }
                });

                return item;
            }
        };

        recycleView.setFooterView(footerView);

        // The adapter belongs to the recycler, so it can only be read once recycleView exists.
        // Earlier references to it run only inside callbacks that reload triggers below.
        adapter = recycleView.getAdapter();

        stateView.setContent(recycleView);

        reload();
    }

    private void reload()
    {
        // Unlike the search-bar path, this does not call footerView.resetState. It clears the
        // rows, shows loading, issues the empty-keyword search, and then hides the footer.
        adapter.clear();
        stateView.showLoading();
        groupLoader.search("");
        footerView.hideState();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Title and search bars get the full width and a 0 height spec (UNSPECIFIED), so each
        // takes its own height. The state area gets exactly what remains: with a 1920px height, a
        // 144px title and a 120px search bar, it gets 1656px.
        titleBar.measure(widthMeasureSpec, 0);
        searchBar.measure(widthMeasureSpec, 0);
        stateView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightSize - titleBar.getMeasuredHeight() - searchBar.getMeasuredHeight(), MeasureSpec.EXACTLY));

        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        UiUtils.layoutAt(titleBar, 0, 0);

        UiUtils.layoutAt(searchBar, 0, titleBar.getBottom());

        // The 1dp offset leaves a strip below the search bar where this view's own background
        // color shows through.
        UiUtils.layoutAt(stateView, 0, searchBar.getBottom() + UiUtils.dpToPxRounded(1));
    }


    /**
     * Section header row showing the model's title as a single bold line that is cut off with an
     * ellipsis.
     */
    static class TitleItem extends WaBaseRecycleItem<FansGroup>
    {
        private TextView mTitle;

        public TitleItem(@NonNull Context context) {
            super(context);

            setBackgroundColor(0xffffffff);

            mTitle = new TextView(getContext());
            mTitle.setTextSize(16);
            mTitle.setTextColor(0xff424242);
            mTitle.setSingleLine();
            mTitle.setEllipsize(TextUtils.TruncateAt.END);
            mTitle.getPaint().setFakeBoldText(true);
            addView(mTitle);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

            int parentW = MeasureSpec.getSize(widthMeasureSpec);

            // Text width is the row width minus 16dp on each side. The 0 height spec lets the text
            // choose its own height, and the row itself is fixed at 40dp tall.
            mTitle.measure(MeasureSpec.makeMeasureSpec(parentW - UiUtils.dpToPxRounded(32), MeasureSpec.EXACTLY), 0);
            setMeasuredDimension(widthMeasureSpec, UiUtils.dpToPxRounded(40));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

            // The title is inset 16dp from the left and sits with its bottom 2dp above the row's
            // bottom edge.
            UiUtils.layoutAt(mTitle, UiUtils.dpToPxRounded(16), getMeasuredHeight() - UiUtils.dpToPxRounded(2) - mTitle.getMeasuredHeight());
        }

        @Override
        protected void onModelChanged(FansGroup model) {

            mTitle.setText(model.title);

        }
    }

}
