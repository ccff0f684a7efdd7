package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.content.Context;
import android.view.ViewGroup;

import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;

/**
 * List used for the brief rows; every row is a WaTinyGroupCardView built as an inner instance of
 * the given page.
 */
class WaFansWelcomeAndLikeView$GroupLikePage$1 extends WaRecycleView<FansGroupPost> {
    final WaFansWelcomeAndLikeView.GroupLikePage groupLikePage;
    final WaFansWelcomeAndLikeView welcomeView;
    final Context context;

    WaFansWelcomeAndLikeView$GroupLikePage$1(WaFansWelcomeAndLikeView.GroupLikePage groupLikePage, Context superContext,
                                             WaFansWelcomeAndLikeView welcomeView, Context context) {
        super(superContext);
        this.groupLikePage = groupLikePage;
        this.welcomeView = welcomeView;
        this.context = context;
    }

    @Override
    protected WaBaseRecycleItem<FansGroupPost> getItemView(ViewGroup viewGroup, int i) {
        // The view type index is not used, so all rows are the same kind and use the stored
        // context.
        return groupLikePage.new WaTinyGroupCardView(context);
    }
}
