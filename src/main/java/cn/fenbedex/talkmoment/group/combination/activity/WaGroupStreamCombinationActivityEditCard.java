/*
 * Editable card for an activity: it accepts only WaActivityModel data and shows the title with the
 * full start and end times plus the cover. Its white-bordered button opens a PublishView for the
 * current model. The result callback writes the edited model back into the list model's payload
 * and refreshes the card through updateView.
 */
package cn.fenbedex.talkmoment.group.combination.activity;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.activity.PublishView;
import cn.fenbedex.talkmoment.activity.WaActivityModel;
import cn.fenbedex.talkmoment.chat.list.ChatListModel;
import cn.fenbedex.corelib.core.utils.DateUtils;

import unnamed.DebouncedClickListener;

import zmcn.fenbedex.zm.R;

public class WaGroupStreamCombinationActivityEditCard extends WaEditCard {

    //活动的 model
    protected WaActivityModel mActivityModel;

    public WaGroupStreamCombinationActivityEditCard(@NonNull Context context) {
        super(context);

        mBgView.setImageResource(R.drawable.activity_edit_card_bg);

        mActionBtn.setTextColor(0xffffffff);
        mActionBtn.setBackgroundResource(R.drawable.border_ffffff_4);

        mActionBtn.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                // The callback replaces both mModel.payload and mActivityModel, so later rebinds
                // and updateView see the edited activity rather than the old one.
                PublishView publishView = new PublishView(getContext(), mActivityModel, true, new ResultCallback<WaActivityModel>() {
                    @Override
                    public void onResult(WaActivityModel waActivityModel) {
                        mModel.payload = waActivityModel;
                        mActivityModel = waActivityModel;
                        updateView();
                    }
                });
                TalkUiManager.getInstance().showView(publishView);
            }
        });
    }

    @Override
    protected void onModelChanged(ChatListModel model) {
        if (model.getDataModel() instanceof WaActivityModel) {
            mActivityModel = (WaActivityModel) model.getDataModel();
        } else {
            mActivityModel = null;
        }
        // Non-activity data clears the field and returns before WaEditCard.onModelChanged, which
        // would otherwise call updateView on a null model.
        if (mActivityModel == null) return;
        super.onModelChanged(model);
    }

    @Override
    protected void updateView() {
        // Uses formatTime for both ends of the range, where the published card uses
        // formatShortTime.
        mActivityTitleView.setTitleAndDesc(mActivityModel.mContent, "活动时间： " + DateUtils.formatTime(mActivityModel.mStartTime) + " - " + DateUtils.formatTime(mActivityModel.mEndTime));
        loadCoverImg(mActivityModel.mCoverImg);
    }

}
