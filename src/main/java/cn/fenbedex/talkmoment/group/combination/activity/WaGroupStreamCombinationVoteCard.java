/*
 * Binds a vote model to the shared published-card layout, showing the title, deadline, cover,
 * participant count, open or finished state, and, for game votes, a prize pool and game tag.
 * Clicks on the card background or the action button first pass a debounce check and a
 * destroyed-context check, then login and profile checks. Votes that are not visible and whose
 * status is not 4 also need a group-membership check before the vote page opens.
 */
package cn.fenbedex.talkmoment.group.combination.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.view.View;

import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.utils.DateUtils;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.VoteWebView;
import cn.fenbedex.talkmoment.activity.vote.WaVoteModel;
import cn.fenbedex.talkmoment.chat.list.ChatListModel;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;

import unnamed.ClickGuard;
import unnamed.UiUtils;
import unnamed.UserManager;

import zmcn.fenbedex.zm.R;

public class WaGroupStreamCombinationVoteCard extends WaPublishedCard {

    protected WaVoteModel mVoteModel;

    public WaGroupStreamCombinationVoteCard(@NonNull Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);

        GradientDrawable bgDrawable = new GradientDrawable();
        bgDrawable.setCornerRadius(UiUtils.dpToPx(4));
        bgDrawable.setColor(Color.WHITE);
        bgDrawable.setStroke(UiUtils.dpToPx(1), 0xFFE5E5E5);
        // Gives an outlined white rounded background; WaPublishedCard places the cover 1dp inside
        // it, so the 1dp stroke shows around the cover.
        mBgView.setBackground(bgDrawable);
        mBgView.setOnClickListener(this);

        mActionBtn.setBackgroundResource(R.drawable.vote_action_btn_bg);
        mActionBtn.setDecorationRes(R.drawable.vote_action_btn_decoration);
        mActionBtn.setOnClickListener(this);
        mActionBtn.setExcitationTextColor(0xFF0A285B);

        mIconView.setImageResource(R.drawable.icon_vote);
        setBgResId(R.drawable.vote_bg);
    }

    /**
     * Reads the field, so it opens whatever model is bound at the moment of the call.
     */
    private void enterDetailView() {
        VoteWebView view = new VoteWebView(getContext(), mVoteModel.mContent, mVoteModel.mId);
        TalkUiManager.getInstance().showView(view);
    }

    /**
     * Takes the model as an argument so an asynchronous callback opens the vote that was clicked,
     * not one bound later.
     */
    private void enterDetailView(WaVoteModel vote) {
        VoteWebView view = new VoteWebView(getContext(), vote.mContent, vote.mId);
        TalkUiManager.getInstance().showView(view);
    }

    @Override
    protected void onModelChanged(ChatListModel model) {
        if(model.getDataModel() instanceof WaVoteModel) {
            this.mVoteModel = (WaVoteModel) model.getDataModel();
        } else {
            this.mVoteModel = null;
        }
        // Returning before super stops WaPublishedCard from calling updateView, which dereferences
        // mVoteModel, for data that is not a vote.
        if(mVoteModel == null) return;
        super.onModelChanged(model);
    }

    @Override
    protected void updateView() {
        this.mActivityTitleView.setTitleAndDesc(mVoteModel.mContent, "截止时间： " + DateUtils.formatDate(mVoteModel.mEndTime) + " " + DateUtils.formatTime(mVoteModel.mEndTime));
        loadImage(mVoteModel.mCoverImg);
        // A count of 0 shows the invitation text; otherwise the count is prefixed, so 3 users
        // gives "3位用户已参与".
        if(this.mVoteModel.mUsers.size() == 0) this.mDescView.setText("还没有人投票，快来参与吧～");
        else this.mDescView.setText(this.mVoteModel.mUsers.size() + "位用户已参与");
        // A deadline after now gives the in-progress tag and the vote label; a deadline at or
        // before now gives the complete tag and the results label.
        if(this.mVoteModel.mEndTime > System.currentTimeMillis()) {
            mActivityTitleView.setTagRes(R.drawable.activity_state_in_collecting);
            mActionBtn.setText("立即投票");
        } else {
            mActionBtn.setText("查看投票结果");
            mActivityTitleView.setTagRes(R.drawable.activity_state_complete);
        }
        // Only the activity type "game" shows the prize row with mAward and the game tag; every
        // other type hides both.
        if("game".equals(mVoteModel.mActivityType)) {
            mActionBtn.setExcitationNum(mVoteModel.mAward);
            mTag.setBackgroundResource(R.drawable.activity_tag_game);
            mTag.setVisibility(VISIBLE);
        } else {
            mTag.setVisibility(GONE);
            mActionBtn.setHasExcitation(false);
        }
    }

    @Override
    public void onClick(View v) {
        if(ClickGuard.isFastClick()) return;
        if(ClickGuard.isContextDestroyed(getContext())) return;
        if(v == mActionBtn || v == mBgView) {
            if(!UserManager.getInstance().isLoggedIn()) {
                UserManager.getInstance().showLogin();
                return;
            }
            if(!UserManager.getInstance().isLoggedInWithProfile()) {
                UserManager.getInstance().checkLogin();
                return;
            }
            // Membership is checked only when the vote is not visible and its status is not 4;
            // every other case opens the page directly below.
            if(!mVoteModel.mIsVisible && mVoteModel.mStatus != 4) {
                // Captured in a final local so the callback uses the clicked vote even if the card
                // is rebound before the result arrives.
                final WaVoteModel voteModel = mVoteModel;
                FansGroupManager.checkMemberStatus(voteModel.mGroup, AppSettings.getUid(), new ResultCallback<Boolean>(){
                    @Override
                    public void onResult(Boolean result) {
                        String err = null;
                        // A null result is treated as a network failure. False means the user is
                        // not a member, so a join toast shows and the group opens; the callback
                        // passed to openGroupFromId forwards the group to the session and opens
                        // the vote.
                        if(result == null) {
                            err = "网络错误，请稍后重试";
                        } else if(!result){
                            err = "请先加入该圈子";
                            FansGroupManager.openGroupFromId(getContext(), voteModel.mGroup, new ErrorCallback() {
                                @Override
                                public void onError(Exception e) {
                                    FansGroupManager.getInstance().sendToSession(voteModel.mGroup);
                                    enterDetailView(voteModel);
                                }
                            }, "加入该圈子就可以投票了~");
                        } else {
                            enterDetailView(voteModel);
                        }
                        if(err != null) {
                            TalkUiManager.getInstance().showResultToast(err);
                        }
                    }
                });
                // Returning here skips super.onClick on the membership path.
                return;
            }
            enterDetailView();
        }
        // Runs after the direct open and for clicks on any other view; the early returns above
        // skip it.
        super.onClick(v);
    }
}
