/*
 * Hosts one TopicTipRecycleView of topic-tip items and sizes itself to exactly the list's full
 * content height at the width it is given. setData replaces the adapter contents; the adapter is
 * taken from the list at construction and is exposed to callers through getAdapter.
 */
package cn.fenbedex.talkmoment.card_feature.comb;

import android.content.Context;
import android.widget.FrameLayout;

import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;

import java.util.ArrayList;

import unnamed.UiUtils;

/**
 * Container for one list: the height is the list's own measured height (kept in the height
 * field), never from the parent's measure spec.
 */
public class TopicTipListView extends FrameLayout {

    private int height;

    private WaRecycleView<WaTopicTipModel> recycleView;
    private WaRecycleAdapter adapter;

    protected TopicTipListView(Context context) {
        super(context);
        // The same context is passed both as the list's own context and as the context used to
        // build each item view.
        recycleView = new TopicTipRecycleView(this, getContext(), getContext());
        adapter = recycleView.getAdapter();
        addView(recycleView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);

        // An UNSPECIFIED height lets the list report the height of all its rows instead of a
        // clipped height; the second, exact measure then fixes the list at that value.
        recycleView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        height = recycleView.getMeasuredHeight();
        UiUtils.measureExact(recycleView, width, height);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        UiUtils.layoutAt(recycleView, 0, 0);
    }

    public void setData(ArrayList<WaTopicTipModel> models) {
        // Clearing before addAll makes each call replace the shown items instead of appending to
        // them.
        adapter.clear();
        adapter.addAll(models);
    }

    public WaRecycleAdapter getAdapter(){
        return adapter;
    }

}
