/*
 * Builds a full-screen page with a title bar stacked above a recycler list of fan groups, each row
 * drawn by WaSelfFansGroupViewItem. Attaching the page switches the status bar color, and
 * detaching puts back the color that was active before, so the two callbacks must stay paired.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import java.util.List;

import unnamed.StatusBarUtil;
import unnamed.UiUtils;

public class FansGroupListPage extends FrameLayout {

    /**
     * Holds the status bar color captured in onAttachedToWindow, not an orientation; it stays -1
     * until the page has been attached once.
     */
    int savedOrientation = -1;

    private TitleBar2 titleBar;
    private WaRecycleView<FansGroup> itemList;

    public FansGroupListPage(@NonNull Context context, String title, List<FansGroup> items) {
        super(context);

        setBackgroundColor(0xFFFFFFFF);

        titleBar = new TitleBar2(getContext());
        titleBar.setTitle(title);
        addView(titleBar);

        // The anonymous subclass ignores the view type, so every row uses the same item view.
        itemList = new WaRecycleView<FansGroup>(getContext()) {
            @Override
            protected WaBaseRecycleItem<FansGroup> getItemView(ViewGroup parent, int type) {
                return new WaSelfFansGroupViewItem(getContext());
            }
        };

        // A null list leaves the adapter empty instead of failing.
        if (items != null) {
            itemList.getAdapter().addAll(items);
        }

        addView(itemList);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        savedOrientation = StatusBarUtil.statusBarColor;
        // The context must be an Activity; any other context makes this cast throw.
        StatusBarUtil.setStatusBarColor((Activity) getContext(), -1);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        StatusBarUtil.setStatusBarColor((Activity) getContext(), savedOrientation);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // A height spec of 0 is UNSPECIFIED, so the title bar picks its own height and the list
        // gets the rest; e.g. 800px tall with a 120px bar leaves the list 680px.
        titleBar.measure(widthMeasureSpec, 0);
        UiUtils.measureExact(itemList, width, height - titleBar.getMeasuredHeight());

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        UiUtils.layoutAt(titleBar, 0, 0);
        // The list starts at the title bar's bottom, which matches the height subtracted from it
        // in onMeasure.
        UiUtils.layoutAt(itemList, 0, titleBar.getBottom());
    }
}
