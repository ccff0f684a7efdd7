/*
 * Recycler list of debug rows that picks a row class from each model's viewType and builds it
 * through DebugSettings.createInstance with the container's context.
 */
package cn.fenbedex.talkmoment.debug.list;

import android.content.Context;
import android.view.ViewGroup;

import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;

import java.util.HashMap;
import java.util.Map;

import unnamed.DebugSettings;
import unnamed.ObservableText;

import zmcn.fenbedex.zm.R;

public class WaDebugListView extends WaRecycleView<ObservableText> {
    private Map<Integer, Class> mClassMap;

    public WaDebugListView(Context context) {
        super(context);
        setBackgroundResource(R.drawable.debug_bg);

        // The keys match the type numbers each row class passes to WaBaseDebugItem, and each
        // mapped class has a constructor taking only a Context. A viewType outside 0 to 3 finds no
        // class.
        mClassMap = new HashMap<>();
        mClassMap.put(0, WaTextItem.class);
        mClassMap.put(1, WaBtnItem.class);
        mClassMap.put(2, WaSwitchItem.class);
        mClassMap.put(3, WaEditItem.class);
    }

    @Override protected WaBaseRecycleItem<ObservableText> getItemView(ViewGroup container, int viewType) {
        // The row is created from the mapped class and then cast to the item type.
        return (WaBaseRecycleItem<ObservableText>) DebugSettings.createInstance(mClassMap.get(viewType), container.getContext());
    }

    /**
     * The model's viewType field selects the view type, 0 to 3.
     */
    @Override protected int getViewType(int pos) {
        return mAdapter.get(pos).viewType;
    }
}
