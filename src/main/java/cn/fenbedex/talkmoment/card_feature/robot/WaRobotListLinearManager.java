/*
 * Linear layout manager whose smooth scroll runs at a fixed density-scaled speed and ends with the
 * target row aligned to the list's bottom. It reports the target position to a listener when the
 * scroll stops.
 */
package cn.fenbedex.talkmoment.card_feature.robot;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;

public class WaRobotListLinearManager extends LinearLayoutManager {

    private Context context;
    private OnPositionScrollListener listener;

    public WaRobotListLinearManager(Context context,OnPositionScrollListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, final int position) {
        LinearSmoothScroller smoothScroller =
                new LinearSmoothScroller(recyclerView.getContext()) {
                    @Override
                    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {

                        // Milliseconds per pixel; at 480 dpi this is about 0.52, so 1000 pixels
                        // take about 520 ms.
                        return 250f / displayMetrics.densityDpi;
                    }

                    @Override
                    protected void onStop() {
                        super.onStop();
                        // Runs whenever the scroller stops and reports the requested position, not
                        // where the list came to rest; the listener may be null.
                        if(listener==null){
                            return;
                        }

                        listener.onPositionScrolled(position);
                    }

                    @Override
                    protected int getVerticalSnapPreference() {
                        // Aligns the target row's bottom with the list's bottom.
                        return LinearSmoothScroller.SNAP_TO_END;
                    }
                };

        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    interface OnPositionScrollListener {

        void onPositionScrolled(int position);
    }

}
