/*
 * A TopicsHorizantalRecyclerView whose getItemView creates a new TopicView for each item view it
 * is asked for.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.content.Context;

import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;

 class TopicsRecyclerView extends TopicsHorizantalRecyclerView {
    TopicsRecyclerView(Context context) {
        super(context);
    }

    @Override
    public WaBaseRecycleItem getItemView() {
        return new TopicView(getContext());
    }
}
