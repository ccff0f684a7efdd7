/*
 * Turns a single-finger touch into a click. A press that starts inside the view, stays within the
 * touch slop and has no move event after the tap timeout calls performClick on release. pressed
 * records whether the gesture still qualifies: ACTION_DOWN sets it, and later events can only
 * clear it.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class ClickDetectTouchListener implements View.OnTouchListener {
    private boolean pressed;
    private boolean moved = false;

    private float downX;
    private float downY;

    /**
     * Squared so distances can be compared without a square root; a slop of 8 gives 64.
     */
    private int touchSlopSquared;

    public ClickDetectTouchListener() {
        int touchSlop = ViewConfiguration.getTouchSlop();
        touchSlopSquared = touchSlop * touchSlop;
    }

    public boolean onTouch(View v, MotionEvent event) {
        // Multi-finger events are consumed without changing any state.
        if (event.getPointerCount() > 1) { //多手指情况下不处理。
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                // A down outside the view's bounds can never become a click.
                if (v != null && !UiUtils.isTouchInside(event, v)) {
                    pressed = false;
                }
                moved = false;
                downX = event.getRawX();
                downY = event.getRawY();
                break;
            case MotionEvent.ACTION_CANCEL:
                pressed = false;
                break;
            case MotionEvent.ACTION_UP:
                if (pressed) {
                    if (v != null) {
                        // The click fires on release, and returning true marks the up event as
                        // handled.
                        v.performClick();
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // The casts truncate toward zero. With slop 8, a move of (5,6) gives 61 and keeps
                // the press, while (6,6) gives 72 and cancels it.
                int distanceX = (int) (event.getRawX() - downX);
                int distanceY = (int) (event.getRawY() - downY);
                int distanceSquared = distanceX * distanceX + distanceY * distanceY;
                if (pressed && distanceSquared > touchSlopSquared) {
                    pressed = false;
                }
                if (distanceSquared > touchSlopSquared) {
                    moved = true;
                }
                long duration = event.getEventTime() - event.getDownTime();
                // 如果按下时间比较长，那么就不是Click
                if (duration > ViewConfiguration.getTapTimeout()) {
                    pressed = false;
                    return false;
                }
                if (pressed) {
                    // Moves are consumed while a click is still pending.
                    return true;
                }
                break;
        }
        return false;
    }
}
