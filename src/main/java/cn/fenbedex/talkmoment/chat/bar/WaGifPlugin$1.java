package cn.fenbedex.talkmoment.chat.bar;

import android.content.Context;
import android.view.ViewGroup;

import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;

/**
 * Every view type gets a WaGifRow. It is built through the plugin instance because WaGifRow is an
 * inner class.
 */
class WaGifPlugin$1 extends WaRecycleView<WaGifPlugin.GifRowData> {
    final /* synthetic */ WaGifPlugin this$0;

    WaGifPlugin$1(WaGifPlugin plugin, Context context) {
        super(context);
        this.this$0 = plugin;
    }

    @Override
    protected WaBaseRecycleItem<WaGifPlugin.GifRowData> getItemView(ViewGroup parent, int type) {
        return this.this$0.new WaGifRow(this.getContext());
    }
}
