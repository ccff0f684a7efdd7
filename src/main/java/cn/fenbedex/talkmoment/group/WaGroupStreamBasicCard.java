/*
 * Base for the group stream cards, holding the shared ListBridge and the card's view type number;
 * setModel links the model back to its card and forces a rebind when needsUpdate is set, then
 * clears that flag.
 */
package cn.fenbedex.talkmoment.group;

import android.content.Context;
import android.support.annotation.NonNull;

import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;

/**
 * 群信息流所有卡片的基类
 */
public class WaGroupStreamBasicCard extends WaBaseRecycleItem<GroupCardData> {

    protected ListBridge mStreamListBridge;
    /**
     * Set from the subclass constructor: 0 for the combination card, 2 for the banner card.
     */
    protected int mType;

    public WaGroupStreamBasicCard(@NonNull Context context, int type) {
        super(context);
        mType = type;
    }

    @Override
    public void setModel(GroupCardData data) {
        data.setCard(this);
        if (data.needsUpdate) {
            // The base class skips the same reference, so the stored model is dropped first.
            data.needsUpdate = false;
            mModel = null;
        }
        super.setModel(data);
    }

    public void setStreamListBridge(ListBridge b) {
        mStreamListBridge = b;
    }

    public ListBridge getStreamListBridge() {
        return mStreamListBridge;
    }

    @Override
    protected void onModelChanged(GroupCardData model) {

    }
}
