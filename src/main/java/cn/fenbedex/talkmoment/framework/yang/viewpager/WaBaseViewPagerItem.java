/*
 * FrameLayout page that holds one model and redraws through onModelChanged when it is given a
 * different non-null model. It reports clicks and window attach or detach events to listeners set
 * from outside. It listens to its own clicks and long clicks, and release is an empty hook for
 * subclasses to free resources.
 */
package cn.fenbedex.talkmoment.framework.yang.viewpager;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;

import cn.fenbedex.corelib.core.INoProGuard;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;

import unnamed.ClickGuard;
import unnamed.Releasable;

public
abstract class WaBaseViewPagerItem<T> extends FrameLayout implements View.OnClickListener, View.OnLongClickListener, INoProGuard, Releasable {


    public T mModel;

    private WaRecycleView.OnItemClickListener mItemClickListener;

    public WaBaseViewPagerItem(@NonNull Context context) {
        super(context);
        this.setOnClickListener(this);
        this.setOnLongClickListener(this);
    }


    public void setModel(T model) {
        // This is an identity check: passing the same object again skips the redraw, and passing
        // null clears the model without calling onModelChanged.
        if (mModel == model) return;

        mModel = model;

        if (mModel == null)
            return;

        onModelChanged(mModel);
    }

    /**
     * 初始化数据时触发model赋值
     */
    protected abstract void onModelChanged(T model);

    public void setOnItemClickListener(WaRecycleView.OnItemClickListener listener) {
        mItemClickListener = listener;
    }


    @Override
    public void onClick(View v) {
        // Clicks for which ClickGuard.isFastClick() returns true are dropped.
        if (ClickGuard.isFastClick()) return;

        if (mItemClickListener != null)
            mItemClickListener.onItemClick(mModel, v);
    }


    @Override
    public boolean onLongClick(View v) {
        // Returning false leaves the long press unconsumed.
        return false;
    }


    @Override
    public void release() {

    }

    private ChildAttachListener mAttachedListener;

    public void setAttachedListener(ChildAttachListener listener) {
        mAttachedListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The model reported is whatever mModel holds at attach time. BaseViewPagerAdapter sets
        // the listener and model before addView, so the new model is the one reported.
        if (mAttachedListener != null)
            mAttachedListener.onAttached(mModel);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mAttachedListener != null)
            mAttachedListener.onDetached(mModel);
    }
}
