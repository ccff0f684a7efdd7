/*
 * Holds at most one popup and positions it itself. showAt replaces any current popup and stores a
 * copy of the anchor. onLayout converts the anchor from screen to container coordinates and clamps
 * it between the insets. A down event that the popup does not consume dismisses it.
 */
package cn.fenbedex.corelib.core.ui;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 弹出层: shows one popup at a screen point, kept inside the insets of its PopupLayoutParams. A
 * touch outside the popup closes it.
 */
public class PopupContainer extends FrameLayout {

    public static class PopupLayoutParams {
        public int left;
        public int top;
        public int right;
        public int bottom;

        public PopupLayoutParams(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }
    }

    private final PopupLayoutParams insets;
    private Point anchor;

    public PopupContainer(Context context, PopupLayoutParams insets) {
        super(context);
        this.insets = insets;
    }

    /**
     * Shows popup with its top-left corner at the screen point, or centred when point is null.
     */
    public void showAt(View popup, Point point) {
        removeAllViews();
        // Copying the point means a caller that later reuses or changes its Point does not move
        // the popup.
        anchor = point == null ? null : new Point(point);
        addView(popup, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void dismiss() {
        removeAllViews();
    }

    public boolean isShowing() {
        return getChildCount() > 0;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View popup = getChildAt(0);
        if (popup == null) {
            return;
        }
        int minX = insets.left;
        int minY = insets.top;
        // These are the largest left and top positions that keep the popup inside the right and
        // bottom insets; for a popup larger than the space they fall below minX or minY.
        int maxX = getMeasuredWidth() - insets.right - popup.getMeasuredWidth();
        int maxY = getMeasuredHeight() - insets.bottom - popup.getMeasuredHeight();
        int x;
        int y;
        if (anchor == null) {
            x = (minX + maxX) / 2;
            y = (minY + maxY) / 2;
        } else {
            int[] location = new int[2];
            getLocationOnScreen(location);
            // The anchor is in screen pixels, so the container's own screen position is subtracted
            // first. Example: a container at (0, 75), 1080x1800, insets 10, popup 300x400: maxX is
            // 770, and anchor (1000, 500) gives x 770, y 425. For an oversized popup Math.max wins
            // and the left and top insets hold.
            x = Math.max(minX, Math.min(anchor.x - location[0], maxX));
            y = Math.max(minY, Math.min(anchor.y - location[1], maxY));
        }
        ViewUtil.layout(popup, x, y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isShowing()) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            dismiss();
        }
        // Returning true while showing keeps the touch from reaching views behind; once empty it
        // returns false and touches pass through.
        return true;
    }
}
