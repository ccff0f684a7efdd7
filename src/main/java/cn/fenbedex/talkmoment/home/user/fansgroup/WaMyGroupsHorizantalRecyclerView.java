/*
 * Base for a titled horizontal list of groups: onModelChanged turns a classify group's FansGroup
 * list into item models, refills the adapter, and installs a new title view with a see-more label.
 * Measuring stacks the optional title above a list of fixed height, 108dp unless changed, and
 * layout places them in that order. Header and footer spacer views leave blank space at both ends
 * of the list.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;

import cn.fenbedex.corelib.core.Logger2;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.widget.WaHorizonalRecycleView;

import java.util.ArrayList;

import unnamed.UiUtils;

public abstract class WaMyGroupsHorizantalRecyclerView<M, T> extends WaHorizonalRecycleView<M, T> {

    private int mRecycleViewHeight = UiUtils.dpToPxRounded(108);

    public WaMyGroupsHorizantalRecyclerView(@NonNull Context context) {
        this(context, UiUtils.dpToPxRounded(12));
    }

    public WaMyGroupsHorizantalRecyclerView(@NonNull Context context, int headerPadding) {
        super(context);

        View header = new View(getContext());
        // One square LayoutParams is shared by the header and the footer, so both spacers are
        // headerPadding wide and tall.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(headerPadding, headerPadding);
        header.setLayoutParams(layoutParams);
        mRecycleView.setHeaderView(header);

        View footer = new View(getContext());
        footer.setLayoutParams(layoutParams);
        mRecycleView.setFooterView(footer);
    }

    /**
     * The new height is used at the next measure; this setter does not request a layout itself.
     */
    public void setRecycleViewHeight(int recycleViewHeight) {
        mRecycleViewHeight = recycleViewHeight;
    }

    @Override
    public WaRecycleView getRecycleView() {
        return mRecycleView;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);

        int listTop = 0;
        if (mTitleView != null) {
            mTitleView.measure(widthMeasureSpec, 0);
        }
        UiUtils.measureExact(mRecycleView, width, mRecycleViewHeight);

        // Sums the title and list heights, e.g. a 60px title and a 324px list give 384px; with no
        // title, only the list height counts.
        setMeasuredDimension(width, listTop + (mTitleView == null ? 0 : mTitleView.getMeasuredHeight()) + mRecycleView.getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        if (mTitleView != null) {
            UiUtils.layoutAt(mTitleView, 0, 0);
        }
        int listLeft = 0;
        int listTop = mTitleView == null ? 0 : mTitleView.getBottom();
        UiUtils.layoutAt(mRecycleView, listLeft, listTop);
    }

    public void setModel(WaFansGroupPage.ClassifyGroup group) {
        // Unchecked cast: T must accept a ClassifyGroup, which onModelChanged casts back.
        onModelChanged((T) group);
    }

    @Override
    protected void onModelChanged(T model) {
        ArrayList<FansGroup> groups = ((WaFansGroupPage.ClassifyGroup) model).groups;
        ArrayList items = new ArrayList<>();
        for (int i = 0; i < groups.size(); i++) {
            FansGroup group = groups.get(i);
            WaClassifyGroupView.ClassifyItemView.ItemModel item = new WaClassifyGroupView.ClassifyItemView.ItemModel();
            item.data = group;
            items.add(item);
        }
        // Cleared first, so a second call replaces the groups instead of adding them again.
        mRecycleView.getAdapter().clear();
        mRecycleView.getAdapter().addAll(items);
        Logger2.log("dev:" + model);

        // A new title view is built on every model change and handed to setTitleView.
        WaHorizonalRecycleView.TitledItemView titleView = new WaHorizonalRecycleView.TitledItemView(getContext());
        titleView.setTitle(0xFF424242, 14, ((WaFansGroupPage.ClassifyGroup) model).title);

        titleView.setSeeMoreTxt("查看更多");

        setTitleView(titleView);
    }

}
