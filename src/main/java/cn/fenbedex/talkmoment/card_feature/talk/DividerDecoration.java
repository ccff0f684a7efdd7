/*
 * Draws a thin divider above every visible RecyclerView child except the first, and indents it by
 * painting the line's leading part white. getItemOffsets reserves exactly the divider height at
 * the top of each such child, so onDraw paints into that gap rather than over item content. Both
 * methods must use the same skip rule, or lines land on content or gaps stay empty.
 */
package cn.fenbedex.talkmoment.card_feature.talk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import unnamed.UiUtils;

public class DividerDecoration extends RecyclerView.ItemDecoration {
    private final Paint bgPaint;
    private final Paint linePaint;
    private final int dividerHeight;
    private final int indent;
    /**
     * A visible-child index, not an adapter position, that gets no divider. Nothing in this class
     * changes it from 0, so only child 0 is skipped.
     */
    private int skipPosition = 0;

    public DividerDecoration(Context context) {
        this.bgPaint = new Paint();
        this.bgPaint.setColor(0xffffffff);
        this.linePaint = new Paint();
        this.linePaint.setColor(0xffe5e5e5);
        this.dividerHeight = UiUtils.dpToPxFloat(0.5f);
        this.indent = UiUtils.dpToPx(16);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int childCount = parent.getChildCount();
        int rightWidth = parent.getWidth() - parent.getPaddingRight();

        for (int i = 0; i < childCount; i++) {
            // Index 0 is the topmost attached child, so the first visible row never has a line
            // above it, even after scrolling.
            if (i != 0 && i != this.skipPosition) {

                View view = parent.getChildAt(i);
                view.getBottom();
                float lineTop = (float)view.getTop();

                int leftWidth = parent.getPaddingLeft();

                // The first indent pixels of the strip are filled white and the grey line covers
                // the rest up to the right padding edge. Both rectangles run from dividerHeight
                // above the child's top down to its top, inside the space getItemOffsets reserved.
                canvas.drawRect(leftWidth, lineTop - this.dividerHeight, leftWidth + this.indent, lineTop, this.bgPaint);
                canvas.drawRect(leftWidth + this.indent, lineTop - this.dividerHeight, rightWidth, lineTop, this.linePaint);
            }
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        int childCount = parent.getChildCount();

        for (int i = 0; i < childCount; i++) {
            if (parent.getChildAt(i) != view) {
                continue;
            }
            if (i != 0 && i != this.skipPosition) {
                outRect.top = this.dividerHeight;
            } else {
                outRect.top = 0;
            }
        }
    }
}
