/*
 * Base for combination cards bound to a ChatListModel, holding a RecommendCard and a ListBridge
 * that callers set after construction. The image card in this package copies the recommendation
 * into its image model when tapped.
 */
package cn.fenbedex.talkmoment.group.combination;

import android.content.Context;
import android.support.annotation.NonNull;

import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;
import cn.fenbedex.talkmoment.chat.list.ChatListModel;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.group.ListBridge;

public abstract class WaBasicCombinationCard extends WaBaseRecycleItem<ChatListModel> {
    protected RecommendCard mRecommendModel;
    protected ListBridge mListBridge;


    public WaBasicCombinationCard(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onModelChanged(ChatListModel model) {
            
        // Stores the new model in the inherited mModel field; a subclass that overrides this
        // method without calling super does not update it.
        mModel = model;
    }


    @Override
    public void release() {

    }


    public void setListBridge(ListBridge bridge) {
        this.mListBridge = bridge;
    }

    public RecommendCard getRecommendModel() {
        return mRecommendModel;
    }

    public void setRecommendModel(RecommendCard mRecommendModel) {
        this.mRecommendModel = mRecommendModel;
    }
}
