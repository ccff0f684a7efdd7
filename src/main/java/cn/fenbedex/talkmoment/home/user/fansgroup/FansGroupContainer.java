/*
 * Keeps the status bar of TalkUiManager.activity opaque black while this coordinator layout is
 * attached, and sets it to opaque white when the layout detaches.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;

import cn.fenbedex.talkmoment.TalkUiManager;

import unnamed.StatusBarUtil;

public class FansGroupContainer extends CoordinatorLayout {
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        StatusBarUtil.setStatusBarColor(TalkUiManager.activity, 0xFF000000);
    }

    @Override
    public void onDetachedFromWindow() {
        StatusBarUtil.setStatusBarColor(TalkUiManager.activity, 0xFFFFFFFF);
        super.onDetachedFromWindow();
    }

    /**
     * Uses the shared TalkUiManager.activity as its context instead of one passed in, so that
     * activity must already be set when this constructor runs.
     */
    protected FansGroupContainer() {
        super(TalkUiManager.activity);
    }

    public FansGroupContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
