/*
 * Recycler list of topic rank rows; each row is created as an inner item of the owning rank view,
 * so rows read that owner's shared sizes while being built with the separate item context.
 */
package cn.fenbedex.talkmoment.topic.rank;

import android.content.Context;
import android.view.ViewGroup;

import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;

class TopicRankRecycleView extends WaRecycleView {

    final WaGroupTopicRankView owner;
    final Context itemContext;

    TopicRankRecycleView(WaGroupTopicRankView owner, Context context, Context itemContext) {
        super(context);
        this.owner = owner;
        this.itemContext = itemContext;
    }

    @Override
    protected WaBaseRecycleItem<RankModel> getItemView(ViewGroup parent, int viewType) {
        return owner.new WaGroupTopicRankItemView(itemContext);
    }
}
