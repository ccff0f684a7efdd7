/*
 * Pages through SessionApi.getDeliveredSessions using a SessionFeed that needs only the count
 * callback. The list is outside group mode, cannot be pulled, shows a loading hint, and leaves
 * cards unchanged on update. An empty result shows the no-submissions message.
 */
package cn.fenbedex.talkmoment.home.user;

import android.content.Context;

import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;

import unnamed.StateConfig;

import zmcn.fenbedex.zm.R;

/**
 * Lists the current user's own submissions. No group or user id is needed, so createDataSource
 * ignores its arguments.
 */
public class SubmissionListFragment extends UserStreamView {

    public SubmissionListFragment(Context context) {
        super(context);
    }

    @Override
    protected SessionFeed createDataSource(Object... args) {
        return new SubmissionSource(tickListener);
    }

    @Override
    protected void updateItem(RecommendCard c) {}

    @Override
    protected boolean isGroupMode() {
        return false;
    }

    @Override
    protected void configureEmptyView(StateConfig config) {
        config.message = "你还没有投过稿";
        config.iconRes = R.drawable.empty_main;
    }

    @Override
    protected boolean isPullEnabled() {
        return false;
    }

    @Override
    protected void initListBridge() {
        super.initListBridge();
        // Only the loading hint is added to the base bridge settings; unlike the random-post list,
        // this list has no footer.
        listBridge.showLoadingHint = true;
    }

    public static class SubmissionSource extends SessionFeed {

        public SubmissionSource(CountCallback callback) {
            super(callback);
        }

        @Override
        protected void loadPage(long endTime, SessionApi.SessionListCallback callback) {
            // The feed's endTime and callback are passed through unchanged, with no other query
            // input.
            SessionApi.getInstance().getDeliveredSessions(endTime, callback);
        }
    }
}
