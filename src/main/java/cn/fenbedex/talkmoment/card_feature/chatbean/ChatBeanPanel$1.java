package cn.fenbedex.talkmoment.card_feature.chatbean;

import android.content.Context;
import android.view.ViewGroup;

import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;

/**
 * List whose rows are all WaSelfChatBeanCell. The view type i is not used.
 */
class ChatBeanPanel$1 extends WaRecycleView<ChatBeanModel>
{

    final ChatBeanPanel panel;
    final Context itemContext;

    @Override
    protected WaBaseRecycleItem<ChatBeanModel> getItemView(ViewGroup viewgroup, int i)
    {
        // Cells use the second context, not the one passed to super.
        return new WaSelfChatBeanCell(itemContext);
    }

    ChatBeanPanel$1(ChatBeanPanel chatbeanpanel, Context context, Context context1)
    {
        super(context);
        panel = chatbeanpanel;
        itemContext = context1;
    }
}
