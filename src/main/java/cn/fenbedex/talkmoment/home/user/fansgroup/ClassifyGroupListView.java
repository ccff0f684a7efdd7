/*
 * Lists ClassifyGroup entries with two view types chosen by row parity; even and odd rows get
 * WaClassifyGroupView items built with opposite flags.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.content.Context;
import android.view.ViewGroup;

import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;

class ClassifyGroupListView extends WaRecycleView<WaFansGroupPage.ClassifyGroup> {

    WaFansGroupPage owner;

    ClassifyGroupListView(WaFansGroupPage owner, Context context) {

        super(context);
        this.owner = owner;
    }

    @Override
    protected WaBaseRecycleItem<WaFansGroupPage.ClassifyGroup> getItemView(ViewGroup viewGroup, int i) {
        // i is the view type from getViewType, so the flag is true for even rows.
        return new WaClassifyGroupView(getContext(), (i % 2 == 0));
    }

    @Override
    protected int getViewType(int position) {
        return position % 2;
    }

}
