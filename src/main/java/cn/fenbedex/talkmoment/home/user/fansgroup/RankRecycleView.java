/*
 * Recycler list for whole-rank rows: every view type gets a WaWholeRankView.ItemView created with
 * the context of the WaWholeRankView given to the constructor.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.content.Context;
import android.view.ViewGroup;

import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;

class RankRecycleView extends WaRecycleView<WaWholeRankView.RankItemModel> {

    final WaWholeRankView owner;

    RankRecycleView(WaWholeRankView view, Context context) {
        super(context);
        owner = view;
    }

    @Override
    protected WaBaseRecycleItem<WaWholeRankView.RankItemModel> getItemView(ViewGroup viewGroup, int i) {
        return new WaWholeRankView.ItemView(owner.getContext());
    }
}
