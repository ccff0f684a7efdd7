/*
 * Shows a recycler view where every row is a WaSelfFansGroupViewItem with its over-view turned
 * off.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.content.Context;
import android.view.ViewGroup;

import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;

class ContainerRecycleView extends WaRecycleView {

    @Override
    protected WaBaseRecycleItem getItemView(ViewGroup parent, int viewType) {

        // Parent and view type are ignored, so each row is built the same way, from this view's
        // own context.
        WaSelfFansGroupViewItem item = new WaSelfFansGroupViewItem(getContext());
        item.setHasOverView(false);

        return item;

    }

    public ContainerRecycleView(Context context) {
        super(context);
    }
}
