/*
 * Builds a fan group home screen: a collapsible header with an embedded tab bar inside an
 * AppBarLayout, above a pager of post lists. Pages and tabs are added in the same order: the
 * member post list, then the pending review list only when haspri is true, then the makeup artist
 * list, so a tab index is also a page index. Tab selection, the filter popup and header clicks
 * drive refreshes of these lists, and the header's collapse progress is reported to the caller as
 * a ratio. The view registers with the FansGroup for theme colors and pushes each color pair to
 * the header, tabs, lists and parent title bar.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.view.ViewGroup;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;
import cn.fenbedex.talkmoment.chat.list.ChatListModel;
import cn.fenbedex.talkmoment.home.user.PagedCardView;
import cn.fenbedex.talkmoment.home.user.SessionApi;
import cn.fenbedex.talkmoment.home.user.UnauditPostListFragment;
import cn.fenbedex.talkmoment.home.user.UserPostListFragment;
import cn.fenbedex.talkmoment.home.user.UserStreamView;
import cn.fenbedex.talkmoment.home.user.behavior.FixAppBarLayoutBehavior;
import cn.fenbedex.talkmoment.widget.ListPopup;
import cn.fenbedex.talkmoment.widget.TabBar;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import unnamed.ApiClient;
import unnamed.ClickGuard;
import unnamed.DebouncedClickListener;
import unnamed.SlidePanel;
import unnamed.StatisticsCenter;
import unnamed.ThemeColorListener;
import unnamed.ThresholdChecker;
import unnamed.UiUtils;

public class FansGroupPagerView extends CoordinatorLayout implements ThemeColorListener {
    private FansGroup groupModel;
    public final PagedCardView contentPager;

    private UserPostListFragment memberList;
    private CertifiedUserView makeupList;
    private UnauditPostListFragment auditList;
    private WaFansGroupHeaderView headerView;
    private FansGroupCardsView topHeader;
    private TabBar tabBar;

    /**
     * Last chosen filter popup row, from 0 to 3; choosing the same row again does nothing.
     */
    private int filterIndex = 0;

    /**
     * Current theme pair; each color callback replaces one of the two colors and reapplies both
     * everywhere.
     */
    private int backgroundColor = 0xFFF1F3F5;
    private int foregroundColor = 0xFF117BFD;

    private CoordinatorLayout.LayoutParams contentParams;
    private PagingState config;
    private ThresholdChecker sizeTracker;

    public FansGroupPagerView(Context context, FansGroup fansGroup, final ResultCallback<Float> resultCallback, final boolean haspri) {
        super(context);
        this.groupModel = fansGroup;

        setBackgroundColor(backgroundColor);

        sizeTracker = new ThresholdChecker(context);

        headerView = new WaFansGroupHeaderView(context, fansGroup);
        headerView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                ApiClient.get("http://service.example/message/detail?topic=zhuangmeng_header_url&limit=1&offset=0", new ApiClient.ResultCallback() {
                    @Override
                    public void onResult(Exception e, String o) {

                        // The reply is parsed as a JSON array, and its first element is opened as
                        // a URL in a slide panel; a null or empty array returns silently, and a
                        // JSONException is swallowed.
                        JSONArray data = ClickGuard.parseArray(o);
                        if (data == null || data.length() == 0)
                            return;
                        try {
                            String titleJson = data.getString(0);

                            TalkUiManager.getInstance().showUrl(titleJson, new SlidePanel.Callback() {
                                @Override
                                public void onShown() {

                                }

                                @Override
                                public void onDragStart() {

                                }

                                @Override
                                public void onHidden() {

                                }
                            });

                        } catch (JSONException e1) {

                        }
                    }
                });
            }

        });
        // A click on the header content sends the tabs and filter back to index 0 through
        // resetFilter.
        headerView.setContentClickListenr(new ErrorCallback() {
            @Override
            public void onError(Exception e) {
                resetFilter();
            }
        });
        headerView.setTag("head");
        // The header cannot collapse below the status bar plus the action bar plus 40dp, the same
        // height given to the tab bar that addExtraView places into the header.
        headerView.setMinimumHeight(UiUtils.getStatusBarHeight() + UiUtils.getActionBarHeight() + UiUtils.dpToPxRounded(40));

        AppBarLayout.LayoutParams layoutParams = new AppBarLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Scroll plus exit-until-collapsed lets the header scroll away only down to its minimum
        // height.
        layoutParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED);

        AppBarLayout appBarLayout = new AppBarLayout(getContext()) {
            @Override
            public void offsetTopAndBottom(int offset) {
                super.offsetTopAndBottom(offset);
                int top = getTop();
                // Collapse ratio equals pixels scrolled up divided by the collapsible range; e.g.
                // a 600px header with a 300px minimum at top -150 reports 0.5, and a fully
                // collapsed header reports 1.
                float distance = -1 * (top + 0);
                float max = headerView.getMeasuredHeight() - headerView.getMinimumHeight();
                float ratio = Math.abs(distance * 1.0f / max);

                resultCallback.onResult(ratio);
            }
        };
        appBarLayout.addView(headerView, layoutParams);

        CoordinatorLayout.LayoutParams headerParams = new CoordinatorLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        FixAppBarLayoutBehavior appBarLayoutBehavior = new FixAppBarLayoutBehavior();
        headerParams.setBehavior(appBarLayoutBehavior);

        addView(appBarLayout, headerParams);

        //////////// 主题列表 ///////////////
        contentPager = new PagedCardView(context);

        /// 成员列表
        memberList = new UserPostListFragment(context, fansGroup);
        memberList.setIsGroup(true);
        topHeader = new FansGroupCardsView(getContext(), memberList.getListBridge(), haspri, fansGroup);
        memberList.setHeaderView(topHeader);
        memberList.setIsAuditor(haspri);

        /// 成员帖子
        memberList.setTopChangeListener(new ResultCallback() {
            @Override
            public void onResult(Object o) {
                // A change to pinned posts fetches the pinned cards for the top header again.
                refreshTopModels(fansGroup);
            }
        });
        memberList.setmScoreChangeListaner(new ResultCallback() {
            @Override
            public void onResult(Object o) {
                headerView.setItemJSONData(o);
            }
        });

        memberList.setDataEmptyListener(new ResultCallback<Boolean>() {
            @Override
            public void onResult(Boolean isEmpty) {
                topHeader.setIsEmpty(isEmpty);
            }
        });

        memberList.resetStatus();

        /// list 绑定粉圈
        memberList.setGroupModel(fansGroup);

        contentPager.addPage(memberList);

        ///// 粉圈审核 ////////
        auditList = new UnauditPostListFragment(context, fansGroup.groupId);
        auditList.setIsAuditor(true);
        auditList.setNeedAudit(true);
        auditList.setIsGroup(true);
        auditList.setGroupModel(fansGroup);
        // These callbacks read tabBar when they fire; tabBar is assigned later in this
        // constructor.
        auditList.setNumberChangedListener(new ResultCallback() {
            @Override
            public void onResult(Object o) {
                // Badge 1 belongs to the 待选 tab, which exists only when haspri is true.
                tabBar.clearTabBadge(1);
            }
        });

        auditList.setDataChangeListener(new UserStreamView.DataChangeListener() {
            @Override
            public void onDataChanged() {

            }

            @Override
            public void onListLoaded(ArrayList cards) {

            }

            @Override
            public void onTimeChanged(long t) {
                // The long value is cast to int and shown as the badge count, and only when the 待选
                // tab exists at index 1.
                if (haspri) {
                    tabBar.setTabBadge(1, (int) t);
                }
            }
        });

        /// 默认刷新一次
        if (haspri) {
            // Without haspri the review list is built but never refreshed or added, so the pager
            // has two pages.
            auditList.refresh();
            contentPager.addPage(auditList);
        }

        /// 妆娘列表
        makeupList = new CertifiedUserView(context);

        /// 妆娘列表
        contentPager.addPage(makeupList);

        // Tab titles mirror the pages added above, in the same order.
        ArrayList<String> tabs = new ArrayList<>();
        tabs.add("全部");
        if (haspri)
            tabs.add("待选");
        tabs.add("妆娘区");

        tabBar = new TabBar(context, tabs, new TabBar.OnTabListener() {
            @Override
            public void onTabSelected(int index, String title) {

                // Switches pages by index, then acts by title, so the same code works whether or
                // not the 待选 tab is present.
                contentPager.setCurrentItem(index);
                if (title.equals("全部")){
                    memberList.refresh(); /// 刷新帖子
                    // Pinned cards are fetched again 300 ms after the list refresh starts.
                    postDelayed(new BaseTask() {
                        @Override
                        public void execute() {
                            refreshTopModels(fansGroup);
                        }
                    },300);
                } else if (title.equals("待选")) {
                    auditList.refresh();
                    StatisticsCenter.getInstance().onEvent(context, "fanquan_admin_tab"); /// 统计
                } else if (title.equals("妆娘区")) {
                    makeupList.loadCertifiedUsers();
                }
            }

            @Override
            public void onTabMore(int index) {
                final ListPopup popup = new ListPopup(context);
                // Rows map to source types in selectSourceType as 0→0, 1→2, 2→1 and 3→3.
                popup.setList(new String[]{"全部","只看圈主","时间倒序","精华帖子"});
                popup.setSelectListener(new ListPopup.OnItemSelectListener() {
                    @Override
                    public void onItemSelected(int index, String text) {
                        if (index == filterIndex)
                            return;
                        filterIndex = index;
                        // The chosen row's text replaces the first tab's label.
                        tabBar.setFirstText(text);
                        selectSourceType(fansGroup, index);
                    }
                });
                popup.show();
            }
        });

        // Only the first tab offers the more popup handled by onTabMore.
        tabBar.setMoreIndex(0);
        tabBar.setTag("tab");
        tabBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiUtils.dpToPx(40)));
        headerView.addExtraView(tabBar);

        contentParams = createBehaviorParams(new AppBarLayout.ScrollingViewBehavior());

        // Initial pager height used before the first measure; onMeasure recomputes it from the
        // real height.
        contentParams.height = UiUtils.getScreenHeight() - UiUtils.getStatusBarHeight() - UiUtils.dpToPx(88);

        addView(contentPager, contentParams);

        // Registers for theme callbacks only after every view those callbacks touch has been
        // created.
        fansGroup.addListener(this);
    }

    public void selectSourceType(FansGroup fansGroup, int index) {
        topHeader.setVisibility(View.VISIBLE);
        // Rows 1 and 2 swap source types: row 1 asks for type 2 and row 2 for type 1.
        if (index == 0) {
            memberList.setSourceType(0);
        }else if (index == 1){
            memberList.setSourceType(2);
        }else if (index == 2) {
            memberList.setSourceType(1);
        } else if (index == 3){
            /// 精华帖子
            memberList.setSourceType(3);
        }
    }

    public void resetFilter() {
        // Puts the tab, the stored filter and the first tab's label back to their starting state
        // and reloads source type 0.
        tabBar.setCurrentIndex(0);
        filterIndex = 0;
        tabBar.setFirstText("全部");
        selectSourceType(groupModel, 0);
    }

    public WaFansGroupHeaderView getHeaderView() {
        return headerView;
    }

    public UserStreamView getMainRecycleView(){
        return memberList;
    }

    public void markJoined() {
        memberList.setDidJoin(true);
    }

    /// 更新置顶卡片
    private void refreshTopModels(FansGroup fansGroup) {

        SessionApi.getInstance().getToppedSessions(fansGroup.groupId, new SessionApi.SessionListCallback() {
            @Override
            public void onSuccess(ArrayList<RecommendCard> cards, long timestamp) {


                // More than two active cards turn pinning off for the member list; e.g. 3 active
                // cards set canPin to false, while 2 keep it true.
                int active = FansGroupManager.getInstance().countActiveCards(cards);

                if (active > 2) {
                    memberList.canPin = false;
                } else {
                    memberList.canPin = true;
                }

                // Pinned cards are shown when there are at least three cards or any active one;
                // e.g. two cards with none active clear the top header.
                boolean hasTop = cards.size() >= 3 || active != 0;

                if (!hasTop) {
                    topHeader.clearTopModels();
                    return;
                }

                ArrayList<ChatListModel> themes = SessionApi.getInstance().buildThemeItems(cards,cards.size(),4);

                topHeader.setTopModels(themes);
            }

            // Errors leave the current top header unchanged.
            @Override
            public void onError(String error) {

            }
        });
    }

    /**
     * Indices outside the existing pages are ignored. The pager switches without animation.
     */
    public void setCurrentIndex(int index) {
        if (index < 0 || index >= contentPager.getAdapter().getCount()) {
            return;
        }
        tabBar.setCurrentIndex(index);
        contentPager.setCurrentItem(index, false);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        topHeader.refreshCard();

        headerView.releaseImages();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Pager height follows the height this view is measured with, minus the status bar and
        // 88dp, and must be set before super.onMeasure measures the children with contentParams.
        contentParams.height = MeasureSpec.getSize(heightMeasureSpec) - UiUtils.getStatusBarHeight() - UiUtils.dpToPx(88);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        sizeTracker.update(w,h,oldw,oldh);

        sizeTracker.isTriggered();
    }

    public CoordinatorLayout.LayoutParams createBehaviorParams(CoordinatorLayout.Behavior behavior) {
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.setBehavior(behavior);
        return params;
    }

    public void setConfig(PagingState config) {
        this.config = config;
        // The group is fetched into the header only when the paging state is finished.
        if (config.finished) {
            headerView.fetchGroup();
        }
    }

    @Override
    public void onBgColorChanged(int bgColor) {

        // Sets this view's own background first, then sends the new pair to the parent title bar
        // when the parent is a FansGroupHomeView, and to the header, top header, tab bar and both
        // lists.
        setBackgroundColor(bgColor);
        this.backgroundColor = bgColor;

        View parent = (View) getParent();
        if (parent instanceof FansGroupHomeView){
            FansGroupHomeView homeView = ((FansGroupHomeView) parent);
            homeView.getTitleBar().applyThemeColor(backgroundColor, foregroundColor);
        }

        headerView.applyTheme(backgroundColor, foregroundColor);
        topHeader.applyTheme(backgroundColor, foregroundColor);
        tabBar.setColors(backgroundColor, foregroundColor);

        memberList.setThemeColors(backgroundColor, foregroundColor);
        auditList.setThemeColors(backgroundColor, foregroundColor);
    }

    @Override
    public void onHighlightColorChanged(int fgColor) {
        // Keeps the current background and reapplies the pair to the same views as
        // onBgColorChanged, without changing this view's own background.
        foregroundColor = fgColor;

        View parent = (View) getParent();
        if (parent instanceof FansGroupHomeView) {
            FansGroupHomeView homeView = ((FansGroupHomeView) parent);
            homeView.getTitleBar().applyThemeColor(backgroundColor, foregroundColor);
        }
        headerView.applyTheme(backgroundColor, foregroundColor);
        topHeader.applyTheme(backgroundColor, foregroundColor);
        tabBar.setColors(backgroundColor, foregroundColor);

        memberList.setThemeColors(backgroundColor, foregroundColor);
        auditList.setThemeColors(backgroundColor, foregroundColor);
    }
}
