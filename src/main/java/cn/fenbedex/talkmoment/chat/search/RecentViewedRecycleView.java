/*
 * A horizontal list of FansGroup items for WaRecentViewedArea. Each row is that area's inner
 * ItemView, which is why the area is kept and used as the outer instance in getItemView.
 */
package cn.fenbedex.talkmoment.chat.search;

import android.content.Context;

import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import cn.fenbedex.talkmoment.widget.WaHorizonalRecycleView;

class RecentViewedRecycleView extends WaHorizonalRecycleView<FansGroup, Object> {

    final WaRecentViewedArea area;

    RecentViewedRecycleView( WaRecentViewedArea area, Context context ) {
        super( context );
        this.area = area;
    }

    @Override
    public WaBaseRecycleItem getItemView() {
        return area.new ItemView( this.getContext() );
    }
}
