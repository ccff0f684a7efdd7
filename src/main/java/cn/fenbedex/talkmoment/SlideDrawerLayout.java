/*
 * A horizontal two-layer drawer. rightLayer fills the view and leftLayer, narrower by edgeWidth,
 * is the drawer; both are laid out at the origin. scrollOffset runs from 0 (closed) to minus the
 * view width (open), and setScrollX clamps it and moves the right layer's content by the full
 * fraction while the drawer moves a third as far. Touches are intercepted once a horizontal move
 * passes the paging slop, dragged in onTouchEvent, and snapped on release by a Scroller whose
 * steps computeScroll feeds back into setScrollX. open() and close() set the open flag at once; a
 * drag snap sets it only after the animation.
 */
package cn.fenbedex.talkmoment;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Scroller;

import cn.fenbedex.corelib.core.Logger2;
import cn.fenbedex.talkmoment.danmu.DanmuUtils;

public class SlideDrawerLayout extends ViewGroup {
    private FrameLayout leftLayer;
    private FrameLayout rightLayer;
    private Scroller scroller;
    private int touchSlop;
    /**
     * 80dp in pixels (240 at density 3). It is the width the drawer leaves uncovered and the
     * right-hand strip an open drawer intercepts.
     */
    private int edgeWidth;
    /**
     * Despite the name, this is compared with release velocity in pixels per second, as a fling
     * threshold of 2000.
     */
    private int maxDuration = 2000;
    /**
     * Duration in milliseconds of the open() and close() animations.
     */
    private int scrollDuration = 800;
    /**
     * Always within [-width, 0] after setScrollX; 0 means closed.
     */
    private int scrollOffset = 0;

    private int downRawX;
    private int downRawY;
    private int lastRawX;
    private int lastRawY;
    private int dragDelta = 0;

    /**
     * Set once a move passes the slop and is more horizontal than vertical; cleared on up and
     * cancel.
     */
    private boolean dragging = false;
    private boolean open = false;
    /**
     * The pending task of the last snap animation, which sets open when it ends.
     */
    private Runnable snapEnd;
    private DisplayMetrics metrics;

    private VelocityTracker velocityTracker;

    private SlideDrawerLayout self = this;

    public boolean isOpen() {
        return open;
    }

    public SlideDrawerLayout(Context context) {
        super(context);

        metrics = context.getResources().getDisplayMetrics();

        edgeWidth = Math.round(80.0f * metrics.density);

        leftLayer = new FrameLayout(getContext());
        addView(leftLayer);
        rightLayer = new FrameLayout(getContext());
        addView(rightLayer);

        scroller = new Scroller(getContext());

        // Uses the paging slop rather than the ordinary touch slop.
        touchSlop = ViewConfiguration.get(getContext()).getScaledPagingTouchSlop();
        // One tracker for the view's whole life, fed every event in dispatchTouchEvent.
        velocityTracker = VelocityTracker.obtain();
    }

    /**
     * Always animates from 0 to minus the measured width, whatever the current offset. Before the
     * first measure the width is 0, so nothing moves.
     */
    public void open() {
        if (open) {
            return;
        }

        open = true;

        scroller.startScroll(0, 0, -this.getMeasuredWidth(), 0, scrollDuration);
        postInvalidate();

    }

    public void close() {
        if (!open) {
            return;
        }
        open = false;
        // Mirrors open(): animates from minus the width back to 0.
        scroller.startScroll(-this.getMeasuredWidth(), 0, this.getMeasuredWidth(), 0, scrollDuration);
        postInvalidate();
    }

    public void addRightView(View view) {
        rightLayer.addView(view);
    }

    public void addLeftView(View view) {
        leftLayer.addView(view);
        // Places the drawer at the same scroll that setScrollX gives it when closed, provided the
        // view spans the screen. For example, a 1080 px screen at density 3 gives (1080 - 240) / 3
        // = 280.
        leftLayer.setScrollX((metrics.widthPixels - edgeWidth) / 3);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every event reaches the velocity tracker before dispatch, including events that children
        // consume.
        velocityTracker.addMovement(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        logTouchEvent(ev, "dev intercept");

        // While closed, a touch whose raw Y falls within the screen bounds of a ViewPager in
        // rightLayer tagged "disallowintercept" is never intercepted, so that pager keeps its
        // swipes.
        if (!open) {
            for (View view : DanmuUtils.findAllViews(rightLayer, ViewPager.class)) {
                if("disallowintercept".equals(view.getTag()) && view instanceof ViewPager){

                    int rawY = (int) ev.getRawY();
                    int[] location = new int[2];
                    view.getLocationOnScreen(location);

                    // 视频面板Y轴拦截
                    Logger2.debug("dev: ViewPager:"+rawY);
                    Logger2.debug("dev: view.getTop:"+ view.getTop());
                    Logger2.debug("dev: view.getBottom:"+ view.getBottom());
                    if((rawY > location[1] && rawY < location[1] + view.getHeight())){
                        return false;
                    }
                }
            }
        }

        // While open, any event in the right edge strip and lower than 80dp from the top is taken
        // at once. The down position is recorded here because onTouchEvent's down branch does not
        // set downRawX and downRawY.
        if (open) {
            int x = (int) ev.getRawX();
            int y = (int) ev.getRawY();

            if (x > this.getMeasuredWidth() - edgeWidth && y > Math.round(80 * metrics.density)) {
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    downRawX = (int) ev.getRawX();
                    downRawY = (int) ev.getRawY();
                }
                return true;
            }
        }

        // Otherwise, a down stops any running snap and records the start point. Interception
        // begins only when a move passes the slop and outweighs the vertical move. With a slop of
        // 16, dx 20 and dy 10 intercepts, while dx 20 and dy 25 does not.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                downRawX = (int) ev.getRawX();
                downRawY = (int) ev.getRawY();
                lastRawX = (int) ev.getRawX();
                lastRawY = (int) ev.getRawY();
                return false;
            case MotionEvent.ACTION_MOVE:
                lastRawX = (int) ev.getRawX();
                lastRawY = (int) ev.getRawY();

                if (!dragging) {
                    int dx = (int) ev.getRawX() - downRawX;
                    int dy = (int) ev.getRawY() - downRawY;
                    boolean xMoved = Math.abs(dx) > touchSlop;

                    if (xMoved && Math.abs(dx) > Math.abs(dy)) {
                        dragging = true;
                        onDragStart();
                    }
                }
                break;
            default:
                break;
        }

        return dragging;

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastRawX = (int) event.getRawX();
                lastRawY = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Measured from the down point, so a drag can also start here when no child
                // consumed the down event.
                int dx = (int) event.getRawX() - downRawX;
                int dy = (int) event.getRawY() - downRawY;
                logDebug("dx:" + dx);
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    dragging = true;
                }

                if (dragging) {
                    // The delta is taken from the previous event. Subtracting it means a rightward
                    // move makes the offset more negative, toward open: an offset of -100 with a
                    // +30 move becomes -130.
                    dragDelta = (int) (event.getRawX() - lastRawX);
                    logDebug("offset:" + dragDelta);

                    setScrollX(scrollOffset - dragDelta);

                }

                lastRawX = (int) event.getRawX();
                break;
            case MotionEvent.ACTION_UP:
                // A release within the slop on both axes counts as a click, whether or not a drag
                // is in progress.
                int mx = Math.abs(downRawX - (int) event.getRawX());
                int my = Math.abs(downRawY - (int) event.getRawY());
                if (mx < touchSlop && my < touchSlop) {
                    logDebug("performclick!!");
                    this.performClick();
                }

                // Units of 1000 give pixels per second.
                velocityTracker.computeCurrentVelocity(1000);

                if (dragging) {


                    float velocity = velocityTracker.getXVelocity();

                    // The snap rule, for a view width W. An offset above -32dp always closes.
                    // Between -32dp and -0.4W, only a rightward fling over 2000 px/s opens. Below
                    // -0.4W, only a leftward fling over 2000 px/s closes. With W 1080 at density
                    // 3, -300 at velocity 500 closes and -500 at velocity 500 opens.
                    if (scrollOffset > -dpToPx(32)) {
                        animateClose(velocity);
                    } else {
                        if (scrollOffset > -getMeasuredWidth() * 0.4) {
                            if (velocity > maxDuration) {
                                animateOpen(velocity);
                            } else {
                                animateClose(velocity);
                            }
                        } else {
                            if (velocity < -maxDuration) {
                                animateClose(velocity);
                            } else {
                                animateOpen(velocity);
                            }
                        }
                    }
                }
                dragging = false;
                break;

            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }

        return true;
    }

    private int dpToPx(int dp) {
        return Math.round(dp * metrics.density);
    }

    private void onDragStart() {

    }

    /**
     * The duration is 3 ms per dp of remaining travel, scaled by between 0.5 and 1 for flings
     * faster than 1000 px/s, then clamped to 300..2000 ms. An offset of -600 at density 3 is
     * 200dp, so 600 ms; at velocity 4000 the factor is 0.5, giving 300 ms. A zero velocity divides
     * to infinity, which the min caps at 1.
     */
    private void animateClose(float velocity) {
        Log.e("dev", "snapRightBackward");

        float factor = Math.max(0.5f, Math.min(1.0f, 1000 / Math.abs(velocity)));

        int duration = Math.min(2000, Math.max(300, (int) ((int) Math.abs(-scrollOffset / metrics.density * 3) * factor)));
        scroller.startScroll(scrollOffset, 0, -scrollOffset, 0, duration);
        invalidate();

        // isOpen() reports the old state until the animation has had time to end. The task of an
        // earlier snap that this one cut short is dropped, so it cannot set the flag after this one.
        removeCallbacks(snapEnd);
        postDelayed(snapEnd = new Runnable() {
            @Override
            public void run() {
                SlideDrawerLayout.this.open = false;
            }
        }, duration + 10);
    }

    /**
     * Uses the same timing rule as animateClose, applied to the distance left to minus the width.
     * With W 1080, density 3 and offset -500, 580 px is about 193dp, so 580 ms at low speed.
     */
    private void animateOpen(float velocity) {
        Log.e("dev", "snapRightForward");
        float factor = Math.max(0.5f, Math.min(1.0f, 1000 / Math.abs(velocity)));

        int duration = Math.min(2000, Math.max(300, (int) ((int) Math.abs((getMeasuredWidth() + scrollOffset) / metrics.density * 3) * factor)));

        logDebug("duration:" + duration);
        scroller.startScroll(scrollOffset, 0, -this.getMeasuredWidth() - scrollOffset, 0, duration);
        invalidate();

        removeCallbacks(snapEnd);
        postDelayed(snapEnd = new Runnable() {
            @Override
            public void run() {
                SlideDrawerLayout.this.open = true;
            }
        }, duration + 10);
    }

    /**
     * Does not call super, so the view's own scroll stays 0 and only the layers move. For example,
     * W 1080, value -540 and a drawer 840 wide give a factor of -0.5: the right layer scrolls to
     * -420 and the drawer to -140 + 280 = 140. At -W the drawer reaches scroll 0.
     */
    @Override
    public void setScrollX(int value) {
        if (value > 0) {
            value = 0;
        }

        if (value < -getMeasuredWidth()) {
            value = -getMeasuredWidth();
        }

        this.scrollOffset = value;
        float factor = (float) (value) / getMeasuredWidth();

        int xc = (int) (leftLayer.getMeasuredWidth() * factor);
        int xb = (int) (leftLayer.getMeasuredWidth() * factor / 3);
        rightLayer.scrollTo(xc, 0);
        leftLayer.scrollTo(xb + leftLayer.getMeasuredWidth() / 3, 0);
    }

    @Override
    public void computeScroll() {
        if (!scroller.computeScrollOffset()) {
            return;
        }
        setScrollX(scroller.getCurrX());
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        rightLayer.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

        leftLayer.measure(MeasureSpec.makeMeasureSpec(width - edgeWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        rightLayer.layout(0, 0, rightLayer.getMeasuredWidth(), rightLayer.getMeasuredHeight());
        leftLayer.layout(0, 0, leftLayer.getMeasuredWidth(), leftLayer.getMeasuredHeight());
    }

    private void logDebug(String message) {
        Log.e("dev", message);
    }

    private void logTouchEvent(MotionEvent ev, String from) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Log.e("dev", from + " action down");
                break;
            case MotionEvent.ACTION_MOVE:
                Log.e("dev", from + " action move");
                break;
            case MotionEvent.ACTION_UP:
                Log.e("dev", from + " action up");
                break;
            case MotionEvent.ACTION_CANCEL:
                Log.e("dev", from + " action cancel");
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                Log.e("dev", from + " action pointer down");
                break;
            case MotionEvent.ACTION_POINTER_UP:
                Log.e("dev", from + " action pointer up");
                break;
            default:
                break;
        }
    }
}
