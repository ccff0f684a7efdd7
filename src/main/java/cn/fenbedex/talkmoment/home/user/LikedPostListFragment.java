/*
 * Shows the posts a given user has liked, as a UserStreamView whose feed pages through
 * SessionApi.getLikedSessions. createDataSource expects args[0] to be the Integer user id that was
 * given to the constructor. Pull is disabled, cards show like counts, and a card that is updated
 * and is no longer liked is removed.
 */
package cn.fenbedex.talkmoment.home.user;

import android.content.Context;

import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;

import unnamed.StateConfig;

import zmcn.fenbedex.zm.R;

public class LikedPostListFragment extends UserStreamView {

    public LikedPostListFragment(Context context, int userId) {
        super(context, userId);
    }

    @Override
    protected SessionFeed createDataSource(Object... args) {
        // The cast fails if args[0] is not an Integer, so the constructor argument must stay an
        // int user id.
        return new LikedPostSource((Integer) args[0], tickListener);
    }

    /**
     * An updated card stays only while it is still liked. Any other update removes it from the
     * list.
     */
    @Override
    protected void updateItem(RecommendCard c) {
        if (c.detail.isSelected()) {
            return;
        }
        removeItem(c);
    }

    @Override
    protected void configureEmptyView(StateConfig config) {
        config.message = "没有点赞任何内容";
        config.iconRes = R.drawable.empty_unaudit;
    }

    @Override
    protected boolean isPullEnabled() {
        return false;
    }

    @Override
    protected void initListBridge() {
        super.initListBridge();
        // Set after the base bridge setup, so the base defaults cannot overwrite it.
        listBridge.showLikeCount = true;
    }

    public static class LikedPostSource extends SessionFeed {

        private int userId;

        public LikedPostSource(int userId, CountCallback callback) {
            super(callback);
            this.userId = userId;
        }

        @Override
        protected void loadPage(long endTime, SessionApi.SessionListCallback callback) {
            SessionApi.getInstance().getLikedSessions(userId, endTime, callback);
        }
    }
}
