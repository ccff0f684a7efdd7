/*
 * Pager adapter that takes its pages from a WaBaseViewPager and shares that pager's per-type pool
 * and page-to-type map. A page view is reused from the pool for its type or newly created, then
 * bound and recorded by type. On destroy it is detached and returned to that type's pool, so views
 * are reused as pages scroll.
 */
package cn.fenbedex.talkmoment.framework.yang.viewpager;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

class BaseViewPagerAdapter extends WaViewPagerAdapter {
    final WaBaseViewPager viewPager;
    BaseViewPagerAdapter(WaBaseViewPager viewPager) {
        this.viewPager = viewPager;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        int type = viewPager.getItemType(position);
        WaBaseViewPagerItem item;
        ArrayList<WaBaseViewPagerItem> list = (ArrayList<WaBaseViewPagerItem>) viewPager.recycledItems.get(type);

        if (list != null && !list.isEmpty()) {
            // Takes the oldest pooled view of this type.
            item = list.remove(0);
        } else {
            item = viewPager.createItem(viewPager.getContext(), type);
        }
        Object object = viewPager.adapter.get(position);

        item.setAttachedListener(viewPager.attachListener);
        // The hook runs before setModel, so the item's mModel still holds its previous value, or
        // null for a new view, while the subclass binds.
        viewPager.onBindItem(item, object);

        item.setModel(object);
        if (item.getParent() == null) {
            container.addView(item);
        }
        // Recording the type lets destroyItem put this view back in the right pool.
        viewPager.itemTypes.put(item, type);
        return item;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);

        // Objects with no recorded type are removed but not pooled.
        Integer type = (Integer) viewPager.itemTypes.remove(object);
        if (type != null) {
            ArrayList<WaBaseViewPagerItem> list = (ArrayList<WaBaseViewPagerItem>) viewPager.recycledItems.get(type);
            if (list == null) {
                list = new ArrayList<WaBaseViewPagerItem>();
                viewPager.recycledItems.put(type, list);
            }

            // Keeps the same view from being pooled twice.
            if (!list.contains(object)) {
                list.add((WaBaseViewPagerItem) object);
            }
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes ViewPager drop and re-instantiate pages the pager marks stale on the
        // next data change.
        if (viewPager.isStale(object)) {
            return POSITION_NONE;
        }
        return super.getItemPosition(object);
    }

    @Override
    public float getPageWidth(int position) {
        return viewPager.pageWidth;
    }

}
