/*
 * Base list-item view that holds a model of type T and passes clicks and long clicks, together
 * with that model, to WaRecycleView listeners. setModel stores a new model and calls the subclass
 * hook onModelChanged only when the reference changes and is non-null. Taps arrive through the
 * debounced listener set in the constructor and end in onClick, which drops them once the context
 * is destroyed.
 */
package cn.fenbedex.talkmoment.framework.yang.recycleview;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;

import cn.fenbedex.corelib.core.INoProGuard;

import unnamed.ClickGuard;
import unnamed.DebouncedClickListener;
import unnamed.Releasable;

public abstract class WaBaseRecycleItem<T> extends FrameLayout implements View.OnClickListener,View.OnLongClickListener,
                INoProGuard,Releasable{

    public T mModel;
    protected WaRecycleView.OnItemClickListener mItemClickListener;
    private WaRecycleView.OnItemLongClickListener mItemLongClickListener;

    public WaBaseRecycleItem(@NonNull Context context) {
        super(context);
        // Sets the description to the simple class name, e.g. "WaRecycleHeaderItem".
        setContentDescription(getClass().getSimpleName());
        setOnClickListener(new DebouncedClickListener(true) {
            @Override
            public void onSafeClick(View v) {
                WaBaseRecycleItem.this.onClick(v);
            }
        });
        setOnLongClickListener(this);
    }

    public void setModel(T mode) {
        // Passing the same reference again does not rebind the view.
        if (this.mModel == mode) {
            return;
        }
        this.mModel = mode;
        // A null model is stored, but the hook is not called, so the view is not rebound.
        if (this.mModel == null) {
            return;
        }
        onModelChanged(this.mModel);
    }

    protected abstract void onModelChanged(T mode);

    @Override
    public void release() {

    }

    public void setOnItemClickListener(WaRecycleView.OnItemClickListener listener) {
        this.mItemClickListener = listener;
    }

    public void setItemLongClickListener(WaRecycleView.OnItemLongClickListener itemLongClickListener) {
        this.mItemLongClickListener = itemLongClickListener;
    }

    @Override
    public void onClick(View v) {
        if (ClickGuard.isContextDestroyed(getContext())) {
            return;
        }
        if (mItemClickListener != null) {
            mItemClickListener.onItemClick(mModel, v);
        }
    }

    public void setItemClickable(boolean clickable) {
        // Passing true installs this item directly as the listener, replacing the debounced
        // wrapper from the constructor; false removes the click listener.
        setOnClickListener(clickable ? this : null);
    }

    public void setItemLongClickable(boolean longClickable) {
        setOnLongClickListener(longClickable ? this : null);
    }

    @Override
    public boolean onLongClick(View v) {
        if (mItemLongClickListener != null) {
            // The listener's result is the consumed flag; with no listener the long press is left
            // unhandled.
            return mItemLongClickListener.onItemLongClick(mModel, v);
        }
        return false;
    }
}
