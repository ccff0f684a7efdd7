/*
 * Base row view for selectable models. Binding a model first renders the model's stored selection,
 * and a toggle updates the listener, then the model flag, then the view. Subclasses draw the state
 * in onSelectChanged, and onModelChanged is left empty here.
 */
package cn.fenbedex.talkmoment.framework.yang.recycleview.select;

import android.content.Context;
import android.support.annotation.NonNull;

import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;

public abstract class WaSelectBaseRecycleItem<M extends Selectable> extends WaBaseRecycleItem<M> {


    private SelectChangedListener<M> mChangedListener;

    public WaSelectBaseRecycleItem(@NonNull Context context) {
        super(context);
    }

    @Override
    public void setModel(M model) {
        onSelectChanged(model.isSelected());
        super.setModel(model);
    }

    public void setChangedListener(SelectChangedListener<M> mChangedListener) {
        this.mChangedListener = mChangedListener;
    }


    public void switchSelect() {
        setItemSelected(!mModel.isSelected());
    }

    /**
     * The listener runs before the model flag is written, so it can still read the old state from
     * the model, and the view redraw comes last.
     */
    public void setItemSelected(boolean isSelect) {
        if (mChangedListener != null) mChangedListener.onSelectChanged(mModel, isSelect);
        if (mModel != null) mModel.setSelected(isSelect);

        onSelectChanged(isSelect);
    }

    @Override
    protected void onModelChanged(M m) {

    }

    protected abstract void onSelectChanged(boolean isSelect);
}
