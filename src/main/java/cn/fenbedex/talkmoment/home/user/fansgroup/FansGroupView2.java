/*
 * Hosts one group's page inside a FansGroupView3 and rebuilds that content whenever
 * FansGroupManager reports a change through onResult. bind must run before handleBackPressed or
 * onResult can use the group. It recreates the content view each time and records the group as
 * recently viewed. Detaching unregisters the observer and discards the manager's extra data for
 * this group.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.widget.FrameLayout;

import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.chat.search.WaRecentViewedArea;

import unnamed.StatusBarUtil;

public class FansGroupView2 extends FrameLayout implements ResultCallback<String> {

    private FansGroupView3 content;
    private PagingState config;
    private FansGroup group;

    public FansGroupView2(@NonNull Context context) {
        super(context);
        FansGroupManager.getInstance().addObserver(this);
    }

    /**
     * Builds a new FansGroupView3 each time instead of updating the old one, so any state in the
     * previous content is lost on rebind.
     */
    public void bind(boolean isOwn, FansGroup group, PagingState config) {
        this.group = group;
        this.config = config;

        content = new FansGroupView3(getContext(), group, isOwn).setConfig(this.config);

        removeAllViews();
        addView(content);
        WaRecentViewedArea.addRecent(getContext(), this.group);
    }

    public boolean handleBackPressed() {
        return content.onBackPressed();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Assumes the view was created with an Activity context. Any other Context type makes this
        // cast throw.
        StatusBarUtil.setStatusBarColor((Activity) getContext(), Color.BLACK);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        FansGroupManager.getInstance().removeObserver(this);
        if(group != null){
            FansGroupManager.getInstance().removeExtra(group.groupId);
        }
    }

    /**
     * Ignored before the first bind. Afterwards the view rebinds and recomputes ownership as
     * subscribed to the group's tag or being its examiner, instead of reusing the earlier isOwn.
     */
    @Override
    public void onResult(String result) {
        if (group == null) {
            return;
        }

        bind(FansGroupManager.getInstance().isTagSubscribed(group.groupId) || FansGroupManager.getInstance().isSelfExaminer(group), group, config);
    }
}
