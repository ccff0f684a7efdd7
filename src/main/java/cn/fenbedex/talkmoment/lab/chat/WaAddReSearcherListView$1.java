package cn.fenbedex.talkmoment.lab.chat;

import android.content.Context;
import android.view.ViewGroup;

import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;

/**
 * Search result adapter. Rows are inner WaSearchItemView instances, so building one needs the
 * owner for padding and avatar size.
 */
class WaAddReSearcherListView$1 extends WaRecycleView<LabChatInfo> {
    final WaAddReSearcherListView owner;

    WaAddReSearcherListView$1(WaAddReSearcherListView waAddReSearcherListView, Context context) {
        super(context);

        owner = waAddReSearcherListView;
    }

    @Override
    protected WaBaseRecycleItem<LabChatInfo> getItemView(ViewGroup parent, int viewType) {
        return owner.new WaSearchItemView(parent.getContext());
    }
}
