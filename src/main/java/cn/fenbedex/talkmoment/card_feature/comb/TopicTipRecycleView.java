/*
 * Recycler view whose rows are all WaTopicHorizontalListItem, whatever the view type, built with
 * the page context, while the base class receives the separate recycler context.
 */
package cn.fenbedex.talkmoment.card_feature.comb;

import android.content.Context;
import android.view.ViewGroup;

import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;

class TopicTipRecycleView extends WaRecycleView<WaTopicTipModel> {

    final TopicTipListView owner;
    final Context context;

    TopicTipRecycleView(TopicTipListView owner, Context recycleCtx, Context pageCtx) {
        super(recycleCtx);
        this.owner = owner;
        context = pageCtx;
    }

    @Override
    protected WaBaseRecycleItem<WaTopicTipModel> getItemView(ViewGroup parent, int viewType) {
        return new WaTopicHorizontalListItem(context);
    }
}
