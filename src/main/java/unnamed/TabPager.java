/*
 * Keeps its page views in an ordered list that an inner adapter serves, so addTab appends a page
 * and refreshes the pager. Each page view is also its own key. instantiateItem attaches the stored
 * view and destroyItem removes it from the container, while the list keeps the view so it can be
 * attached again.
 */
package unnamed;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A ViewPager whose pages are views added with addTab, one page per tab.
 */
public class TabPager extends ViewPager {
    private final List<View> tabs = new ArrayList<>();
    private final PagerAdapter adapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = tabs.get(position);
            // Adding a view that still has a parent throws, so the stored view is detached first.
            UiUtils.detachFromParent(view);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    };

    public TabPager(Context context) {
        super(context);
        setAdapter(adapter);
    }

    public void addTab(View view) {
        tabs.add(view);
        // Tells the ViewPager that the adapter's count has changed, so it stays in step with the
        // list.
        adapter.notifyDataSetChanged();
    }

    public View getTabView(int index) {
        return tabs.get(index);
    }

    /** The pager's own touch interception, for subclasses that override onInterceptTouchEvent. */
    protected boolean interceptTouch(MotionEvent ev) {
        // Calls ViewPager's own handling directly and skips any subclass override, so a subclass
        // can fall back to the default paging.
        return super.onInterceptTouchEvent(ev);
    }

    /** The pager's own touch handling, for subclasses that override onTouchEvent. */
    protected boolean dispatchTouch(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }
}
