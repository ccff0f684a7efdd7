/*
 * Stacks a titled bar above a comments feed and fills all the space it is given. The bar is
 * measured first, and the feed then gets the full width and whatever height is left, so it sits
 * directly under the bar.
 */
package cn.fenbedex.talkmoment.home.user;

import android.content.Context;
import android.view.ViewGroup;

import cn.fenbedex.talkmoment.widget.TitleBar2;

import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class MyCommentView extends ViewGroup {


    private TitleBar2 titleBar;
    private final CommentsFeedView commentList;

    public MyCommentView(Context context) {
        super(context);
        setBackgroundColor(0xffffffff);

        titleBar = new TitleBar2(context);
        titleBar.setTitle("我评论的");
        addView(titleBar);

        commentList = new CommentsFeedView(getContext());
        commentList.setBackgroundColor(UiUtils.getColorCompat(R.color.lv_bg));
        addView(commentList);

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

    }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {

        int w = MeasureSpec.getSize(wSpec);
        int h = MeasureSpec.getSize(hSpec);

        UiUtils.measureExact(titleBar, w, 0);
        // This must run after the bar is measured, because the feed's height is the total minus
        // the bar's measured height. For example, 800px total with a 120px bar leaves 680px.
        UiUtils.measureExact(commentList, w, h - titleBar.getMeasuredHeight());

        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean c, int l, int t, int r, int b) {

        UiUtils.layoutAt(titleBar, 0, 0);

        UiUtils.layoutAt(commentList, 0, titleBar.getMeasuredHeight());

    }
}
