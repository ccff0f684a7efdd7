/*
 * Horizontal strip for topic chips that wraps the inherited mRecycleView at a fixed 30dp height.
 * Models arrive as a list of FansGroupInfo and are appended to the inner adapter.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.content.Context;
import android.support.annotation.NonNull;

import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.widget.WaHorizonalRecycleView;

import java.util.ArrayList;

import unnamed.UiUtils;

abstract class TopicsHorizantalRecyclerView<M, T> extends WaHorizonalRecycleView<M, T> {

    private int mRecycleViewHeight = UiUtils.dpToPxRounded(30);

    public TopicsHorizantalRecyclerView(@NonNull Context context) {
        super(context);
    }

    @Override
    public WaRecycleView getRecycleView() {
        return mRecycleView;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int w = MeasureSpec.getSize(widthMeasureSpec);
        UiUtils.measureExact(mRecycleView, w, mRecycleViewHeight);

        int h = mRecycleView.getMeasuredHeight();

        // Takes the full width from the parent spec. The height follows the inner recycler, which
        // measureExact fixes at 30dp.
        setMeasuredDimension(w, 0 + h);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        UiUtils.layoutAt(mRecycleView, 0, 0);
    }

    public void setModel(ArrayList<FansGroupInfo> model) {
        // The list is cast unchecked to T, and onModelChanged casts it back, so T is in effect
        // ArrayList<FansGroupInfo>.
        onModelChanged((T) model);
    }

    @Override
    protected void onModelChanged(T model) {
        ArrayList<FansGroupInfo> list = (ArrayList<FansGroupInfo>) model;
        // Items are appended, not replaced, so binding a second list adds to the rows already
        // shown.
        mRecycleView.getAdapter().addAll(list);

    }
}
