/*
 * Full-screen page with a title bar on top and a favorites feed below it that fills the rest of
 * the height. Measuring sizes the title bar first because the feed's height is whatever is left
 * after it; layout then stacks the two at the left edge.
 */
package cn.fenbedex.talkmoment.home.user;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;

import cn.fenbedex.talkmoment.widget.TitleBar2;

import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class UserCollectView extends ViewGroup {

    private TitleBar2 titleBar;
    private final FavoritesFeedView collectList;

    public UserCollectView(Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
        titleBar = new TitleBar2(context);
        titleBar.setTitle("我收藏的");
        addView(titleBar);
        collectList = new FavoritesFeedView(getContext());
        collectList.setBackgroundColor(UiUtils.getColorCompat(R.color.lv_bg));
        addView(collectList);

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        UiUtils.measureExact(titleBar, width, 0);
        // Order matters because the title bar's measured height must already be known here: with a
        // 640 px page and a 48 px bar, the feed gets 592 px.
        UiUtils.measureExact(collectList, width, height - titleBar.getMeasuredHeight());

        setMeasuredDimension(width, height);
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        UiUtils.layoutAt(titleBar, 0, 0);
        // The feed starts exactly where the title bar ends.
        UiUtils.layoutAt(collectList, 0, titleBar.getMeasuredHeight());
    }
}
