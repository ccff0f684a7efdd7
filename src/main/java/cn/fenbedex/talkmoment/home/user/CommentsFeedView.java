/*
 * Lists the sessions the current user commented on, newest first, by handing SessionFeed a
 * loadPage that asks SessionApi for the commented list. The view has no pull action and no group
 * mode, and it ignores card updates.
 */
package cn.fenbedex.talkmoment.home.user;

import android.content.Context;

import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;

import unnamed.StateConfig;

import zmcn.fenbedex.zm.R;

/**
 * The posts the current user commented on, newest first.
 */
public class CommentsFeedView extends UserStreamView {

    public CommentsFeedView(Context context) {
        super(context);
    }

    @Override
    protected SessionFeed createDataSource(Object... args) {
        // tickListener, inherited from UserStreamView, becomes the feed's count callback. The
        // endTime given to loadPage is the paging loader's cursor.
        return new SessionFeed(tickListener) {
            @Override
            protected void loadPage(long endTime, SessionApi.SessionListCallback callback) {
                SessionApi.getInstance().getCommentedSessions(endTime, callback);
            }
        };
    }

    @Override
    protected void configureEmptyView(StateConfig config) {
        config.message = "还没有评论过任何内容";
        config.iconRes = R.drawable.empty_unaudit;
    }

    /**
     * A changed card needs no action here, so it stays in the list whatever its new state.
     */
    @Override
    protected void updateItem(RecommendCard card) {
    }

    @Override
    protected boolean isPullEnabled() {
        return false;
    }

    @Override
    protected boolean isGroupMode() {
        return false;
    }
}
