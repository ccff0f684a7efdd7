/*
 * ViewPager that loops endlessly over its data using recycled WaBaseRecycleItem pages. Its
 * built-in adapter reports Integer.MAX_VALUE pages and maps each page position onto the data by
 * modulo. It reuses pooled views per type from recycledItems and tracks live pages in itemTypes,
 * so destroyItem can pool them again. Subclasses build views in createItem and may split types or
 * mark pages stale. On detach from the window, all attached and pooled views are released.
 */
package cn.fenbedex.talkmoment.framework.yang.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class WaRecycleViewPager<E> extends ViewPager {
    /**
     * Fraction of the pager width per page, where 1 is one full page.
     */
    private float pageWidth = 1;
    private HashMap<Integer, ArrayList<WaBaseRecycleItem>> recycledItems = new HashMap<Integer, ArrayList<WaBaseRecycleItem>>();
    private HashMap<Object, Integer> itemTypes = new HashMap<Object, Integer>();

    protected int getItemType(int position) {
        return 0;
    }

    protected abstract WaBaseRecycleItem<E> createItem(Context context, int type);

    protected boolean isStale(Object o) {
        return false;
    }

    /**
     * The adapter field initializer has run by this point, so setAdapter receives a non-null
     * adapter.
     */
    public WaRecycleViewPager(Context context) {
        super(context);
        setAdapter(adapter);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Exceptions during release are caught and ignored. Cleanup stops at the failure, but
        // super has already completed the detach.
        try {

            for (int i = 0; i < getChildCount(); i++) {

                View itemView = getChildAt(i);
                if (itemView instanceof WaBaseRecycleItem) {
                    ((WaBaseRecycleItem) itemView).release();
                }
            }

            Iterator<Map.Entry<Integer, ArrayList<WaBaseRecycleItem>>> iterator = recycledItems.entrySet().iterator();

            while (iterator.hasNext()) {

                Map.Entry<Integer, ArrayList<WaBaseRecycleItem>> entry = iterator.next();
                ArrayList<WaBaseRecycleItem> list = entry.getValue();
                for (WaBaseRecycleItem item : list) {
                    item.release();
                }
                list.clear();
            }
        } catch (Exception e) {
        }
    }

    public void setPageWidth(float pageWidth) {
        this.pageWidth = pageWidth;
    }

    /**
     * This is an anonymous inner adapter: its own list holds the data, while it reaches the
     * pager's pool, type map and hooks directly.
     */
    private WaViewPagerAdapter<E> adapter = new WaViewPagerAdapter<E>() {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // With no data, a bare placeholder View is returned. It is never recorded in
            // itemTypes, so getItemPosition reports it as POSITION_NONE and it is replaced once
            // data exists.
            if (adapter.isEmpty()) {
                return new View(getContext());
            }
            // Wraps the virtual position onto the data: with 3 items, page 7 shows item 7 % 3 = 1.
            position = position % adapter.size();

            // The type is taken from the wrapped index, so getItemType only sees indices within
            // the data.
            int type = getItemType(position);
            WaBaseRecycleItem<E> item;
            ArrayList<WaBaseRecycleItem> list = recycledItems.get(type);
            if (list != null && !list.isEmpty()) {
                item = list.remove(0);
            } else {
                item = createItem(getContext(), type);
            }
            item.setModel(adapter.get(position));
            // A pooled view was removed from the container in destroyItem, so it is added again
            // here.
            if (item.getParent() == null) {
                container.addView(item);
            }
            itemTypes.put(item, type);
            return item;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);

            // Placeholder views have no recorded type and are dropped instead of pooled.
            Integer type = itemTypes.remove(object);
            if (type != null) {
                ArrayList<WaBaseRecycleItem> list = recycledItems.get(type);
                if (list == null) {
                    list = new ArrayList<WaBaseRecycleItem>();
                    recycledItems.put(type, list);
                }

                if (!list.contains(object)) {
                    list.add((WaBaseRecycleItem) object);
                }
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // Pages not tracked in itemTypes, such as the placeholder, and pages flagged stale are
            // reported as POSITION_NONE, so ViewPager rebuilds them.
            if (!itemTypes.containsKey(object) || WaRecycleViewPager.this.isStale(object)) {
                return POSITION_NONE;
            }
            return super.getItemPosition(object);
        }

        @Override
        public float getPageWidth(int position) {
            return WaRecycleViewPager.this.pageWidth;
        }

        // Endless paging: positions wrap around the data in instantiateItem
        @Override
        public int getCount() {
            return Integer.MAX_VALUE;
        }

    };

    @Override
    public WaViewPagerAdapter<E> getAdapter() {
        return adapter;
    }
}
