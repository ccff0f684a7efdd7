/*
 * Abstract ViewPager whose pages are views built by subclasses per type and recycled. Its
 * package-level fields hold the page width, the per-type pool and the page-to-type map, which
 * BaseViewPagerAdapter reads and writes. Subclasses supply createItem and may override
 * getItemType, onBindItem and isStale. On detach from the window, every attached page and every
 * pooled page is released and the pools are emptied.
 */
package cn.fenbedex.talkmoment.framework.yang.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class WaBaseViewPager<E> extends ViewPager {
    /**
     * Fraction of the pager width given to each page: 1 shows one full page, 0.5 shows two pages
     * side by side.
     */
    float pageWidth = 1;
    HashMap<Integer, ArrayList<WaBaseViewPagerItem>> recycledItems = new HashMap<Integer, ArrayList<WaBaseViewPagerItem>>();
    HashMap<Object, Integer> itemTypes = new HashMap<Object, Integer>();

    /**
     * Handed to each page as it is instantiated.
     */
    ChildAttachListener attachListener;

    /**
     * There is a single view type by default, so all pages share one pool.
     */
    protected int getItemType(int position) {
        return 0;
    }

    protected abstract WaBaseViewPagerItem<E> createItem(Context context, int type);

    protected void onBindItem(WaBaseViewPagerItem<E> item, E model) {

    }

    /**
     * Returning true for a page makes the adapter report it as POSITION_NONE, so it is rebuilt.
     */
    protected boolean isStale(Object o) {
        return false;
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Exceptions thrown while releasing are caught and ignored. They end the cleanup early,
        // but super has already completed the detach.
        try {

            for (int i = 0; i < getChildCount(); i++) {
                View itemView = getChildAt(i);
                if (itemView instanceof WaBaseViewPagerItem) {
                    ((WaBaseViewPagerItem) itemView).release();
                }
            }

            Iterator<Map.Entry<Integer, ArrayList<WaBaseViewPagerItem>>> iterator = recycledItems.entrySet().iterator();

            while (iterator.hasNext()) {

                Map.Entry<Integer, ArrayList<WaBaseViewPagerItem>> entry = iterator.next();
                ArrayList<WaBaseViewPagerItem> list = entry.getValue();
                for (WaBaseViewPagerItem item : list) {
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
     * Built with this pager as its page source, and returned by getAdapter.
     */
    WaViewPagerAdapter<E> adapter = new BaseViewPagerAdapter(this);

    protected WaBaseViewPager(Context context) {
        super(context);
    }

    @Override
    public WaViewPagerAdapter<E> getAdapter() {
        return adapter;
    }

    public void setChildAttachListener(ChildAttachListener listener) {
        attachListener = listener;
    }

}
