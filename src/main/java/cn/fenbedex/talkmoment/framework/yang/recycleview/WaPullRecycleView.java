/*
 * Wraps a WaRecycleView in a SwipeRefreshLayout so the list can be pulled to refresh. The list
 * given to the constructor is added as a child; a null list adds nothing and leaves mRecycleView
 * null.
 */
package cn.fenbedex.talkmoment.framework.yang.recycleview;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;

import cn.fenbedex.corelib.core.INoProGuard;

/**
 *   添加下拉刷新后的RecycleView
 */
public class WaPullRecycleView extends SwipeRefreshLayout implements INoProGuard {

    public WaRecycleView mRecycleView;

    public WaPullRecycleView(@NonNull Context context, WaRecycleView recycleView) {
        super(context);
        mRecycleView = recycleView;
        if (mRecycleView != null) {
            addView(mRecycleView);
        }
    }
}
