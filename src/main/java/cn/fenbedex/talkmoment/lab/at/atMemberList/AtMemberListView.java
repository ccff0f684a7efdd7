/*
 * A panel that stacks a TitleBar above a WaRecycleView of AtMemberInfo rows, and each row is drawn
 * by WaAtMenberListItemView. onMeasure sizes both children itself from the size it is given.
 */
package cn.fenbedex.talkmoment.lab.at.atMemberList;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;

import com.tencent.open.yyb.TitleBar;

import unnamed.UiUtils;

public class AtMemberListView extends ViewGroup {
    private WaRecycleView<AtMemberInfo> memberList;
    private TitleBar titleBar;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        // The title bar is measured first because the list height is derived from its measured
        // height.
        UiUtils.measureExact(this.titleBar, width, UiUtils.dpToPx(64));
        // List height is the total height minus 20dp minus the title bar. At density 3: 1920 - 60
        // - 192 = 1668px.
        UiUtils.measureExact(this.memberList, width, (height - UiUtils.dpToPx(20)) - this.titleBar.getMeasuredHeight());
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    protected AtMemberListView(Context context) {
        super(context);
        this.titleBar = new TitleBar(context);
        addView(this.titleBar);
        // The same context is passed twice, once for the recycler itself and once for the row
        // views it creates.
        this.memberList = new MemberRecycleView(this, context, context);
        addView(this.memberList);
    }

    private static class MemberRecycleView extends WaRecycleView<AtMemberInfo> {
        final AtMemberListView owner;
        final Context itemContext;

        MemberRecycleView(AtMemberListView atMemberListView, Context context, Context itemContext) {
            super(context);

            owner = atMemberListView;
            this.itemContext = itemContext;
        }

        @Override
        protected WaBaseRecycleItem<AtMemberInfo> getItemView(ViewGroup parent, int viewType) {
            return new WaAtMenberListItemView(itemContext);
        }
    }
}
