/*
 * A two-page ViewPager: page 0 is a background container and page 1 is the content view. After
 * attachment it scrolls to page 1 following a 100ms delay, so the content slides in, and PageStack
 * treats scrolling back to page 0 as dismissal. Reflection replaces ViewPager's private mScroller
 * with a scroller that uses a fixed 366ms duration and a quintic ease-out. touchEnabled gates
 * touch dispatch, and canScrollHorizontally combines the pager's own answer with the content's.
 */
package unnamed;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

import java.lang.reflect.Field;
import java.util.ArrayList;

import zmcn.fenbedex.zm.R;

//两页的侧滑容器：第0页为背景，第1页为内容视图
public class SwipePager extends ViewPager {
    private ArrayList<View> pages;
    private DurationScroller scroller = null;
    private boolean touchEnabled = true;
    private boolean swipeLocked = false;
    private View contentView;

    /**
     * Quintic ease-out, (t - 1)^5 + 1: it gives 0 at t = 0, 0.96875 at t = 0.5 and 1 at t = 1.
     */
    private static final Interpolator SCROLL_INTERPOLATOR = new Interpolator() {
        @Override
        public float getInterpolation(float t) {
            t -= 1.0f;
            return t * t * t * t * t + 1.0f;
        }
    };

    public SwipePager(Context context, View contentView) {
        super(context);
        setClickable(true);
        // A limit of 3 is more than the two pages, so both pages stay instantiated.
        setOffscreenPageLimit(3);
        this.contentView = contentView;
        replaceScroller();

        pages = new ArrayList<>();

        FrameLayout container = new FrameLayout(context);
        container.setBackgroundDrawable(getResources().getDrawable(R.drawable.feature_container_bg));
        pages.add(container);
        pages.add(contentView);

        // The pages themselves serve as keys, and isViewFromObject compares by reference.
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view = pages.get(position);
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView(pages.get(position));
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        setClickable(true);
    }

    public View getContentView(){
        return contentView;
    }

    private void replaceScroller() {
        try {
            // If the field is missing or inaccessible, the exception is printed and the default
            // scroller stays in place.
            Field f = ViewPager.class.getDeclaredField("mScroller");
            f.setAccessible(true);
            scroller = new DurationScroller(getContext(), SCROLL_INTERPOLATOR);
            scroller.setDuration(366);
            f.set(this, scroller);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        postDelayed(new Runnable() {
            @Override
            public void run() {
                setCurrentItem(1, true);
            }
        }, 100);
    }

    public void setSwipeState(boolean enabled, boolean locked) {
        // Once locked has been set to true, every later call returns early, so the lock cannot be
        // undone on this pager.
        if (this.swipeLocked) return;
        this.swipeLocked = locked;
        this.touchEnabled = enabled;
    }


    class DurationScroller extends Scroller {
        private int duration = 1500;

        public DurationScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // The duration passed in is ignored, so every scroll uses this.duration. The default
            // of 1500 is replaced by 366 in replaceScroller.
            super.startScroll(startX, startY, dx, dy, this.duration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, duration);
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getAction();

        // Only DOWN and MOVE are dropped. UP and CANCEL still pass through, so a gesture already
        // in progress can end.
        if (!touchEnabled && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE)) {
            return false;
        }
        return super.dispatchTouchEvent(ev);
    }

    //仅当索引变化时切换页面
    public void selectPage(int index, boolean animated) {
        // This does nothing when the index is already current, so no scroll state change follows
        // and PageStack does not remove the page.
        if (getCurrentItem() == index) return;
        setCurrentItem(index, animated);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        boolean contentCanScroll = false;
        View container = contentView;
        if(container instanceof ScrollableContentView) {
            contentCanScroll = container.canScrollHorizontally(direction);
        } else {
            contentCanScroll = false;
        }
        boolean superCanScroll = super.canScrollHorizontally(direction);
        // Reports scrollable only when the pager and a ScrollableContentView content can both
        // scroll in that direction. For any other content it is always false.
        return superCanScroll && contentCanScroll;
    }
}
