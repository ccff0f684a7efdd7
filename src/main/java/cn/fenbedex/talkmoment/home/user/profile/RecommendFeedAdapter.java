/*
 * Data source for the profile feed. Before the inherited sortList runs, it copies each
 * RecommendCard's cardId into its sortKey, so the sort sees card ids as keys. Items of other types
 * keep their existing sortKey.
 */
package cn.fenbedex.talkmoment.home.user.profile;

import java.util.ArrayList;

import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;
import cn.fenbedex.talkmoment.home.user.profile.data.ListDataSource;

import unnamed.SortableItem;

/**
 * 用户 Profile 页 Feed 列表的数据源适配器。
 *
 * <p>继承自 {@link ListDataSource}，在交给父类处理之前将每个卡片的 {@code sortKey}
 * 设为 {@code cardId}。
 */
public class RecommendFeedAdapter extends ListDataSource<RecommendCard> {

    @Override
    protected void sortList(ArrayList<SortableItem> items) {
        for (SortableItem item : items) {
            if (item instanceof RecommendCard) {
                RecommendCard card = (RecommendCard) item;
                card.sortKey = card.cardId;
            }
        }

        super.sortList(items);
    }
}
