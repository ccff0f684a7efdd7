/*
 * Hosts short-lived popup views over other content. Popups go into a full-size content layer that
 * is kept as the top child, and addView pushes any other child beneath it. showAbove measures a
 * popup and anchors it above a target view using bottom gravity. dispatchTouchEvent clears every
 * popup when a touch lands outside all of them, then dispatches the touch as usual.
 */
package cn.fenbedex.talkmoment.widget;

import android.content.Context;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.fenbedex.talkmoment.danmu.DanmuUtils;

import unnamed.UiUtils;

public class PopupLayer extends FrameLayout{

    private FrameLayout contentLayer;

    public PopupLayer(@NonNull Context context) {
        super(context);
        contentLayer = new FrameLayout(context);
        addView(contentLayer,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {

        // other children always go below the content layer
        if (contentLayer != child) {
            int layerIndex = indexOfChild(contentLayer);
            // An index of -1 means append. Clamping to the layer's index inserts the child
            // directly below the layer and shifts the layer up.
            if (index > layerIndex || index == -1) {

                index = layerIndex;
            }
        }
        super.addView(child, index, params);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Spec sizes are taken whatever the mode, and only the content layer is measured and laid
        // out here.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        UiUtils.measureExact(contentLayer,width,height);
        setMeasuredDimension(width,height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        UiUtils.layoutAt(contentLayer,0,0);
    }

    public void showAbove(View v, View targetView) {

        Point point = DanmuUtils.getLocationInAncestor(this, targetView);

        // Both specs are 0, which is UNSPECIFIED, giving the popup's natural size for centring.
        v.measure(0, 0);

        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        // Centres the popup over the target. A target at x 100 and 200 wide, with a popup 80 wide,
        // gives 100 + 60 = 160. A negative result is clamped to the left edge.
        params.leftMargin = point.x + (targetView.getMeasuredWidth() - v.getMeasuredWidth()) / 2;
        if (params.leftMargin < 0) {

            params.leftMargin = 0;
        }

        // With bottom gravity this is the distance from the layer's bottom to the target's top,
        // plus an 8dp gap. A layer height of 1000 and a target at y 600 give 400 + 8dp.
        params.bottomMargin = getMeasuredHeight() - point.y + UiUtils.dpToPxRounded(8);
        addContent(v, params);
    }

    public void addContent(View v, LayoutParams params) {

        contentLayer.addView(v, params);
    }

    public void removeAllContent() {

        contentLayer.removeAllViews();
    }

    public void removeContent(View v) {
        if (v == null) {
            return;
        }
        contentLayer.removeView(v);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // a touch outside every popup dismisses them all
        boolean shouldClick = false;
        for (int i = 0; i < contentLayer.getChildCount(); i++) {
            View child = contentLayer.getChildAt(i);
            Point point = DanmuUtils.getLocationInAncestor(this, child);
            // The comparisons are strict, so a touch exactly on a popup's edge counts as outside
            // it.
            if (ev.getX() > point.x && ev.getX() < point.x + child.getMeasuredWidth() &&
                    ev.getY() > point.y && ev.getY() < point.y + child.getMeasuredHeight()) {
                shouldClick = true;
                break;
            }
        }

        if (!shouldClick) {
            removeAllContent();
        }
        // The event is still dispatched after clearing, so the touch also reaches whatever lies
        // underneath.
        return super.dispatchTouchEvent(ev);
    }
}
