/*
 * Linear layout manager whose smooth scrolls use a custom scroller. The scroller aligns the target
 * item with the list's end and, when the scroll stops, reports the requested position to an
 * optional callback.
 */
package cn.fenbedex.talkmoment.chat.list;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;

/**
 * 自定义平滑滚动的速度，并在滚动停止时回调目标位置。
 */

public class WaChatListLinearManager  extends LinearLayoutManager {
    private ScrollStopCallback callback;
    private Context context;

    public WaChatListLinearManager(Context context, ScrollStopCallback callback) {
        super(context);
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, final int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // Returns milliseconds per pixel, which is 25 ms per inch: at 480 dpi about 0.052
                // ms per pixel, so 1000 pixels take about 52 ms.
                return 25f / displayMetrics.densityDpi;
            }

            @Override
            protected void onStop() {
                super.onStop();
                // The callback may be null, in which case stopping reports nothing.
                if (callback == null) {
                    return;
                }
                callback.onTargetReached(position);
            }

            @Override
            protected int getVerticalSnapPreference() {
                // SNAP_TO_END lines the target item's bottom edge up with the list's bottom edge.
                return SNAP_TO_END;
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }



    /**
     * Receives the position passed to smoothScrollToPosition, not a position read from the list
     * after stopping.
     */
    interface ScrollStopCallback {
        void onTargetReached(int postion);
    }


}
