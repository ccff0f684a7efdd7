/*
 * Lists randomly submitted posts in a UserStreamView fed by SessionApi.getRandomPostSessions,
 * which needs no id argument. The list is not in group mode and has pull disabled. It shows a
 * loading hint and a footer, and leaves cards as they are when they are updated. Its source orders
 * cards by the created_at value from each card's raw JSON when that value is present.
 */
package cn.fenbedex.talkmoment.home.user;

import android.content.Context;

import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;

import unnamed.StateConfig;

import zmcn.fenbedex.zm.R;

public class RandomPostListFragment extends UserStreamView {

    public RandomPostListFragment(Context context) {
        super(context);
    }

    @Override
    protected SessionFeed createDataSource(Object... args) {
        return new RandomPostSource(tickListener);
    }

    @Override
    protected void updateItem(RecommendCard c) {}

    @Override
    protected void configureEmptyView(StateConfig config) {
        config.message = "随机投稿的帖子将会出现在这里哦～";
        config.iconRes = R.drawable.empty_random_post;
    }

    @Override
    protected boolean isGroupMode() {
        return false;
    }

    @Override
    protected boolean isPullEnabled() {
        return false;
    }

    @Override
    protected void initListBridge() {
        super.initListBridge();
        listBridge.showLoadingHint = true;
        listBridge.showFooter = true;
    }

    public static class RandomPostSource extends SessionFeed {

        public RandomPostSource(CountCallback callback) {
            super(callback);
        }

        @Override
        protected void loadPage(long endTime, SessionApi.SessionListCallback callback) {
            SessionApi.getInstance().getRandomPostSessions(endTime, callback);
        }

        @Override
        protected long getOrderKey(RecommendCard c) {
            // optLong returns 0 both when created_at is missing and when it is 0. Either case
            // falls back to the base key, and so does a null rawJson. For example, created_at 1500
            // orders the card at 1500, while an absent field uses super.getOrderKey(c).
            if (c.rawJson != null) {
                long result = c.rawJson.optLong("created_at", 0);
                if (result != 0) {
                    return result;
                }
            }
            return super.getOrderKey(c);
        }
    }
}
