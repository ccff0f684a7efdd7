/*
 * Shows FansGroup rows in a recycler view, each drawn by a new WaSelfFansGroupViewItem.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.content.Context;
import android.view.ViewGroup;

import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;

class ListRecycleView extends WaRecycleView<FansGroup> {
    private final Context context;

    public ListRecycleView(Context context) {
        super(context);
        // Kept because getItemView builds every row from this context.
        this.context = context;
    }

    @Override
    protected WaBaseRecycleItem<FansGroup> getItemView(ViewGroup parent, int viewType) {
        return new WaSelfFansGroupViewItem(context);
    }
}
