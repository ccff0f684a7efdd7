package cn.fenbedex.talkmoment.home.user.fans.detail.member;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.view.ViewGroup;

import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;

/**
 * Grid of group members, five to a row. Each cell is a WaMemberItemView that reports taps and long
 * presses to the listener.
 */
public class WaMemberGridLayout extends WaRecycleView<WaMemberData> {
    private final WaMemberActionListener listener;

    public WaMemberGridLayout(Context context, WaMemberActionListener listener) {
        super(context);
        this.listener = listener;
        setLayoutManager(new GridLayoutManager(context, 5));
    }

    @Override
    protected WaBaseRecycleItem<WaMemberData> getItemView(ViewGroup parent, int viewType) {
        return new WaMemberItemView(getContext(), listener);
    }

    /**
     * Releases every cell on screen, which drops their avatar images.
     */
    public void release() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof WaBaseRecycleItem) {
                ((WaBaseRecycleItem) child).release();
            }
        }
    }
}
