/*
 * Shows a set of fan groups as a horizontally paging banner that advances on its own. The
 * constructor fetches each group listed in bannerIds through FansGroupManager and collects the
 * ones that arrive. Once ClickGuard.runEach reports the batch finished, it fills the pager's
 * adapter and schedules the first tick. Each tick bumps currentPosition and moves the pager. The
 * page selection that follows re-arms the timer, so scrolling continues as long as page changes
 * keep arriving. Attaching to a window restarts the timer once loading is done, and detaching
 * cancels it.
 */
package cn.fenbedex.talkmoment;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.widget.FrameLayout;

import cn.fenbedex.corelib.core.ArgErrorCallback;
import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.viewpager.WaRecycleViewPager;
import cn.fenbedex.talkmoment.framework.yang.viewpager.WaViewPagerAdapter;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;

import java.util.ArrayList;

import unnamed.ClickGuard;

public class AutoScrollBanner extends FrameLayout {

    private WaRecycleViewPager<FansGroup> pager;

    /**
     * Group ids fetched at construction, handed to runEach in this order.
     */
    String bannerIds[] = {
            "4604009a765f7b9947d74d662e250e87",
            "74847a86b77b1e59b0f26f2350244ecb",
            "ba90175b7806c9cd27143ce19f579484",
            "cebbcbe81b22018b25b049ea7852e7fe"
    };
    private WaViewPagerAdapter adapter;
    /**
     * Delay in milliseconds before each tick.
     */
    private int autoScrollInterval = 5000;
    /**
     * Bound to the Looper of the thread that builds the view, and every tick runs there.
     */
    private Handler handler = new Handler();
    /**
     * Set once the adapter has been filled; until then, attaching to a window does not start
     * ticking.
     */
    private boolean loaded;

    /**
     * The pager is first shown at this index and advanced from it, so with 10000 the first tick
     * asks for item 10001. onPageSelected keeps the value in step with swipes.
     */
    private int currentPosition = 10000;
    /**
     * Runs once per post and does not re-post itself. setCurrentItem fires onPageSelected, and
     * that schedules the next run.
     */
    Runnable autoScrollTask = new Runnable() {
        @Override
        public void run() {
            // If setCurrentItem throws, the exception is printed and swallowed, and any further
            // tick depends on a later page change.
            try {
                currentPosition ++;
                pager.setCurrentItem(currentPosition);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public AutoScrollBanner(Context context) {
        super(context);
        setClipChildren(false);
        setBackgroundColor(Color.WHITE);

        pager = new WaRecycleViewPager<FansGroup>(context) {
            @Override
            protected WaBaseRecycleItem<FansGroup> createItem(Context context, int viewType) {
                return new WaShellBannerItem(context);
            }
        };
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
                // restart the auto-scroll timer after every page change
                handler.removeCallbacks(autoScrollTask);
                handler.postDelayed(autoScrollTask, autoScrollInterval);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        pager.setTag("disallowintercept");
        pager.setClipChildren(false);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        addView(pager, params);

        adapter = pager.getAdapter();
        ArrayList<String> bannners = new ArrayList<>();
        for (int i = 0; i < bannerIds.length; i++) {
            bannners.add(bannerIds[i]);
        }

        // load every banner group, then fill the pager once all are done
        final ArrayList<FansGroup> groups = new ArrayList<>();
        ClickGuard.runEach(new ClickGuard.AsyncStep() {

            @Override
            public void run(Object item, final ErrorCallback callback, int max) {
                String id = (String) item;
                final FansGroupManager fansGroupManager = FansGroupManager.getInstance();
                fansGroupManager.fetchGroupInfo(id, new ArgErrorCallback<FansGroup>() {
                    @Override
                    public void onError(Exception e, FansGroup group) {
                        // A failed or empty fetch only leaves that group out of groups. The step
                        // reports back with no error either way.
                        if (e == null && group != null) {
                            groups.add(group);
                        }
                        callback.onError(null);
                    }
                });
            }
        }, new ErrorCallback() {
            @Override
            public void onError(Exception e) {
                // Clearing first keeps a repeat of this callback from duplicating groups. The
                // pager then jumps to currentPosition and keeps four pages alive on each side of
                // the current one.
                adapter.clear();
                adapter.addAll(groups);
                pager.setCurrentItem(currentPosition);
                pager.setOffscreenPageLimit(4);
                loaded = true;
                handler.postDelayed(autoScrollTask, autoScrollInterval);
            }
        }, bannners);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (loaded) {
            // Removing before posting leaves at most one pending tick, even if the view is
            // attached again while one is still queued.
            handler.removeCallbacks(autoScrollTask);
            handler.postDelayed(autoScrollTask, autoScrollInterval);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops ticking while the view is off the window; onAttachedToWindow re-arms the timer.
        handler.removeCallbacks(autoScrollTask);
        super.onDetachedFromWindow();
    }
}
