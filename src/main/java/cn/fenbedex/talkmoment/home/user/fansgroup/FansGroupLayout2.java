/*
 * Builds a fan-group page as a CoordinatorLayout: a collapsing AppBarLayout holding the group
 * header, with the tab bar placed inside that header, above a pager of pages. Pages are the member
 * post list, an audit list added only for auditors, and a chat room, so the chat page index is 2
 * for auditors and 1 otherwise. Tab selection moves the pager and reloads the chosen page, and the
 * first tab's popup switches the member list's source type. Registered as a theme listener on the
 * group, it pushes every background or highlight change to all children.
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
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;
import cn.fenbedex.talkmoment.chat.group.ChatGroupPage;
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

import unnamed.StatisticsCenter;
import unnamed.ThemeColorListener;
import unnamed.ThresholdChecker;
import unnamed.UiUtils;

/**
 * Every child that needs theme colours is held in a final field so both theme callbacks can reach
 * it.
 */
public class FansGroupLayout2 extends CoordinatorLayout implements ThemeColorListener {
    public final PagedCardView pager;
    private final UserPostListFragment memberList;
    private final FansGroupCardsView listHeader;
    private final UnauditPostListFragment auditList;
    private final ChatGroupPage chatView;
    private final WaFansGroupHeaderView headerView;
    private final TabBar tabBar;
    /**
     * Index of the popup filter chosen on the first tab (0 to 3), not a pager page index.
     */
    private int selectedTab = 0;
    /**
     * Both colours are kept so either theme callback can reapply the full pair.
     */
    private int backgroundColor = 0xFFF1F3F5;
    private int tabTextColor = 0xFF117BFD;
    /**
     * Kept so onMeasure can recompute the pager height on every pass.
     */
    private CoordinatorLayout.LayoutParams pagerParams;
    private ThresholdChecker thresholdChecker;
    private FansGroup groupInfo;

    private PagingState config;

    public FansGroupLayout2(final Context context, final FansGroup group, final ResultCallback<Float> offsetCallback, final boolean isAuditor) {
        super(context);
        groupInfo = group;
        setBackgroundColor(backgroundColor);
        thresholdChecker = new ThresholdChecker(context);
        headerView = new WaFansGroupHeaderView(context, group);
        // The ErrorCallback is used only as a signal here; its exception is ignored and a header
        // content click returns to the unfiltered first tab.
        headerView.setContentClickListenr(new ErrorCallback() {
            @Override public void onError(Exception e) {
                resetTab();
            }
        });
        headerView.setTag("head");
        // The header collapses no further than status bar plus action bar plus 40dp, which equals
        // the tab bar height set below.
        headerView.setMinimumHeight(UiUtils.getStatusBarHeight() + UiUtils.getActionBarHeight() + UiUtils.dpToPxRounded(40));
        final AppBarLayout.LayoutParams barLayoutParams = new AppBarLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The header scrolls with the content and collapses down to its minimum height before
        // leaving.
        barLayoutParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED);
        AppBarLayout layout = new AppBarLayout(getContext()) {
            // Reports collapse progress as |top| / (measured height - minimum height). A 300px
            // header with a 150px minimum at top -75 reports 0.5. A zero range gives NaN or
            // Infinity rather than an exception.
            @Override public void offsetTopAndBottom(int offset) {
                super.offsetTopAndBottom(offset);
                int top = this.getTop();

                float progress =  Math.abs((top + 0) * 1.0f / (headerView.getMeasuredHeight() - headerView.getMinimumHeight()));
                offsetCallback.onResult(progress);
            }
        };
        layout.addView(headerView, barLayoutParams);

        CoordinatorLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        FixAppBarLayoutBehavior behavior = new FixAppBarLayoutBehavior();
        params.setBehavior(behavior);

        addView(layout, params);

        pager = new PagedCardView(context);


        // Page 0: the member post list, with a cards header above its items.
        memberList = new UserPostListFragment(context, group);
        memberList.setIsGroup(true);
        listHeader = new FansGroupCardsView(getContext(), memberList.getListBridge(), isAuditor, group);
        memberList.setHeaderView(listHeader);
        memberList.setIsAuditor(isAuditor);

        // Any change to pinned posts re-fetches the topped sessions shown in the list header.
        memberList.setTopChangeListener(new ResultCallback() {
            @Override public void onResult(Object result) {
                refreshTopModels(group);
            }
        });

        memberList.setmScoreChangeListaner(new ResultCallback() {
            @Override public void onResult(Object result) {
                headerView.setItemJSONData(result);
            }
        });

        // Lets the header card switch to its empty state when the list has no data.
        memberList.setDataEmptyListener(new ResultCallback<Boolean>() {
            @Override public void onResult(Boolean isEmpty) {
                listHeader.setIsEmpty(isEmpty);
            }
        });

        memberList.resetStatus();
        memberList.setGroupModel(group);

        pager.addPage(memberList);


        // Built for every user so the theme callbacks can always reach it, but it is refreshed and
        // added as a page only for auditors.
        auditList = new UnauditPostListFragment(context, group.groupId);
        auditList.setIsAuditor(true);
        auditList.setNeedAudit(true);
        auditList.setIsGroup(true);
        auditList.setGroupModel(group);

        // Tab 1 is the audit tab whenever this list is a page, so its badge is cleared there.
        auditList.setNumberChangedListener(new ResultCallback() {
            @Override public void onResult(Object result) {
                tabBar.clearTabBadge(1);
            }
        });

        auditList.setDataChangeListener(new UserStreamView.DataChangeListener() {
            @Override public void onDataChanged() {

            }

            @Override public void onListLoaded(ArrayList loadList) {

            }

            // The reported value is used as the badge number on the audit tab, cast to int, and
            // only for auditors.
            @Override public void onTimeChanged(long time) {
                if (isAuditor) {
                    tabBar.setTabBadge(1, (int)time);
                }
            }
        });


        if (isAuditor) {
            auditList.refresh();
            pager.addPage(auditList);
        }

        chatView = new ChatGroupPage(getContext(), group);
        chatView.setUnReadNumRefresher(new ResultCallback<Integer>() {
            @Override public void onResult(Integer result) {
                // The chat tab's index shifts with the audit page: 2 for auditors, 1 otherwise.
                tabBar.setTabBadge(isAuditor ? 2 : 1, result);
            }
        });

        pager.addPage(chatView);

        // Label order matches page order, so a tab index equals its pager index, and onTabSelected
        // dispatches on the label text.
        ArrayList<String> tabs = new ArrayList<>();
        tabs.add("全部");
        if (isAuditor) {
            tabs.add("待选");
        }
        tabs.add("聊天室");

        // tabBar stays null until this assignment; the badge listeners above depend on firing only
        // after construction.
        tabBar = new TabBar(context, tabs, new TabBar.OnTabListener() {
            @Override public void onTabSelected(int tabIndex, String tabString) {
                pager.setCurrentItem(tabIndex);

                if (tabString.equals("全部")) {
                    memberList.refresh();
                    // Topped sessions are re-fetched 300 ms after the member list refresh is
                    // started.
                    postDelayed(new BaseTask() {
                        @Override public void execute() {
                            refreshTopModels(group);
                        }
                    }, 300);
                } else if (tabString.equals("待选")) {
                    auditList.refresh();
                    StatisticsCenter.getInstance().onEvent(context, "fanquan_admin_tab");
                } else if (tabString.equals("聊天室")) {
                    chatView.reload();
                }
            }

            // The popup's four filters map to member-list source types through switchTab.
            @Override public void onTabMore(int tabIndex) {
                ListPopup popup = new ListPopup(context);

                popup.setList(new String[] {"全部", "只看圈主","时间倒序", "精华帖子"});
                popup.setSelectListener(new ListPopup.OnItemSelectListener() {
                    @Override public void onItemSelected(int index, String text) {
                        // Picking the filter already active does nothing, avoiding a needless
                        // reload.
                        if (index == selectedTab) {
                            return;
                        }
                        selectedTab = index;
                        tabBar.setFirstText(text);
                        switchTab(group, index);
                    }
                });

                popup.show();
            }
        });

        tabBar.setMoreIndex(0);
        tabBar.setTag("tab");
        tabBar.setLayoutParams(new ViewGroup.LayoutParams(
            LayoutParams.MATCH_PARENT, UiUtils.dpToPx(40)
        ));

        headerView.addExtraView(tabBar);

        // Initial pager height is screen height minus status bar minus 88dp; onMeasure recomputes
        // it from the real height.
        pagerParams = createPagerParams(new AppBarLayout.ScrollingViewBehavior());
        pagerParams.height = UiUtils.getScreenHeight() - UiUtils.getStatusBarHeight() - UiUtils.dpToPx(88);
        addView(pager, pagerParams);

        // Subscribes to the group's theme changes, delivered to onBgColorChanged and
        // onHighlightColorChanged.
        group.addListener(this);
    }

    /**
     * Filter index to source type: 0→0, 1→2, 2→1, 3→3. Any other index leaves the source type
     * unchanged, though the header is still shown.
     */
    public void switchTab(FansGroup group, int index) {
        listHeader.setVisibility(VISIBLE);

        if (index == 0) {
            memberList.setSourceType(0);
        } else if (index == 1) {
            memberList.setSourceType(2);
        } else if (index == 2) {
            memberList.setSourceType(1);

        } else if (index == 3) {
            memberList.setSourceType(3);
        }
    }

    /**
     * Returns the tab bar, its label and the filter to their first entries together, so the popup
     * and list stay consistent.
     */
    public void resetTab() {
        tabBar.setCurrentIndex(0);
        selectedTab = 0;
        tabBar.setFirstText("全部");
        switchTab(groupInfo, 0);
    }

    public WaFansGroupHeaderView getHeaderView() {
        return headerView;
    }

    public UserStreamView getMainRecycleView() {
        return memberList;
    }

    public ChatGroupPage getChatGroupView() {
        return chatView;
    }

    public void markJoined() {
        memberList.setDidJoin(true);
    }

    /**
     * Pinning is allowed only while at most 2 fetched cards count as active. The header's top
     * models are cleared when there are fewer than 3 cards and none active. With 2 cards and 0
     * active they are cleared; with 2 cards and 1 active they are shown. Fetch errors are ignored.
     */
    private void refreshTopModels(FansGroup info) {
        SessionApi.getInstance().getToppedSessions(info.groupId, new SessionApi.SessionListCallback() {
            @Override public void onSuccess(ArrayList<RecommendCard> list, long timestamp) {
                int activeNum = FansGroupManager.getInstance().countActiveCards(list);
                if (activeNum > 2) {
                    memberList.canPin = false;
                } else {
                    memberList.canPin = true;
                }

                boolean hasTopModels = !(list.size() < 3 && activeNum == 0);
                if (!hasTopModels) {
                    listHeader.clearTopModels();
                    return;
                }

                ArrayList<ChatListModel> models = SessionApi.getInstance().buildThemeItems(list, list.size(), 4);
                listHeader.setTopModels(models);
            }

            @Override public void onError(String error) {

            }
        });


    }

    public void setCurrentIndex(int index) {
        // Indices outside the existing pages are ignored. The pager jumps to the page without
        // animation.
        if (index < 0 || index >= pager.getAdapter().getCount()) {
            return;
        }

        tabBar.setCurrentIndex(index);
        pager.setCurrentItem(index, false);
    }

    /**
     * On detach the header card is refreshed and the header releases its images.
     */
    @Override public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        listHeader.refreshCard();
        headerView.releaseImages();
    }


    /**
     * The pager height is set from the height actually offered before super measures children. A
     * 2000px height with a 60px status bar and 264px for 88dp gives 1676px.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        pagerParams.height = MeasureSpec.getSize(heightMeasureSpec) - UiUtils.getStatusBarHeight() - UiUtils.dpToPx(88);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        thresholdChecker.update(w, h, oldw, oldh);
        thresholdChecker.isTriggered();
    }

    public LayoutParams createPagerParams(Behavior behavior) {
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.setBehavior(behavior);
        return params;
    }

    /**
     * Requires a non-null state; the header fetches group data only once that state reports
     * finished.
     */
    public void setConfig(PagingState state) {
        this.config = state;

        if (this.config.finished) {
            headerView.fetchGroup();
        }
    }

    /**
     * Only the member list page (index 0) is refreshed; any other current page is left alone.
     */
    public void refreshCurrentTab() {
        if (pager.getCurrentItem() != 0) {
            return;
        }

        memberList.refresh();
    }

    /**
     * Stores the new background, then repaints the title bar, if the parent is a FansGroupView3,
     * and every child with the updated colour pair.
     */
    @Override public void onBgColorChanged(int color) {
        this.setBackgroundColor(color);
        this.backgroundColor = color;

        View parent = (View) getParent();
        if (parent instanceof FansGroupView3) {
            ((FansGroupView3)parent).getTitleBar().applyThemeColor(this.backgroundColor, tabTextColor);
        }


        headerView.applyTheme(this.backgroundColor, tabTextColor);
        listHeader.applyTheme(this.backgroundColor, tabTextColor);
        tabBar.setColors(this.backgroundColor, tabTextColor);
        memberList.setThemeColors(this.backgroundColor, tabTextColor);
        auditList.setThemeColors(this.backgroundColor, tabTextColor);
        chatView.applyTheme(this.backgroundColor, tabTextColor);
    }

    /**
     * Same propagation as onBgColorChanged, with the new highlight paired with the stored
     * background.
     */
    @Override public void onHighlightColorChanged(int color) {
        this.tabTextColor = color;

        View parent = (View) getParent();
        if (parent instanceof FansGroupView3) {
            ((FansGroupView3)parent).getTitleBar().applyThemeColor(this.backgroundColor, tabTextColor);
        }


        headerView.applyTheme(this.backgroundColor, tabTextColor);
        listHeader.applyTheme(this.backgroundColor, tabTextColor);
        tabBar.setColors(this.backgroundColor, tabTextColor);
        memberList.setThemeColors(this.backgroundColor, tabTextColor);
        auditList.setThemeColors(this.backgroundColor, tabTextColor);
        chatView.applyTheme(this.backgroundColor, tabTextColor);
    }
}
