package cn.fenbedex.talkmoment.home.user;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;

import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

/**
 * The posts the current user liked, under a title bar.
 */
public class MyLikesView extends ViewGroup {

    private TitleBar2 titleBar;
    private final LikedPostListFragment listView;

    public MyLikesView(Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
        titleBar = new TitleBar2(context);
        titleBar.setTitle("我赞过的");
        addView(titleBar);
        listView = new LikedPostListFragment(getContext(), AppSettings.getUid());
        listView.setBackgroundColor(UiUtils.getColorCompat(R.color.lv_bg));
        addView(listView);

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // The title bar is given height 0 and keeps its own measured height.
        UiUtils.measureExact(titleBar, width, 0);
        // The title bar is measured first because the list gets whatever height remains below it.
        UiUtils.measureExact(listView, width, height - titleBar.getMeasuredHeight());

        setMeasuredDimension(width, height);
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        UiUtils.layoutAt(titleBar, 0, 0);
        // The list starts directly under the title bar.
        UiUtils.layoutAt(listView, 0, titleBar.getMeasuredHeight());
    }
}
