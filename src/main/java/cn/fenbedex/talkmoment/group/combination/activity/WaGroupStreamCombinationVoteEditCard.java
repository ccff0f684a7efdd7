/*
 * Shows an editable vote card with the vote title, deadline, cover and a summary of the choice
 * type. The action button opens the vote editor, and a click anywhere else on the card opens the
 * vote page with an extra true flag. Edits come back through a callback that replaces both the
 * card's payload and its vote field and then redraws the card.
 */
package cn.fenbedex.talkmoment.group.combination.activity;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.utils.DateUtils;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.VoteWebView;
import cn.fenbedex.talkmoment.activity.vote.WaVoteModel;
import cn.fenbedex.talkmoment.activity.vote.WaVotePublishView;
import cn.fenbedex.talkmoment.chat.list.ChatListModel;

import unnamed.DebouncedClickListener;

import zmcn.fenbedex.zm.R;

public class WaGroupStreamCombinationVoteEditCard extends WaEditCard {

    protected WaVoteModel mVoteModel;

    public WaGroupStreamCombinationVoteEditCard(@NonNull Context context) {
        super(context);
        mBgView.setImageResource(R.drawable.vote_edit_card_bg);
        mActionBtn.setTextColor(0xFF117BFD);
        mActionBtn.setBackgroundResource(R.drawable.radius_ffffff_4);
        mActionBtn.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                TalkUiManager.getInstance().showView(new WaVotePublishView(getContext(), mVoteModel, true, new ResultCallback<WaVoteModel>() {
                    @Override
                    public void onResult(WaVoteModel result) {
                        // Both the list model's payload and the field are replaced, so this card
                        // and any later rebind show the edited vote.
                        mModel.payload = result;
                        mVoteModel = result;
                        updateView();
                    }
                }));
            }
        });
        // Whole-card clicks pass an extra true flag to the vote page, unlike the published card.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                VoteWebView view = new VoteWebView(getContext(), mVoteModel.mContent, mVoteModel.mId, true);
                TalkUiManager.getInstance().showView(view);
            }
        });
    }

    @Override
    protected void onModelChanged(ChatListModel model) {
        if(model.getDataModel() instanceof WaVoteModel) {
            this.mVoteModel = (WaVoteModel) model.getDataModel();
        } else {
            this.mVoteModel = null;
        }
        // The same guard as the published card: updateView runs only after a vote model is bound.
        if(mVoteModel == null) return;
        super.onModelChanged(model);
    }

    @Override
    protected void updateView() {
        this.mActivityTitleView.setTitleAndDesc(mVoteModel.mContent, "截止时间： " + DateUtils.formatDate(mVoteModel.mEndTime) + " " + DateUtils.formatTime(mVoteModel.mEndTime));
        loadCoverImg(mVoteModel.mCoverImg);
        String typeString = "";
        // For example, a single-choice vote that is not anonymous gives "单选 (公开投票)".
        if(mVoteModel.mIsSingle) {
            typeString += "单选";
        } else {
            typeString += "多选";
        }
        if(!mVoteModel.mIsAnonymous) {
            typeString += " (公开投票)";
        } else {
            typeString += " (匿名投票)";
        }
        mDescView.setText(typeString);
    }
}
