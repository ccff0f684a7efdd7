/*
 * Places a title bar with a help button above the random-post list, and the list fills whatever
 * height the title leaves. Tapping help pushes a GroupNotificationDetailView through
 * TalkUiManager. Measuring and layout are done by hand. The title is measured first, because the
 * list's height is computed from the title's measured height.
 */
package cn.fenbedex.talkmoment.home.user;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationDetailView;

import unnamed.DebouncedClickListener;
import unnamed.HelpTitleContainer;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class RandomPostView extends ViewGroup {

    private HelpTitleContainer titleView;
    private final RandomPostListFragment listView;

    public RandomPostView(Context context) {
        super(context);

        setBackgroundColor(Color.WHITE);
        titleView = new HelpTitleContainer(context, "随机投稿");
        titleView.setHelpClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                // The id is a fixed constant, so every tap opens the same detail view.
                TalkUiManager.getInstance()
                             .showView(new GroupNotificationDetailView(getContext(), 86578865L, false));
            }
        });
        addView(titleView);

        listView = new RandomPostListFragment(getContext());
        // The list gets the shared list background color, while the container behind the title
        // stays white.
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

        UiUtils.measureExactWidth(titleView, width);
        // Example: if 1920px is offered and the title measures 144px, the list is measured at
        // exactly 1776px.
        UiUtils.measureExact(listView, width, height - titleView.getMeasuredHeight());

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed,
                            int left, int top, int right, int bottom) {
        UiUtils.layoutAt(titleView, 0, 0);
        // The list starts directly below the title, so the two children fill the height with no
        // gap.
        UiUtils.layoutAt(listView, 0, titleView.getMeasuredHeight());
    }

}
