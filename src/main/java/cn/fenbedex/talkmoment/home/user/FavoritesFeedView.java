/*
 * Lists the sessions the current user added to favorites, newest first, through a SessionFeed
 * whose loadPage asks SessionApi for the favorite list. A card update can drop the card from what
 * is shown. There is no pull action and no group mode.
 */
package cn.fenbedex.talkmoment.home.user;

import android.content.Context;

import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;

import unnamed.StateConfig;

import zmcn.fenbedex.zm.R;

/**
 * The posts the current user added to favorites, newest first. A post taken out of favorites
 * leaves the list.
 */
public class FavoritesFeedView extends UserStreamView {

    public FavoritesFeedView(Context context) {
        super(context);
    }

    @Override
    protected SessionFeed createDataSource(Object... args) {
        // tickListener, inherited from UserStreamView, receives the running card count after each
        // page.
        return new SessionFeed(tickListener) {
            @Override
            protected void loadPage(long endTime, SessionApi.SessionListCallback callback) {
                SessionApi.getInstance().getFavoriteSessions(endTime, callback);
            }
        };
    }

    @Override
    protected void configureEmptyView(StateConfig config) {
        config.message = "还没有收藏任何内容";
        config.iconRes = R.drawable.empty_unaudit;
    }

    @Override
    protected void updateItem(RecommendCard card) {
        // A card whose detail reports isMuted() false is removed from the list; a card reporting
        // true stays where it is.
        if (!card.detail.isMuted()) {
            removeItem(card);
        }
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
