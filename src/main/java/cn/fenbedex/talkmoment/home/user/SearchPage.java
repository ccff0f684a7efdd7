/*
 * Lists sessions that match a search keyword, using the UserStreamView machinery with pull
 * disabled and no per-item updates. createDataSource builds a KeywordSearchLoader, which fetches
 * each page through SessionApi.searchSessions with the keyword and scope key. setKeyword replaces
 * the stored keyword and calls reset.
 */
package cn.fenbedex.talkmoment.home.user;

import unnamed.StringUtils;
import android.content.Context;

import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;

import unnamed.ClickGuard;
import unnamed.StateConfig;

import zmcn.fenbedex.zm.R;

public class SearchPage extends UserStreamView {
    private String keyword;

    public SearchPage(Context context, String dataSourceKey, String keyword) {
        super(context, dataSourceKey, keyword);

        this.keyword = keyword;
    }
    @Override
    protected void updateItem(RecommendCard rcc) {

    }

    @Override
    protected boolean isPullEnabled() {
        return false;
    }

    @Override
    protected SessionFeed createDataSource(Object... args) {
        String scopeKey = (String) args[0];
        String keyword = (String) args[1];
        // When this.keyword is still null, as it is before the constructor's assignment runs,
        // args[1] is used. After setKeyword the stored keyword wins over the argument.
        return new KeywordSearchLoader(scopeKey, this.keyword != null ? this.keyword : keyword, tickListener);
    }

    @Override
    protected void configureEmptyView(StateConfig emptyConfig) {
        emptyConfig.message = "未搜索到结果呢";
        emptyConfig.iconRes = R.drawable.empty_unaudit;
        // A message and icon are set, but showEmptyState is false.
        emptyConfig.showEmptyState = false;

    }

    public static class KeywordSearchLoader extends SessionFeed {

        private String scopeKey;
        private String keyword;

        public KeywordSearchLoader(String scopeKey, String keyword, CountCallback tickCallback) {
            super(tickCallback);
            this.scopeKey = scopeKey;
            this.keyword = keyword;
            // searchMode is a flag inherited from SessionFeed that marks this feed as a search.
            searchMode = true;
        }

        @Override
        protected void loadPage(long pageIndex, SessionApi.SessionListCallback callback) {
            // The request takes the inherited pageIndex field, not the pageIndex parameter.
            SessionApi.getInstance().searchSessions(keyword, this.pageIndex, callback, scopeKey);
        }
    }

    public void setKeyword(String keyword) {
        // A null or empty keyword is ignored: the previous keyword stays and nothing is reset.
        if (StringUtils.isEmpty(keyword)) {
            return;
        }

        this.keyword = keyword;
        // The keyword is stored before reset(), so any loader that createDataSource builds
        // afterwards uses it.
        reset();
    }
}
