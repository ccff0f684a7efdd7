/*
 * Keeps a stack of SwipePager children, each wrapping one page view, and maps each pager to its
 * lifecycle listener. addPage pushes a pager and calls onShown. The pager's own listener removes
 * it once it rests on index 0, the background page, so both swiping back and popPage end in that
 * removal. popTo, popToClass and clearPages call removePage directly, with no scroll. removePage
 * is the only place entries leave the pagers list and the listener map, which keeps the two in
 * step.
 */
package unnamed;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

//页面管理类
public class PageStack extends FrameLayout {
    /**
     * Stack order: the last element is the top page.
     */
    private ArrayList<SwipePager> pagers;

    /**
     * Keyed by the wrapping SwipePager, not by the page view passed to addPage.
     */
    private Map<View, ActionCallbacks.LifecycleListener> pageCallbacks = new HashMap<>();

    public PageStack(@NonNull Context context) {
        super(context);
        pagers = new ArrayList<>();
    }

    //推出页面
    public void addPage(final View page, ActionCallbacks.LifecycleListener listener) {
        final SwipePager pager = new SwipePager(getContext(), page);

        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            //记录当前位置，滑回第0页并静止时移除该页面
            public int lastPosition = -1;
            private boolean started = false;

            @Override
            public void onPageScrolled(int newPosition, float positionOffset, int positionOffsetPixels) {
                lastPosition = newPosition;
                // Near page 0 (offset under 0.2) touch handling is switched off, and past that it
                // is switched back on. Locked is always false here, so the state can keep
                // flipping.
                if (newPosition == 0 && positionOffset < 0.2) {
                    pager.setSwipeState(false, false);
                } else {
                    pager.setSwipeState(true, false);
                }
                if(started == false) {
                    ClickGuard.onPagerScrollStart(pager);//每次滑动开始时调用一次
                    started = true;
                }
            }
            @Override
            public void onPageSelected(int moveTo) {
                lastPosition = moveTo;
            }
            //默认位置， 并且状态为静止状态，那么就移除指定页面
            @Override
            public void onPageScrollStateChanged(int state) {
                // lastPosition starts at -1, so a state change before any scroll or selection
                // never removes the page.
                if (lastPosition == 0 && state == ViewPager.SCROLL_STATE_IDLE) {
                    removePage(pager);
                }
                started = false;
            }
        });
        //记录页面及其生命周期回调
        pagers.add(pager);
        pageCallbacks.put(pager, listener);

        addView(pager);

        if (listener != null) {
            listener.onShown();//生命周期函数
        }
    }

    //移除指定页面
    private void removePage(SwipePager pager) {
        // The guard stops a second removal when popTo or clearPages and the idle callback both
        // reach the same pager.
        if (indexOfChild(pager) == -1) return;

        // A ShortVideoRecordView pager stays a child view but still leaves pagers and gets
        // onViewRemoved.
        if(!(pager.getContentView() instanceof ShortVideoRecordView)){
            removeView(pager);
        }

        pagers.remove(pager);
        ActionCallbacks.LifecycleListener listener = pageCallbacks.remove(pager);
        if (listener != null) listener.onViewRemoved();
    }

    //pop出页面
    public boolean popPage(){
        return popPageAnimated(true);
    }

    public boolean popPageAnimated(boolean animated){
        //pagers空判断
        if (pagers == null || pagers.isEmpty()) return false;

        SwipePager topPager = pagers.get(pagers.size() - 1);//查找页面管理器中的顶层页面

        ActionCallbacks.LifecycleListener listener = pageCallbacks.get(topPager);//获取的页面生命周期
        // If the listener consumes back, nothing is popped. Otherwise the pager scrolls to 0 and
        // is removed later by the idle callback, so true is returned before the page has actually
        // left.
        if (listener != null && listener.onBackPressed()) {//由回调自行处理返回
            return true;
        }

        topPager.selectPage(0, animated);//页面滑动到对应的index
        return true;
    }

    //获取顶层页面的内容
    public View getTopContent(){
        //页面判空
        if (pagers == null || pagers.isEmpty()) return null;

        SwipePager topPager= pagers.get(pagers.size() - 1);
        if (topPager == null) return null;

        return topPager.getContentView();
    }

    /**
     * Valid indexes run from 0 to size-1. Pages are removed from the top down to index inclusive,
     * so popTo(0) empties the stack. The copy is needed because removePage changes pagers while
     * the loop runs.
     */
    public boolean popTo(int index){
        if (index < 0 || index > pagers.size() - 1) return false;

        ArrayList<SwipePager> l = new ArrayList<>(pagers);
        for (int i = l.size() - 1;i >= index;i--){
            removePage(l.get(i));
        }
        return true;
    }

    //回退到第一个内容为指定类型的页面
    public boolean popToClass(Class c){
        // The search runs from the bottom and takes the first match, and popTo removes that page
        // too. In a stack [A, B, C] where B matches, C and then B are removed.
        int index = -1;
        ArrayList<SwipePager> l = new ArrayList<>(pagers);
        for (int i = 0;i < l.size();i++){
            if (c.isInstance(l.get(i).getContentView())){//取到页面的内容
                index = i;
                break;
            }
        }

        if (index != -1){
            return popTo(index);
        }else return false;
    }

    /**
     * Removes every page from the bottom up, and each listener gets onViewRemoved.
     */
    public boolean clearPages(boolean animated){
        ArrayList<SwipePager> l = new ArrayList<>(pagers);
        for (int i = 0;i < l.size();i++){
            removePage(l.get(i));
        }

        return true;
    }
}
