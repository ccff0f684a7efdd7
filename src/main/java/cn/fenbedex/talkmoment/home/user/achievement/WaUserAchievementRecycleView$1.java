package cn.fenbedex.talkmoment.home.user.achievement;

import android.content.Context;
import android.view.ViewGroup;

import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;

class WaUserAchievementRecycleView$1 extends WaRecycleView<AchievementInfo> {
    final WaUserAchievementRecycleView outer;
    WaUserAchievementRecycleView$1(WaUserAchievementRecycleView view, Context context) {
        super(context);
        this.outer = view;
    }

    @Override
    protected WaBaseRecycleItem<AchievementInfo> getItemView(ViewGroup parent, int viewType) {
        // ItemView is an inner class and needs the outer instance; every row gets a new ItemView,
        // whatever its viewType.
        return this.outer.new ItemView(this.getContext());
    }
}
