/*
 * Stacks an optional title bar, a horizontally scrolling tab strip and a content area, with an 8
 * dp gap between the tabs and the content. Tabs come asynchronously from
 * FansGroupManager.fetchTabs. On a result, a TabBar is built, placed in the scroll view and its
 * first tab selected. loadTabsIfNeeded fetches only while no tab is current, and tab selection
 * updates currentTab and starts the list's refresh.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaPullRecycleView;
import cn.fenbedex.talkmoment.widget.TabBar;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import java.util.ArrayList;

import unnamed.StateLayout;
import unnamed.UiUtils;

// 粉丝群中的标签列表
public class FansGroupTabsView extends ViewGroup {
    private TabBar tabBar;
    private TitleBar2 mTitleBar;
    private HorizontalScrollView scrollView;
    private WaPullRecycleView recyclerView;
    private StateLayout contentView;

    /**
     * When false, the title bar is neither placed nor counted in the content height.
     */
    private boolean mHasBar = false;
    private int mTabHeight;

    /**
     * A null or empty value means no tab has been chosen yet, which is the only case in which
     * loadTabsIfNeeded fetches.
     */
    private String currentTab;


    private void getTaps() {
        FansGroupManager.getInstance().fetchTabs(new ResultCallback() {
            @Override
            public void onResult(Object taps) {
                // A null result is dropped. An empty list still builds a TabBar, but it is never
                // attached and no tab is selected.
                if (taps == null) {
                    return;
                }
                final ArrayList<String> strings = (ArrayList<String>) taps;
                tabBar = new TabBar(getContext(), strings, new TabBar.OnTabListener() {
                    @Override
                    public void onTabSelected(int tabIndex, String tag) {
                        // A non-empty tag makes the following loadTabsIfNeeded call a no-op, so
                        // selection only triggers the pull-to-refresh.
                        currentTab = tag;
                        loadTabsIfNeeded();
                        recyclerView.setRefreshing(true);

                    }

                    @Override
                    public void onTabMore(int tabIndex) {

                    }
                });
                if (strings.size() == 0) {
                    return;
                }
                // Any earlier TabBar is removed first, because a HorizontalScrollView can hold
                // only one child.
                if (scrollView.getChildCount() > 0) {
                    scrollView.removeAllViews();
                }
                scrollView.addView(tabBar);
                currentTab = strings.get(0);
                loadTabsIfNeeded();
            }
        });
    }

    private void loadTabsIfNeeded() {
        if (null == currentTab || currentTab.length() == 0)
            getTaps();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec) - UiUtils.dpToPxRounded(8);
        UiUtils.measureExact(mTitleBar, width, 0);
        UiUtils.measureExact(scrollView, width, mTabHeight);
        if (mHasBar) {
            UiUtils.measureExact(contentView, width, height - mTitleBar.getMeasuredHeight()
                    - scrollView.getMeasuredHeight());
        } else {
            UiUtils.measureExact(contentView, width, height - scrollView.getMeasuredHeight());
        }
        // The content is 8 dp shorter than the remaining space, matching the 8 dp gap above it
        // in onLayout. Example: height 600 px, title 48 px, tabs 44 px. The content is 500 px,
        // placed at 100 px, ending at 600 px.
        setMeasuredDimension(width, height + UiUtils.dpToPxRounded(8));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int top = 0;
        if (mHasBar) {
            UiUtils.layoutAt(mTitleBar, 0, 0);
            top = mTitleBar.getMeasuredHeight() + top;
        }
        UiUtils.layoutAt(scrollView, 0, top);
        top = top + scrollView.getMeasuredHeight();
        // The content starts 8 dp below the tabs, which is the 8 dp taken from the height in
        // onMeasure.
        UiUtils.layoutAt(contentView, 0, top + UiUtils.dpToPxRounded(8));
    }

    protected FansGroupTabsView() {
        super(null);
    }
}
