/*
 * A recycler list of FansGroup entries that keeps a reference to the owning tabs view. Its rows
 * are built with itemContext rather than the list's own context.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.content.Context;
import android.view.ViewGroup;

import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;

class SelfFansGroupRecycleView extends WaRecycleView<FansGroup> {

    final FansGroupTabsView owner;
    final Context itemContext;
    SelfFansGroupRecycleView (FansGroupTabsView owner, Context context, Context itemContext) {
        super(context);
        this.owner = owner;
        this.itemContext = itemContext;
    }


    @Override
    protected WaBaseRecycleItem<FansGroup> getItemView(ViewGroup parent, int position) {
        // Every call makes a new row with the flag set to true, whatever the position.
        return new WaSelfFansGroupViewItem(itemContext, true);
    }


}
