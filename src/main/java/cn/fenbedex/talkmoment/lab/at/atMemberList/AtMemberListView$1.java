package cn.fenbedex.talkmoment.lab.at.atMemberList;

import android.content.Context;
import android.view.ViewGroup;

import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;

/**
 * Member list adapter. Every row is a WaAtMenberListItemView built with itemContext, not the
 * parent's context. viewType is ignored.
 */
class AtMemberListView$1 extends WaRecycleView<AtMemberInfo> {
    final AtMemberListView owner;
    final Context itemContext;

    AtMemberListView$1(AtMemberListView atMemberListView, Context context, Context itemContext) {
        super(context);

        owner = atMemberListView;
        this.itemContext = itemContext;
    }

    @Override
    protected WaBaseRecycleItem<AtMemberInfo> getItemView(ViewGroup parent, int viewType) {
        return new WaAtMenberListItemView(itemContext);
    }
}
