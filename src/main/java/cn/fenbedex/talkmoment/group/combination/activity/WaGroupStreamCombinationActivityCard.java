/*
 * Published-style card for an activity. onModelChanged accepts only a WaActivityModel and
 * otherwise returns before the superclass sees the model. updateView fills the title and time
 * range, the participant count and the cover, and picks the action label by comparing the current
 * time with the model's start, deadline and end. Clicks on the background or the action button
 * open an ActivityDetailView.
 */
package cn.fenbedex.talkmoment.group.combination.activity;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.view.View;

import cn.fenbedex.corelib.core.utils.DateUtils;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.activity.WaActivityModel;
import cn.fenbedex.talkmoment.activity.detail.ActivityDetailView;
import cn.fenbedex.talkmoment.chat.list.ChatListModel;

import unnamed.ClickGuard;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class WaGroupStreamCombinationActivityCard extends WaPublishedCard {

    //SECTION: data
    //活动的 model
    protected WaActivityModel mActivityModel;

    public WaGroupStreamCombinationActivityCard(@NonNull Context context) {
        super(context);
        setBackgroundColor(0xffffffff);

        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(UiUtils.dpToPx(4));
        drawable.setColor(0xffffffff);
        drawable.setStroke(UiUtils.dpToPx(1), 0xffe5e5e5);
        mBgView.setBackground(drawable);
        // This card is the click listener for both the background and the button; onClick tells
        // them apart by identity.
        mBgView.setOnClickListener(this);
        mActionBtn.setBackgroundResource(R.drawable.activity_action_btn_bg);
        mActionBtn.setDecorationRes(R.drawable.activity_action_btn_decoration);
        mActionBtn.setOnClickListener(this);
        mIconView.setImageResource(R.drawable.icon_activity);
        setBgResId(R.drawable.activity_bg);
    }

    @Override
    protected void onModelChanged(ChatListModel model) {
        if (model.getDataModel() instanceof WaActivityModel) {
            mActivityModel = (WaActivityModel) model.getDataModel();
        } else {
            mActivityModel = null;
        }
        // Non-activity data clears the field and stops before super.onModelChanged, so the
        // superclass's handling is skipped for it.
        if (mActivityModel == null) return;
        super.onModelChanged(model);
    }

    @Override
    protected void updateView() {
        // The type label is reused in the time-range text and in the last button label.
        String type = "活动";
        if (mActivityModel.isGame()) {
            type = "比赛";
            mTag.setBackgroundResource(R.drawable.activity_tag_game);
        } else {
            mTag.setBackgroundResource(R.drawable.activity_tag_theme);
        }
        mActivityTitleView.setTitleAndDesc(mActivityModel.mContent, type + "时间： " + DateUtils.formatShortTime(mActivityModel.mStartTime) + " - " + DateUtils.formatShortTime(mActivityModel.mEndTime));
        mActivityTitleView.setShadowEnabled(false);

        loadImage(mActivityModel.mCoverImg);

        if (mActivityModel.mUsers.size() == 0) {
            mDescView.setText("还没有人参加，快去参加吧～");
        } else {
            mDescView.setText(mActivityModel.mUsers.size() + "位用户已参与");
        }

        long currentTime = System.currentTimeMillis();
        // Game timeline. Before the start the button reads the view label, before the deadline the
        // join label, before the end the vote label, and after that "查看" plus the type. With start
        // 10, deadline 20, end 30 and now 25, the vote label is chosen.
        if (mActivityModel.isGame()) {
            if (currentTime < mActivityModel.mStartTime) {
                mActionBtn.setText("立即查看");
            } else if (currentTime < mActivityModel.mDeadLine) {
                mActionBtn.setText("立即参加");
            } else if (currentTime < mActivityModel.mEndTime) {
                mActionBtn.setText("立即投票");
            } else {
                mActionBtn.setText("查看" + type);
            }
            mActionBtn.setExcitationNum(mActivityModel.mAward);
        } else {
            // Both comparisons are strict, so a current time exactly equal to the start time falls
            // through to the final label.
            if (mActivityModel.mStartTime > currentTime) {
                mActionBtn.setText("立即查看");
            } else if (mActivityModel.mStartTime < currentTime && mActivityModel.mEndTime > currentTime) {
                mActionBtn.setText("立即参加");
            } else {
                mActionBtn.setText("查看" + type);
            }
            // Only games show an award count; theme activities clear the excitation display.
            mActionBtn.setHasExcitation(false);
        }

        int stateRes = mActivityModel.getStateRes();
        mActivityTitleView.setTagRes(stateRes);
    }

    @Override
    public void onClick(View v) {
        // The debounce check comes first, then the destroyed-context check, so no detail view is
        // built for a screen that is gone.
        if(ClickGuard.isFastClick()) return;
        if(ClickGuard.isContextDestroyed(getContext())) return;

        if (v == mBgView || v == mActionBtn) {
            ActivityDetailView activityDetailView = new ActivityDetailView(getContext(), mActivityModel);
            TalkUiManager.getInstance().showView(activityDetailView);
        }
        // super.onClick runs for every clicked view, including the two handled above.
        super.onClick(v);
    }
}
