/*
 * Message list for the robot panel. It picks an item view from each message's type field. Before
 * binding, it gives chat items the listener held by the panel.
 */
package cn.fenbedex.talkmoment.card_feature.robot;

import android.content.Context;
import android.view.ViewGroup;

import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;

/**
 * 聊天列表
 */
class RobotRecycleView extends WaRecycleView<RobotMessage> {
    final RobotPanelView panel;
    RobotRecycleView(RobotPanelView panel,Context context) {
        super(context);
        this.panel = panel;
    }

    @Override
    protected WaBaseRecycleItem<RobotMessage> getItemView(ViewGroup parent, int viewType) {
        // Type 0 gives a request item, 1 a text item and 2 a notify item. Any other value falls
        // back to the text item.
        switch (viewType){
            case 0:
                return new WaRobotRequestChatItem(parent.getContext());
            case 1:
                return new WaRobotTextChatItem(parent.getContext());
            case 2:
                return new WaNotifyItem(parent.getContext());
            default:
                return new WaRobotTextChatItem(parent.getContext());
        }
    }

    @Override
    protected int getViewType(int position) {
        return mAdapter.get(position).type;
    }

    @Override
    protected void onBeforeBindModel(RobotMessage mModel, MHolder holder) {
        // Runs on every bind, so a recycled holder always carries the panel's current listener.
        // Items of other classes are bound without it.
        WaBaseRecycleItem item = holder.getItem();
        if(item instanceof WaRobotChatBaseItem){
            ((WaRobotChatBaseItem) item).setRobotListBridge(panel.robotListener);
        }
    }
}
