/*
 * Draws a thin horizontal separator above each visible RecyclerView child except the first, and
 * adds dividerHeight to every item's top offset to make room for it. The leftmost dividerInset
 * pixels of each separator are painted white and the rest in the line color up to the right
 * padding, so the line looks indented from the left.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;

public class DividerDecoration extends RecyclerView.ItemDecoration {
    private final Paint whitePaint = new Paint();
    private final Paint linePaint;
    private final int dividerHeight;
    private int dividerInset;

    public DividerDecoration(Context context) {
        this.whitePaint.setColor(0xffffffff);

        this.linePaint = new Paint();
        this.linePaint.setColor(0xffe5e5e5);
        this.dividerHeight = UiUtils.dpToPxFloat(0.5f);
        this.dividerInset = UiUtils.dpToPx(16);
    }

    /**
     * false makes the line run the full width; true restores the 16dp white lead-in.
     */
    public void setInsetEnabled(boolean insetEnabled){
        if (insetEnabled){
            dividerInset = UiUtils.dpToPx(16);
        } else{
            dividerInset = 0;
        }
    }

    public void setLineColor(int color){
        this.linePaint.setColor(color);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        final int childCount = parent.getChildCount();
        final int dividerEnd = parent.getWidth() - parent.getPaddingRight();

        for (int i = 0; i < childCount; i++) {
            // i counts on-screen children, so whichever child is currently first on screen gets no
            // line, whatever its adapter position.
            if (i == 0) continue;
            // When a WaRecycleView reports a footer, its last visible child is treated as the
            // footer and gets no line.
            if (parent instanceof WaRecycleView && ((WaRecycleView) parent).hasFooterView() && i == childCount - 1) {
                continue;
            }
            final View child = parent.getChildAt(i);

            final float top = child.getTop();
            final float bottom = child.getBottom();
            int dividerStart = parent.getPaddingLeft();

            // Both rectangles fill the strip just above the child's top, which is the space
            // getItemOffsets reserved.
            c.drawRect(dividerStart, top - dividerHeight, dividerStart + dividerInset, top, whitePaint);
            dividerStart += dividerInset;
            c.drawRect(dividerStart, top - dividerHeight, dividerEnd, top, linePaint);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect,
                               View view,
                               RecyclerView parent,
                               RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Every item gets the top offset, including the first, even though onDraw draws nothing
        // above the first visible child.
        outRect.top = dividerHeight;
    }
}
