package cn.fenbedex.talkmoment.framework.yang.recycleview;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;

import cn.fenbedex.corelib.core.INoProGuard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A RecyclerView adapter that holds its models as a list. Each mutating method calls
 * notifyDataSetChanged so the list refreshes. The header and footer flags only say whether the
 * rows before and after the models exist; the rows themselves are built by the owner.
 */
public abstract class WaRecycleAdapter<M, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH>
        implements INoProGuard, Iterable<M> {

    private final List<M> mList;
    private final Object mLock = new Object();
    private boolean mHasHeader;
    private boolean mHasFooter;

    /**
     * @param list the backing list, or null for a new empty one
     */
    public WaRecycleAdapter(List<M> list) {
        mList = list != null ? list : new ArrayList<M>();
    }

    public void setHasHeader(boolean hasHeader) {
        mHasHeader = hasHeader;
    }

    public void setHasFooter(boolean hasFooter) {
        mHasFooter = hasFooter;
    }

    public int getHeaderSize() {
        return mHasHeader ? 1 : 0;
    }

    public int size() {
        return mList.size();
    }

    public boolean isEmpty() {
        return mList.isEmpty();
    }

    @NonNull
    @Override
    public Iterator<M> iterator() {
        return mList.iterator();
    }

    public M get(int index) {
        return mList.get(index);
    }

    public int indexOf(Object o) {
        return mList.indexOf(o);
    }

    public boolean add(M m) {
        synchronized (mLock) {
            if (mList.add(m)) {
                notifyDataSetChanged();
                return true;
            }
        }
        return false;
    }

    public void add(int index, M m) {
        synchronized (mLock) {
            mList.add(index, m);
            notifyDataSetChanged();
        }
    }

    public boolean addAll(Collection<? extends M> collection) {
        synchronized (mLock) {
            if (mList.addAll(collection)) {
                notifyDataSetChanged();
                return true;
            }
        }
        return false;
    }

    public boolean addAll(int index, Collection<? extends M> collection) {
        synchronized (mLock) {
            if (mList.addAll(index, collection)) {
                notifyDataSetChanged();
                return true;
            }
        }
        return false;
    }

    public boolean remove(Object o) {
        synchronized (mLock) {
            if (mList.remove(o)) {
                notifyDataSetChanged();
                return true;
            }
        }
        return false;
    }

    public M remove(int index) {
        synchronized (mLock) {
            M removed = mList.remove(index);
            notifyDataSetChanged();
            return removed;
        }
    }

    public boolean removeAll(Collection<?> collection) {
        synchronized (mLock) {
            if (mList.removeAll(collection)) {
                notifyDataSetChanged();
                return true;
            }
        }
        return false;
    }

    public void clear() {
        synchronized (mLock) {
            // Clearing an empty list sends no notification.
            if (mList.size() > 0) {
                mList.clear();
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Replaces all models with the given ones and refreshes once.
     */
    public void replaceWith(Collection<? extends M> collection) {
        synchronized (mLock) {
            mList.clear();
            if (collection != null) {
                mList.addAll(collection);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Moves a listed model to the given index (clamped to the end of the list).
     */
    public void updatePosition(M m, int index) {
        synchronized (mLock) {
            if (!mList.remove(m)) {
                return;
            }
            mList.add(Math.min(Math.max(index, 0), mList.size()), m);
            notifyDataSetChanged();
        }
    }
}
