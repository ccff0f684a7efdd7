package cn.fenbedex.talkmoment.home.user;

import android.content.Context;
import android.view.ViewGroup;

import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;

/**
 * The list used by WaRandomPickGroupView. It keeps the owning view so that each row can be built
 * with its context.
 */
class WaRandomPickGroupView$1 extends WaRecycleView<FansGroup> {
	
	final WaRandomPickGroupView owner;

	WaRandomPickGroupView$1(WaRandomPickGroupView view, Context context){
		super(context);
		owner = view;
	}

	@Override
	protected WaBaseRecycleItem<FansGroup> getItemView(ViewGroup parent, int viewType) {
		// Every view type yields the same ItemView.
		return new WaRandomPickGroupView.ItemView(owner.getContext());
	}
}
