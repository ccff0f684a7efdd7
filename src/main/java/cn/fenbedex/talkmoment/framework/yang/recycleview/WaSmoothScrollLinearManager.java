/*
 * A LinearLayoutManager whose smooth scrolls run at a fixed slower speed and end with the target
 * aligned to the far edge. When each scroll stops, the target position is reported to an optional
 * listener.
 */
package cn.fenbedex.talkmoment.framework.yang.recycleview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;

public class WaSmoothScrollLinearManager extends LinearLayoutManager{
    private OnScrollStopListener scrollStopListener;

    public WaSmoothScrollLinearManager(Context context, OnScrollStopListener listener) {
        super(context);
        scrollStopListener = listener;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, final int position) {
        final LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // 250 ms per inch of screen pixels, so at 480 dpi each pixel takes about 0.52 ms,
                // ten times slower than LinearSmoothScroller's default 25 ms per inch.
                return 250f / displayMetrics.densityDpi;
            }

            @Override
            protected void onStop() {
                // Reports the requested position, not where the list ended up.
                super.onStop();
                if(scrollStopListener == null) return;
                scrollStopListener.onScrollStop(position);
            }

            @Override
            protected int getVerticalSnapPreference() {
                // For vertical scrolls, the target's bottom edge lines up with the list's bottom
                // edge.
                return SNAP_TO_END;
            }
        };
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    /**
     * Package-private, so only types in this package can implement it.
     */
    interface OnScrollStopListener {
        void onScrollStop(int position);
    }
}
