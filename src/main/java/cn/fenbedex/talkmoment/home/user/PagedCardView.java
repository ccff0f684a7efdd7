/*
 * A ViewPager that holds a growing list of caller-supplied page views and ignores all touch input,
 * so pages change only when code sets the current item. addPage appends a view and notifies the
 * adapter, and the inner adapter uses those same view objects as page keys. Up to two pages on
 * each side of the current one stay attached.
 */
package cn.fenbedex.talkmoment.home.user;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class PagedCardView extends ViewPager {

    private ArrayList<View> views;
    private CardPagerAdapter adapter;

    public PagedCardView(@NonNull Context context) {
        super(context);

        views = new ArrayList<View>();
        adapter = new CardPagerAdapter();
        setAdapter(adapter);
        setOffscreenPageLimit(2);
    }

    public void addPage(View page) {
        views.add(page);
        adapter.notifyDataSetChanged();
    }

    private class CardPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View item = views.get(position);
            // A page that still has a parent is returned without being added again, which avoids
            // the IllegalStateException addView throws for a view that already has a parent.
            if (item.getParent() == null) {
                container.addView(item);
            }
            return item;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(views.get(position));
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so an identity comparison
            // is enough.
            return view == object;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false from both touch hooks disables swiping and leaves the events to the
        // children.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }
}
