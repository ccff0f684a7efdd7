/*
 * SwipeRefreshLayout that lets a delegate veto touch interception. When the delegate's intercept
 * returns true for an event, the layout declines that event so child views keep receiving it. With
 * no delegate, or a false result, interception works as usual.
 */
package unnamed;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class InterceptSwipeRefreshLayout extends SwipeRefreshLayout {
    public interface TouchInterceptor {
        boolean intercept(MotionEvent ev);
    }

    private TouchInterceptor interceptTouchEventDelegate;

    /**
     * Passing null removes the veto.
     */
    public void setInterceptTouchEventDelegate(TouchInterceptor interceptTouchEventDelegate) {
        this.interceptTouchEventDelegate = interceptTouchEventDelegate;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (interceptTouchEventDelegate != null && interceptTouchEventDelegate.intercept(ev))
            return false;
        return super.onInterceptTouchEvent(ev);
    }

    protected InterceptSwipeRefreshLayout() {
        super(null);
    }

    public InterceptSwipeRefreshLayout(Context context) {
        super(context);
    }

    public InterceptSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
