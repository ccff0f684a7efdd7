/*
 * Shows a white vertical panel for one ClassifyGroup: a title bar with the group's title and a
 * rank action, above a recommend view that takes all remaining height. Tapping the action opens a
 * RankView for the same group through TalkUiManager.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.widget.LinearLayout;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.card_feature.recommend.recommendlist.RecommendIndex;
import cn.fenbedex.talkmoment.card_feature.recommend.recommendlist.WaRecommendView;
import cn.fenbedex.talkmoment.topic.rank.RankView;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import zmcn.fenbedex.zm.R;

public class FansGroupRankView extends LinearLayout {
    TitleBar2 titleBar;
    WaRecommendView recommendView;

    public FansGroupRankView(@NonNull final Context context, final WaFansGroupPage.ClassifyGroup classifyGroup) {
        super(context);
        setBackgroundColor(Color.WHITE);
        setOrientation(LinearLayout.VERTICAL);

        titleBar = new TitleBar2(context);
        titleBar.setTitle(classifyGroup.title);
        // The RankView is built only when the action runs, not when this panel is made.
        titleBar.setAction(new BaseTask() {
            @Override
            public void execute() {
                RankView rankView = new RankView(getContext(), classifyGroup);
                TalkUiManager.getInstance().showView(rankView);
            }
        });
        titleBar.setActionTextAndDrawable(getResources().getDrawable(R.drawable.icon_rank), "排行榜");
        titleBar.setActionTextColor(getResources().getColor(R.color.theme_color));
        addView(titleBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        recommendView = new WaRecommendView(context);
        // The recommend list is indexed by the group's groupCount.
        RecommendIndex index = new RecommendIndex(classifyGroup.groupCount);
        recommendView.setModel(index);
        // Height 0 with weight 1 makes the recommend view fill whatever height the title bar
        // leaves.
        addView(recommendView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0F));
    }
}
