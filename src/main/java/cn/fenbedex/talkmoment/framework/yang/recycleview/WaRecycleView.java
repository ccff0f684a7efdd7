/*
 * An abstract RecyclerView that sets up its own LinearLayoutManager and an adapter. The adapter
 * places an optional header at position 0 and an optional footer at the last position around the
 * model list. Subclasses build item views in getItemView and may supply the list, view types and a
 * pre-bind hook. Item views the adapter creates are kept so release can free them all; this
 * happens on detach for vertical linear lists unless setAutoRelease(false) is called. Each item is
 * also released when its holder is recycled.
 */
package cn.fenbedex.talkmoment.framework.yang.recycleview;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.View;
import android.view.ViewGroup;

import cn.fenbedex.corelib.core.INoProGuard;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import unnamed.ClickGuard;
import unnamed.Releasable;

/**
 * 封装 RecycleView
 */
public abstract class WaRecycleView<M> extends RecyclerView implements INoProGuard {
    /**
     * Reserved view types; getViewType overrides must not return them, or a model row would get
     * the header or footer holder whenever that view is set.
     */
    public static final int TYPE_HEADER = 100100;
    public static final int TYPE_FOOTER = 100200;

    private boolean mIsAutoRelease = true;
    private LinearLayoutManager mLayoutManager;
    private View mHeaderView;
    private View mFooterView;
    private View mEmptyView;
    /**
     * Every item view the adapter has created, in creation order; emptied by release.
     */
    private ArrayList<Releasable> mGlideRecycleInterfaces;
    private OnItemClickListener mItemClickListener;
    private OnItemLongClickListener mOnItemLongClickListener;
    protected WaRecycleAdapter<M, MHolder> mAdapter;

    public WaRecycleView(Context context) {
        super(context);
        setContentDescription(getClass().getSimpleName());

        mGlideRecycleInterfaces = new ArrayList<Releasable>();

        mLayoutManager = new LinearLayoutManager(context);
        setLayoutManager(mLayoutManager);

        // getModelList is called from this constructor, so an override runs before the subclass's
        // own field initializers.
        mAdapter = new WaRecycleAdapter<M, WaRecycleView<M>.MHolder>(getModelList()) {
            @Override
            public WaRecycleView<M>.MHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Header and footer holders wrap the shared views with no item, so setModel and
                // the listener setters return early for them.
                if (viewType == TYPE_FOOTER && mFooterView != null) {
                    return new MHolder(mFooterView);
                } else if (viewType == TYPE_HEADER && mHeaderView != null) {
                    return new MHolder(mHeaderView);
                } else {
                    WaBaseRecycleItem<M> item = getItemView(parent, viewType);
                    mGlideRecycleInterfaces.add(item); // save glide interface for release
                    return new MHolder(item);
                }
            }

            @Override
            public void onBindViewHolder(MHolder holder, int position) {
                // Positions map to model indexes by subtracting one when a header exists. With a
                // header, 3 models and a footer: 0 is the header, 1 to 3 are indexes 0 to 2, and 4
                // is the footer. The range check also skips the header at index -1.
                if (position == getTotalSize() - 1 && mFooterView != null) {
                    // bottom
                } else {
                    int index = position;

                    if (mHeaderView != null) {
                        index--;
                    }
                    if (index < 0 || index >= mAdapter.size()) {
                        return;
                    }

                    M model = mAdapter.get(index);
                    onBeforeBindModel(model, holder);
                    holder.setModel(model);

                    if (mItemClickListener != null) {
                        holder.setOnItemClickListener(mItemClickListener);
                    }
                    if (mOnItemLongClickListener != null) {
                        holder.setOnItemLongClickListener(mOnItemLongClickListener);
                    }
                }
            }

            @Override
            public int getItemCount() {
                return getTotalSize();
            }

            @Override
            public int getItemViewType(int position) {
                if (mHeaderView != null && position == 0) {
                    return TYPE_HEADER;
                } else if (mFooterView != null && position == getTotalSize() - 1) {
                    return TYPE_FOOTER;
                }

                // Subclasses get the position shifted by the adapter's header size, so 0 is the
                // first model, as in binding.
                return WaRecycleView.this.getViewType(position - mAdapter.getHeaderSize());
            }
        };
        setAdapter(mAdapter);
        setRecyclerListener(new RecyclerListener() {
            @Override
            public void onViewRecycled(ViewHolder holder) {
                // Header and footer holders have a null item; the exception this raises is caught
                // and ignored.
                try {
                    ((MHolder) holder).mItem.release();
                } catch (Exception ex) {
                }
            }
        });
        // A detached view used only as a scroll counter: onScrolled adds each dy to its scrollY.
        // For example, scrolls of 30 and -10 make getRecycleViewScrollY return 20.
        mEmptyView = new View(getContext());
    }

    public int getRecycleViewScrollY() {
        return mEmptyView.getScrollY();
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        mEmptyView.scrollBy(0, dy);
    }

    @Override
    public WaRecycleAdapter getAdapter() {
        return mAdapter;
    }

    protected int getViewType(int position) {
        return 0;
    }

    /**
     * get wa base recycle item
     */
    protected abstract WaBaseRecycleItem<M> getItemView(ViewGroup parent, int viewType);

    /**
     * get model list
     */
    protected List<M> getModelList() {
        return null;
    }

    public void setFooterView(View view) {
        mFooterView = view;
        if (view instanceof LoadingFooterView)
            ((LoadingFooterView) view).attachToRecyclerView(this);
        mAdapter.setHasFooter(true);
    }

    public void setHeaderView(View view) {
        this.mHeaderView = view;
        mAdapter.setHasHeader(true);
    }

    /**
     * The footer removal refreshes the whole list, while header removal notifies a single removal
     * at position 0.
     */
    public void removeFooterView() {
        removeViewInLayout(mFooterView);
        mFooterView = null;
        mAdapter.setHasFooter(false);
        mAdapter.notifyDataSetChanged();
    }

    public void removeHeaderView() {
        if (mHeaderView == null) return;

        removeViewInLayout(mHeaderView);
        mHeaderView = null;
        mAdapter.setHasHeader(false);
        mAdapter.notifyItemRemoved(0);
    }

    public boolean hasHeaderView() {
        return mHeaderView != null;
    }

    public boolean hasFooterView() {
        return mFooterView != null;
    }

    public void setAutoRelease(boolean autoRelease) {
        this.mIsAutoRelease = autoRelease;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mItemClickListener = onItemClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener) {
        this.mOnItemLongClickListener = onItemLongClickListener;
    }

    protected void onBeforeBindModel(M model, MHolder holder) {

    }

    /**
     * Zero durations, plus no change animation, so updates appear instantly.
     */
    public void closeDefaultAnimator() {
        ItemAnimator itemAnimator = getItemAnimator();
        itemAnimator.setAddDuration(0);
        itemAnimator.setChangeDuration(0);
        itemAnimator.setMoveDuration(0);
        itemAnimator.setRemoveDuration(0);
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
    }

    public interface OnItemClickListener<M> {
        void onItemClick(M model, View view);
    }
    public interface OnItemLongClickListener<M> {
        boolean onItemLongClick(M model, View view);
    }

    public void showScrollBar() {
        setVerticalScrollBarEnabled(true);
        setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);
        try {
            // Calls the hidden View method initializeScrollbars with null attributes through
            // reflection; any failure is printed and ignored.
            Method initializeScrollbarsMethod = View.class.getDeclaredMethod("initializeScrollbars", new Class[]{TypedArray.class});
            try {
                initializeScrollbarsMethod.setAccessible(true);
                initializeScrollbarsMethod.invoke(this, new Object[]{null});
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * mItem is set only for model rows; header and footer holders keep it null.
     */
    public class MHolder extends RecyclerView.ViewHolder implements INoProGuard {
        private WaBaseRecycleItem<M> mItem;
        private M mModel;

        public MHolder(View itemView) {
            super(itemView);
        }

        public MHolder(WaBaseRecycleItem<M> view) {
            super(view);
            this.mItem = view;
        }

        public void setModel(M model) {
            if (mItem == null) return;

            this.mModel = model;
            mItem.setModel(model);
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            if (mItem == null) return;
            // Leaves the listener unset when ClickGuard reports the context destroyed.
            if (ClickGuard.isContextDestroyed(WaRecycleView.this.getContext())) {
                return;
            }
            mItem.setOnItemClickListener(listener);

        }
        public void setOnItemLongClickListener(OnItemLongClickListener listener) {
            if (mItem == null) return;

            mItem.setItemLongClickListener(listener);
        }

        public WaBaseRecycleItem<M> getItem() {
            return mItem;
        }
    }

    private int getTotalSize() {
        // Adapter row count: models plus one each for a header and a footer; 5 models with both
        // give 7.
        return mAdapter.size()
                + (mHeaderView == null ? 0 : 1)
                + (mFooterView == null ? 0 : 1);
    }

    public void setOrientation(int orientation) {
        mLayoutManager.setOrientation(orientation);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Release on detach happens only for a vertical LinearLayoutManager with auto release on;
        // horizontal lists and other layout managers keep their items.
        if (getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager layoutManager = (LinearLayoutManager)getLayoutManager();
            if (layoutManager.getOrientation() != LinearLayoutManager.VERTICAL) {
                return;
            }
        } else {
            return;
        }

        if (!mIsAutoRelease) return;

        release();
    }

    public void release() {
        // Frees every tracked item and empties the list; items the adapter creates later are
        // tracked again.
        for (Releasable item : mGlideRecycleInterfaces) {
            item.release();
        }
        mGlideRecycleInterfaces.clear();
    }
}
