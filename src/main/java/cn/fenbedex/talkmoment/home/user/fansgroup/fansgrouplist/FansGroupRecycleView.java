/*
 * A WaRecycleView of FansGroup models whose getItemView returns a new WaFansGroupItemView on every
 * call, ignoring the parent and position arguments.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup.fansgrouplist;

import android.content.Context;
import android.view.ViewGroup;

import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;

class FansGroupRecycleView extends WaRecycleView<FansGroup> {
    FansGroupRecycleView(Context context) {
        super(context);
    }

    @Override
    protected WaBaseRecycleItem<FansGroup> getItemView(ViewGroup viewGroup, int i) {
        return new WaFansGroupItemView(getContext());
    }
}
