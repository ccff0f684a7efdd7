/*
 * Draws a back button just below the status bar and dismisses the current page through
 * TalkUiManager when it is clicked. The view is as wide as its parent and as tall as the status
 * bar plus the 48dp button. setRecycleView subscribes to a list's scrolls. While the summed scroll
 * stays within this view's measured height, the bar shows a white icon with no background. Past
 * that height it switches to a black icon on the title bar background.
 */
package cn.fenbedex.talkmoment.activity.detail;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import cn.fenbedex.talkmoment.TalkUiManager;

import unnamed.DebouncedClickListener;
import unnamed.ImageOverlayView;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

/**
 * 活动详情页的返回键组件
 */
public class ActivityBackView extends FrameLayout {
    private ImageOverlayView mBackView; // 返回按钮

    private int mStatusBarHeight = 0; // 状态栏高度
    /**
     * Running total of every dy reported since setRecycleView; it is never reset, so it tracks the
     * list's position only if the listener is attached before any scrolling.
     */
    private int mScrollOffset = 0;

    private final int mButtonSize = UiUtils.dpToPx(48); // 按钮尺寸


    public ActivityBackView(@NonNull Context context) {
        super(context);
        setClickable(false);

        mStatusBarHeight = UiUtils.getStatusBarHeight();

        mBackView = new ImageOverlayView(context);
        mBackView.setIconSize(24);
        mBackView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                TalkUiManager.getInstance().dismissCurrent();
            }
        });
        addView(mBackView);
        // Starts in the transparent style so the bar overlays the list header before any scroll
        // arrives.
        applyBarStyle(true);
    }

    public void setRecycleView(RecyclerView recyclerView) {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Example: with a measured height of 200px, scrolls of 150 and then 100 give 250,
                // which switches to the opaque style; scrolling back up by 60 gives 190, which
                // makes it transparent again.
                mScrollOffset += dy;

                if (mScrollOffset <= getMeasuredHeight()) {
                    applyBarStyle(true);
                } else {
                    applyBarStyle(false);
                }
            }
        });
    }

    private void applyBarStyle(boolean isTransparent){
        if (isTransparent){
            mBackView.setImageResource(R.drawable.fansgroup_back_white);
            setBackground(null);
        }
        else {
            mBackView.setImageResource(R.drawable.fansgroup_back_black);
            setBackgroundResource(R.drawable.title_bar_bg);
        }
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        int width = MeasureSpec.getSize(widthMeasureSpec);

        // 返回键
        UiUtils.measureExact(mBackView, mButtonSize, mButtonSize);

        // The height reserves the status bar area above the button, matching the button's top
        // offset in onLayout.
        setMeasuredDimension(width, mStatusBarHeight + mButtonSize);
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom){
        UiUtils.layoutAt(mBackView, 0, mStatusBarHeight);
    }
}
