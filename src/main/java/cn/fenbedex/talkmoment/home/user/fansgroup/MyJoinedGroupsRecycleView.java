/*
 * Horizontal list of joined groups whose items are MyJoinedGroupItem cards created as inner
 * instances of owner, so each card can call owner's getGroups to reload the list.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.content.Context;

import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;

class MyJoinedGroupsRecycleView extends WaMyGroupsHorizantalRecyclerView {

    WaFansGroupPage owner;

    MyJoinedGroupsRecycleView(WaFansGroupPage owner, Context context) {
        super(context);
        this.owner = owner;

    }

    @Override
    public WaBaseRecycleItem getItemView() {
        return owner.new MyJoinedGroupItem(getContext());
    }
}
