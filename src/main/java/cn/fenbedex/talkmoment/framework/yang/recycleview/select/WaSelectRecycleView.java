/*
 * Row-based list that keeps a selected flag on each model and, in single-select mode, clears other
 * selections when one is made. It registers itself as the listener of each bound row, so a row's
 * toggle reaches onSelectChanged. That method forwards the change to any outside listener, then
 * clears flagged models and refreshes each changed row through the adapter. getSelectModels
 * collects the models flagged at call time, in adapter order.
 */
package cn.fenbedex.talkmoment.framework.yang.recycleview.select;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;

import java.util.ArrayList;

public abstract class WaSelectRecycleView<M extends Selectable> extends WaRecycleView<M> implements SelectChangedListener<M> {


    private SelectChangedListener<M> mChangedListener;
    /**
     * Single-select is on by default.
     */
    private boolean mIsSingleSelect = true;

    public WaSelectRecycleView(Context context) {
        super(context);
    }


    public void setOnSelectChangedListener(SelectChangedListener<M> listener) {
        mChangedListener = listener;
    }

    @Override
    protected WaBaseRecycleItem<M> getItemView(ViewGroup parent, int viewType) {
        return getSelectItemView(parent, viewType);
    }


    @Override
    protected void onBeforeBindModel(M model, MHolder h) {
        super.onBeforeBindModel(model, h);
        WaSelectBaseRecycleItem item = (WaSelectBaseRecycleItem) h.getItem();
        // Routes every bound row's toggles through onSelectChanged below.
        item.setChangedListener(this);
    }

    protected abstract WaSelectBaseRecycleItem<M> getSelectItemView(ViewGroup parent, int viewType);

    @Override
    public void onSelectChanged(M item, boolean isSelect) {
        if (mChangedListener != null)
            mChangedListener.onSelectChanged(item, isSelect);


        // Single select: clear the selection of all other models
        if (mIsSingleSelect && isSelect) {
            // Only a selection triggers this loop, not a deselection. Every flagged model it
            // meets, the tapped one included, is set to false and refreshed. When the call came
            // from WaSelectBaseRecycleItem.setItemSelected, that item's model is set selected
            // again after this returns.
            for (M m : mAdapter) {
                if (item == m) {
                    item.setSelected(true);
                    tryToUpdateItem(item);
                }

                if (m.isSelected()) {
                    m.setSelected(false);
                    tryToUpdateItem(m);
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder getChildViewHolder(View child) {
        return super.getChildViewHolder(child);
    }

    private void tryToUpdateItem(M m) {
        // Adapter positions count header rows first, so a model at list index 2 with one header
        // maps to position 3.
        int pos = mAdapter.indexOf(m) + mAdapter.getHeaderSize();
        getAdapter().notifyItemChanged(pos);

    }


    /**
     * Returns a new list, empty when nothing is selected.
     */
    public ArrayList<M> getSelectModels() {
        ArrayList<M> models = new ArrayList<>();

        for (M m :
                mAdapter) {
            if (m.isSelected()) {
                models.add(m);
            }
        }

        return models;
    }


}
