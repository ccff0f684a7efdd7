/*
 * Shows a fans group's posts in a UserStreamView that can switch among several feeds for the same
 * group. The group id from the constructor reaches createDataSource as args[0], and sourceType
 * chooses which SessionFeed subclass wraps it. The nested sources differ only in the SessionApi
 * call they make and the key they order cards by. Pull is enabled, the bridge loads when the list
 * is empty, and isBusy drives the footer's loading text.
 */
package cn.fenbedex.talkmoment.home.user;

import android.content.Context;

import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;

import unnamed.StateConfig;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class UserPostListFragment extends UserStreamView {
    /**
     * Selects the feed built by createDataSource: 0 group posts, 1 favorites, 2 subscribed, 3 followed.
     * Any other value falls through to the recent-posts feed.
     */
    private int sourceType = 0;
    private FansGroup group;
    public UserPostListFragment(Context context, FansGroup group) {
        // group must be non-null. Its groupId becomes the constructor argument that
        // createDataSource later casts back to String.
        super(context, group.groupId);
        this.group = group;
    }

    @Override
    protected SessionFeed createDataSource(Object... args) {
        switch (sourceType) {
            case 0:
                return new GroupPostSource((String) args[0], tickListener);
            case 1:
                return new FavoritePostSource((String) args[0], tickListener);
            case 2:
                return new SubscribedPostSource((String) args[0], tickListener);
            case 3:
                return new FollowedPostSource((String) args[0], tickListener);
            // Any value outside 0 to 3, negative values included, ends up here.
            default:
                return new RecentPostSource((String) args[0], tickListener);
        }
    }

    @Override
    protected void updateItem(RecommendCard c) { }

    @Override
    protected void configureEmptyView(StateConfig config) {
        config.message = "还没有任何帖子";
        config.iconRes = R.drawable.empty_main;
        config.paddingTop = UiUtils.dpToPx(80);
        config.showEmptyState = false;
    }

    @Override
    protected boolean isPullEnabled() {
        return true;
    }

    @Override
    protected boolean isBusy() {
        // The footer shows loading while the data source is busy and is cleared otherwise. The
        // method returns false in every case, so callers never see this list as busy.
        if (dataSource.isBusy()) {
            if (adapter.isEmpty()) {
                footerView.showLoading();
            } else {
                footerView.showLoading();
            }
        } else {
            footerView.clearText();
        }
        return false;
    }

    @Override
    protected void initListBridge() {
        super.initListBridge();
        // Set after the base bridge setup, so the base defaults cannot overwrite it.
        listBridge.loadOnEmpty = true;
    }

    /**
     * sourceType is read only in createDataSource, so a new type takes effect through the reset() that
     * follows.
     */
    public void setSourceType(int type) {
        this.sourceType = type;
        reset();
    }

    public static class SubscribedPostSource extends SessionFeed {

        private String groupId;

        public SubscribedPostSource(String groupId, CountCallback callback) {
            super(callback);
            this.groupId = groupId;
        }

        @Override
        protected void loadPage(long endTime, SessionApi.SessionListCallback callback) {
            // Source type 2 loads through getGroupHostSessions and orders cards by cardId.
            SessionApi.getInstance().getGroupHostSessions(groupId, endTime, callback);
        }

        @Override
        protected long getOrderKey(RecommendCard c) {
            return c.cardId;
        }
    }

    public static class FollowedPostSource extends SessionFeed {

        private String groupId;

        public FollowedPostSource(String groupId, CountCallback callback) {
            super(callback);
            this.groupId = groupId;
        }

        @Override
        protected void loadPage(long endTime, SessionApi.SessionListCallback callback) {
            // Source type 3 loads through getSelectedGroupSessions and also orders cards by
            // cardId.
            SessionApi.getInstance().getSelectedGroupSessions(groupId, endTime, callback);
        }

        @Override
        protected long getOrderKey(RecommendCard c) {
            return c.cardId;
        }
    }
    public static class FavoritePostSource extends SessionFeed {

        private String groupId;

        public FavoritePostSource(String groupId, CountCallback callback) {
            super(callback);
            this.groupId = groupId;
        }

        @Override
        protected void loadPage(long endTime, SessionApi.SessionListCallback callback) {
            // Source type 1 pages with getGroupSessionsByCreatedAt and orders cards by message
            // sequence, so c.message must be non-null for every card.
            SessionApi.getInstance().getGroupSessionsByCreatedAt(groupId, endTime, callback);
        }

        @Override
        protected long getOrderKey(RecommendCard c) {
            return c.message.sequence;
        }

        @Override
        protected long now() {
            // Replaces the base now() with the constant -1 for this source only.
            return -1;
        }
    }

    public static class GroupPostSource extends SessionFeed {

        private String groupId;
        private String groupExtra;

        public GroupPostSource(String groupId, CountCallback callback) {
            super(callback);
            this.groupId = groupId;
            // The group extra is read once from FansGroupManager at construction and reused for
            // every page request, so this source does not see a later change to it.
            groupExtra = FansGroupManager.getInstance().getExtra(groupId);
        }

        @Override
        protected void loadPage(long endTime, SessionApi.SessionListCallback callback) {
            SessionApi.getInstance().getGroupSessionsByPublishedAt(groupId, endTime, groupExtra, callback);
        }

        @Override
        protected long getOrderKey(RecommendCard c) {
            // Orders cards by the publish time in the card's role info, so detail and its role
            // info must be non-null.
            return c.detail.getRoleInfo().getPublishedAt();
        }
    }
    public static class RecentPostSource extends SessionFeed {

        private String groupId;

        public RecentPostSource(String groupId, CountCallback callback) {
            super(callback);
            this.groupId = groupId;
        }

        @Override
        protected void loadPage(long endTime, SessionApi.SessionListCallback callback) {
            // The default source for unknown type values calls getGroupSessions and orders cards
            // by cardId.
            SessionApi.getInstance().getGroupSessions(groupId, endTime, callback);
        }

        @Override
        protected long getOrderKey(RecommendCard c) {
            return c.cardId;
        }
    }

}
