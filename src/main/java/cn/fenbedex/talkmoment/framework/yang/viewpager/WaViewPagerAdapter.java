/*
 * PagerAdapter that is also a java.util.List. It keeps page data in an ArrayList and calls
 * notifyDataSetChanged after each mutation that changes it, so a ViewPager using it refreshes when
 * the list is edited. Mutations run under a private lock while reads do not. Pages are matched to
 * views by identity, so instantiateItem must return the page view itself.
 */
package cn.fenbedex.talkmoment.framework.yang.viewpager;

import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.View;

import cn.fenbedex.corelib.core.INoProGuard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class WaViewPagerAdapter<E> extends PagerAdapter implements INoProGuard, List<E> {

    private final List<E> mList;
    /**
     * Guards mutations of mList; read methods go to mList without taking it.
     */
    private final Object mLock = new Object();

    public WaViewPagerAdapter() {
        mList = new ArrayList<E>();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public int getCount() {
        // Page count equals list size. WaRecycleViewPager's adapter overrides this for endless
        // paging.
        return size();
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

    @NonNull
    @Override
    public Iterator<E> iterator() {
        // Edits made through the returned iterator change mList directly and send no notification.
        return mList.iterator();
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

    @Override
    public boolean add(E e) {
        synchronized (mLock) {
            // ArrayList.add always returns true, so every add notifies.
            if (mList.add(e)) {
                notifyDataSetChanged();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean remove(Object o) {
        synchronized (mLock) {
            // Removes the first equal element. If nothing matches, there is no notification and
            // the result is false.
            if (mList.remove(o)) {
                notifyDataSetChanged();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean containsAll(@NonNull Collection<?> collection) {
        return mList.containsAll(collection);
    }

    @Override
    public boolean addAll(@NonNull Collection<? extends E> collection) {
        synchronized (mLock) {
            // An empty collection changes nothing, so no notification is sent.
            if (mList.addAll(collection)) {
                notifyDataSetChanged();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean addAll(int i, @NonNull Collection<? extends E> collection) {
        synchronized (mLock) {
            if (mList.addAll(i, collection)) {
                notifyDataSetChanged();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean removeAll(@NonNull Collection<?> collection) {
        // Iterates without the lock and locks only around each removal. For example, removing {a,
        // c} from [a, b, c] deletes two entries and sends a single notification at the end.
        Iterator<E> iterator = mList.iterator();
        boolean changed = false;
        while (iterator.hasNext()) {
            E item = iterator.next();
            if (collection.contains(item)) {
                synchronized (mLock) {
                    iterator.remove();
                    changed = true;
                }
            }

        }
        if (changed) {
            notifyDataSetChanged();
        }
        return changed;
    }

    @Override
    public boolean retainAll(@NonNull Collection<?> collection) {
        // Keeps only elements found in the collection: retaining {b} in [a, b, c] removes a and c
        // and notifies once.
        Iterator<E> iterator = mList.iterator();
        boolean changed = false;
        while (iterator.hasNext()) {
            E item = iterator.next();
            if (!collection.contains(item)) {
                synchronized (mLock) {
                    int position = indexOf(item);
                    iterator.remove();
                    changed = true;
                }
            }
        }
        if (changed) {
            notifyDataSetChanged();
        }
        return changed;
    }

    @Override
    public void clear() {
        synchronized (mLock) {
            // Clearing an already empty list sends no notification.
            if (mList.size() > 0) {
                mList.clear();
                notifyDataSetChanged();
            }

        }
    }

    @Override
    public E get(int i) {
        return mList.get(i);
    }

    @Override
    public E set(int i, E e) {
        // Notifies even when the same element is set again. An out-of-range index throws from
        // ArrayList before any notification.
        synchronized (mLock) {
            E replaced = mList.set(i, e);
            notifyDataSetChanged();
            return replaced;
        }
    }

    @Override
    public void add(int i, E e) {
        // An index outside 0..size throws before the notification.
        synchronized (mLock) {
            mList.add(i, e);
            notifyDataSetChanged();
        }
    }

    @Override
    public E remove(int i) {
        // An out-of-range index throws before the notification. Otherwise it notifies and returns
        // the removed element.
        synchronized (mLock) {
            E removed = mList.remove(i);
            notifyDataSetChanged();
            return removed;
        }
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
    public ListIterator<E> listIterator() {
        return mList.listIterator();
    }

    @NonNull
    @Override
    public ListIterator<E> listIterator(int i) {
        return mList.listIterator(i);
    }

    @NonNull
    @Override
    public List<E> subList(int i, int i1) {
        // The sublist is a view backed by mList, so edits through it change the pages without a
        // notification.
        return mList.subList(i, i1);
    }
}
