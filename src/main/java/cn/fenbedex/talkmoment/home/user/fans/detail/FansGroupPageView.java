/*
 * Full-screen group profile page: a title bar on top and, below it, a StateLayout wrapping a
 * scrolling FansGroupDetailView. The constructor logs a statistics event, adds an edit action for
 * hosts and members, and immediately starts loadGroupDetail. loadGroupDetail shows the loading
 * state, fetches the group JSON, then either shows the error state or hands the JSON and the held
 * FansGroup to fillGroupInfo and rebinds the detail view. The same reload runs from the retry
 * button and from the detail view's update listener, while closing the edit screen only rebinds
 * from the held model.
 */
package cn.fenbedex.talkmoment.home.user.fans.detail;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.home.user.fansgroup.GroupEditView;
import cn.fenbedex.talkmoment.home.user.fansgroup.WaFansGroupHeaderView;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import org.json.JSONObject;

import unnamed.ActionCallbacks;
import unnamed.DebouncedClickListener;
import unnamed.StateLayout;
import unnamed.StatisticsCenter;
import unnamed.StatusBarUtil;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

/**
 * 圈子资料页
 */
public class FansGroupPageView extends ViewGroup {
    private TitleBar2 titleBar;
    private FansGroupDetailView infoView;
    private FansGroup groupModel;
    private WaFansGroupHeaderView headerView;
    private StateLayout contentLoader;
    /**
     * Set true after a failed fetch and false after a successful one.
     */
    private boolean pendingRetry;

    public FansGroupPageView(Context context, final FansGroup fansGroup) {
        super(context);
        setBackgroundColor(0xFFF1F3F5);
        groupModel = fansGroup;
        StatisticsCenter.getInstance().onEvent(context, "fanquan_timeline_detail");

        titleBar = new TitleBar2(context);
        titleBar.setTitle("圈子资料");
        // The edit icon and action exist only when the current user hosts the group or belongs to
        // it.
        if (groupModel.isHostOrMemberByMe() || groupModel.isHostedByMe()) {
            titleBar.setActionDrawable(R.drawable.fans_group_edit_icon);
            titleBar.setAction(new BaseTask() {
                @Override
                public void execute() {
                    GroupEditView view = new GroupEditView(context, groupModel);
                    // headerView is read when the action is clicked, so a header set later through
                    // setFansGroupHeader is still used; if none was set, null is passed.
                    view.setFansGroupHeaderView(headerView);
                    // When the edit view is removed, the detail view is rebound from the same
                    // groupModel object that was handed to it, with no network request.
                    TalkUiManager.getInstance().showViewWithListener(view, new ActionCallbacks.ActionCallback() {
                        @Override
                        public void onViewRemoved() {
                            infoView.setFansGroupModel(groupModel);
                        }
                    });
                }
            });
        }
        addView(titleBar);

        infoView = new FansGroupDetailView(context);
        infoView.setUpdateListener(new BaseTask() {
            @Override
            public void execute() {
                loadGroupDetail(groupModel.groupId);
            }
        });
        // The detail view grows with its content, so it sits in a ScrollView, and the StateLayout
        // swaps that ScrollView against its loading and error states.
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(infoView);

        contentLoader = new StateLayout(context);
        contentLoader.setContent(scrollView);
        contentLoader.setOnRetryListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                loadGroupDetail(groupModel.groupId);
            }
        });
        addView(contentLoader);
        // The first fetch starts inside the constructor, so the loading state is already showing
        // when the page is first displayed.
        loadGroupDetail(groupModel.groupId);
    }

    private void loadGroupDetail(String groupId) {
        contentLoader.showLoading();
        FansGroupManager.getInstance().fetchGroup(groupId, new ResultCallback<JSONObject>() {
            @Override
            public void onResult(JSONObject object) {
                // A null reply is a failure: the error state with its retry button is shown and
                // the model is left untouched.
                if (object == null) {
                    pendingRetry = true;
                    if (pendingRetry) {
                        contentLoader.showError();
                    } else {
                        contentLoader.setEmptyVisible(false);
                    }
                    return;
                }
                pendingRetry = false;
                contentLoader.hideAll();
                // fillGroupInfo receives the JSON and the held model, and the detail view is then
                // rebound from that same model.
                FansGroupManager.fillGroupInfo(object, groupModel);
                infoView.setFansGroupModel(groupModel);
                requestLayout();
            }
        });
    }

    public void setFansGroupHeader(WaFansGroupHeaderView headerView) {
        this.headerView = headerView;
        infoView.setFansGroupHeaderView(headerView);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Casts the context to Activity, so the page must be created with an Activity context. The
        // status bar is white while the page is attached and is set to black when it is detached.
        StatusBarUtil.setStatusBarColor((Activity) getContext(), Color.WHITE);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        StatusBarUtil.setStatusBarColor((Activity) getContext(), Color.BLACK);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The content area gets whatever height the title bar leaves: with h 1920 and a 144 px bar
        // it is measured at 1776.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        UiUtils.measureExact(titleBar, w, 0);
        UiUtils.measureExact(contentLoader, w, h - titleBar.getMeasuredHeight());
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        UiUtils.layoutAt(titleBar, 0, 0);
        UiUtils.layoutAt(contentLoader, 0, titleBar.getMeasuredHeight());
    }
}
