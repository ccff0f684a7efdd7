package cn.fenbedex.talkmoment.framework.share;

import android.content.Context;
import android.view.ViewGroup;

import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;

/**
 * History list that creates a WaShareHistoryItem for every view type.
 */
class ShareHistoryView2 extends WaRecycleView<WaShareHistoryModel> {
    final ShareHistoryView owner;
    ShareHistoryView2(ShareHistoryView shareHistoryView, Context context){
        super(context);
        owner = shareHistoryView;
    }
    @Override
    protected WaBaseRecycleItem<WaShareHistoryModel> getItemView(ViewGroup parent, int viewType) {
        return new WaShareHistoryItem(parent.getContext());
    }
}
