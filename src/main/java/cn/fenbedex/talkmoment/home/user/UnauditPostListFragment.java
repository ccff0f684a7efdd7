/*
 * Lists a group's sessions from SessionApi.getUnauditedGroupSessions. createDataSource reads the
 * group id given to the constructor back as args[0] and casts it to String. Pull is enabled and
 * cards are left alone on update. The source orders cards by cardId instead of the base order key.
 */
package cn.fenbedex.talkmoment.home.user;

import android.content.Context;

import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;

import unnamed.StateConfig;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class UnauditPostListFragment extends UserStreamView {
    public UnauditPostListFragment(Context context, String groupId) {
        super(context, groupId);
    }

    @Override
    protected SessionFeed createDataSource(Object... args) {
        // The cast requires the constructor argument to be a String group id.
        return new UnauditPostSource((String) args[0], tickListener);
    }

    @Override
    protected void updateItem(RecommendCard c) { }

    @Override
    protected void configureEmptyView(StateConfig config) {
        config.message = "还没有人投稿";
        config.iconRes = R.drawable.empty_unaudit;
        config.paddingTop = UiUtils.dpToPx(80);
        // The message, icon and 80dp top padding are set together with showEmptyState false, the
        // same combination UserPostListFragment uses.
        config.showEmptyState = false;
    }

    @Override
    protected boolean isPullEnabled() {
        return true;
    }

    @Override
    protected void initListBridge() {
        super.initListBridge();
        // Cards in this list show their audit status.
        listBridge.showAuditStatus = true;
    }

    public static class UnauditPostSource extends SessionFeed {

        private String groupId;

        public UnauditPostSource(String groupId, CountCallback callback) {
            super(callback);
            this.groupId = groupId;
        }

        @Override
        protected void loadPage(long endTime, SessionApi.SessionListCallback callback) {
            SessionApi.getInstance().getUnauditedGroupSessions(groupId, endTime, callback);
        }

        @Override
        protected long getOrderKey(RecommendCard c) {
            // Orders cards by cardId in place of the base key.
            return c.cardId;
        }
    }
}
