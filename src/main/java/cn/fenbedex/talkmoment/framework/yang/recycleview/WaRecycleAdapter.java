/*
 * Every List read goes straight to mList, and every List write runs under mLock and then calls
 * notifyDataSetChanged. The boolean writers notify only when the backing call reports a change.
 * replaceWith and updatePosition combine several list steps under one lock with a single
 * notification. size counts models only, and getHeaderSize turns the header flag into a row
 * offset.
 */
package cn.fenbedex.talkmoment.framework.yang.recycleview;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;

import cn.fenbedex.corelib.core.INoProGuard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * A RecyclerView adapter that is also the List of its models. Each mutating List method calls
 * notifyDataSetChanged so the list refreshes. Reads, iterators and subList go straight to the
 * backing list, and changes made through them send no notification. The header and footer flags
 * only say whether the rows before and after the models exist; the owner builds those rows.
 */
public abstract class WaRecycleAdapter<M, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH>
        implements INoProGuard, List<M> {

    /**
     * When a list is passed in, the adapter edits that same object, so the caller's list and the
     * adapter change together.
     */
    private final List<M> mList;
    /**
     * Serializes the write methods against each other; the read methods do not take it.
     */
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
        // Offset of the first model row: with a header set, model 0 sits at adapter position 1.
        return mHasHeader ? 1 : 0;
    }

    @Override
    public int size() {
        return mList.size();
    }

    @Override
    public boolean isEmpty() {
        return mList.isEmpty();
    }

    @Override
    public boolean contains(Object o) {
        return mList.contains(o);
    }

    @Override
    public boolean containsAll(@NonNull Collection<?> collection) {
        return mList.containsAll(collection);
    }

    @NonNull
    @Override
    public Object[] toArray() {
        return mList.toArray();
    }

    @NonNull
    @Override
    public <T> T[] toArray(@NonNull T[] ts) {
        return mList.toArray(ts);
    }

    @NonNull
    @Override
    public Iterator<M> iterator() {
        return mList.iterator();
    }

    @Override
    public M get(int index) {
        return mList.get(index);
    }

    @Override
    public int indexOf(Object o) {
        return mList.indexOf(o);
    }

    @Override
    public int lastIndexOf(Object o) {
        return mList.lastIndexOf(o);
    }

    @Override
    public ListIterator<M> listIterator() {
        return mList.listIterator();
    }

    @NonNull
    @Override
    public ListIterator<M> listIterator(int index) {
        return mList.listIterator(index);
    }

    @NonNull
    @Override
    public List<M> subList(int from, int to) {
        return mList.subList(from, to);
    }

    @Override
    public M set(int index, M m) {
        synchronized (mLock) {
            // Notifies even when the same element is set again.
            M replaced = mList.set(index, m);
            notifyDataSetChanged();
            return replaced;
        }
    }

    @Override
    public boolean add(M m) {
        synchronized (mLock) {
            if (mList.add(m)) {
                notifyDataSetChanged();
                return true;
            }
        }
        return false;
    }

    @Override
    public void add(int index, M m) {
        synchronized (mLock) {
            // An index out of range throws from the backing list before any notification.
            mList.add(index, m);
            notifyDataSetChanged();
        }
    }

    @Override
    public boolean addAll(Collection<? extends M> collection) {
        synchronized (mLock) {
            if (mList.addAll(collection)) {
                notifyDataSetChanged();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean addAll(int index, Collection<? extends M> collection) {
        synchronized (mLock) {
            if (mList.addAll(index, collection)) {
                notifyDataSetChanged();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean remove(Object o) {
        synchronized (mLock) {
            if (mList.remove(o)) {
                notifyDataSetChanged();
                return true;
            }
        }
        return false;
    }

    @Override
    public M remove(int index) {
        synchronized (mLock) {
            // An out-of-range index throws before notifying, so nothing changes.
            M removed = mList.remove(index);
            notifyDataSetChanged();
            return removed;
        }
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        synchronized (mLock) {
            if (mList.removeAll(collection)) {
                notifyDataSetChanged();
                return true;
            }
        }
        return false;
    }

    @Override
    public void clear() {
        synchronized (mLock) {
            // Clearing an empty list sends no notification.
            if (mList.size() > 0) {
                mList.clear();
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public boolean retainAll(Collection<?> collection) {
        synchronized (mLock) {
            if (mList.retainAll(collection)) {
                notifyDataSetChanged();
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces all models with the given ones and refreshes once.
     */
    public void replaceWith(Collection<? extends M> collection) {
        synchronized (mLock) {
            // Clears and refills with a single notification, sent even when both the old and new
            // contents are empty. A null collection simply empties the adapter.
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
            // A model not in the list is not inserted, and only the first equal element is moved.
            if (!mList.remove(m)) {
                return;
            }
            // The index is clamped against the size after removal. With 5 models, moving one to 9
            // removes it (4 left) and adds it at min(max(9,0),4)=4, the end; an index of -2
            // becomes 0.
            mList.add(Math.min(Math.max(index, 0), mList.size()), m);
            notifyDataSetChanged();
        }
    }
}
