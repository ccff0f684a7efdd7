/*
 * A recycler list of forwarded-group models in which every row is a newly built
 * WaForwardGroupListItemView, whatever the view type. It keeps a reference to the page that
 * created it.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup.forward;

import android.content.Context;
import android.view.ViewGroup;

import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;

class ForwardGroupListView extends WaRecycleView<WaForwardGroupModel> {

	final ForwardGroupPage owner;

	ForwardGroupListView(ForwardGroupPage owner, Context context) {
		super(context);
		this.owner = owner;
	}

	@Override
	protected WaBaseRecycleItem<WaForwardGroupModel> getItemView(ViewGroup parent, int viewType) {
		return new WaForwardGroupListItemView(getContext());
	}
}
