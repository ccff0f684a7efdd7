/*
 * A recycler list of title entries whose rows are created as CombTitleItem instances of the owning
 * bar, so a tap on a row reaches that bar's selection logic.
 */
package cn.fenbedex.talkmoment.card_feature.comb;

import android.content.Context;
import android.view.ViewGroup;

import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;

class CombTitleListView extends WaRecycleView<CombTitleModel> {

    private final Context itemContext;
    private final WaCombTitleBarContent owner;

    CombTitleListView(WaCombTitleBarContent owner, Context context, Context itemContext) {
        super(context);
        this.owner = owner;
        this.itemContext = itemContext;
    }

    @Override
    protected WaBaseRecycleItem<CombTitleModel> getItemView(ViewGroup parent, int viewType) {
        // owner.new is needed because CombTitleItem is an inner class bound to an owner instance.
        return owner.new CombTitleItem(itemContext);
    }
}
