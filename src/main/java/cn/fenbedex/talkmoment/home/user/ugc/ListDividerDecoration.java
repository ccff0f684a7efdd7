/*
 * Separates RecyclerView rows with a thin line above each visible child except those skipped.
 * getItemOffsets reserves dividerHeight pixels above those children, and onDraw paints into that
 * gap. Both methods apply the same skip rule by child index, which keeps the reserved space and
 * the painted lines in step.
 */
package cn.fenbedex.talkmoment.home.user.ugc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import unnamed.UiUtils;

public class ListDividerDecoration extends RecyclerView.ItemDecoration
{

    private final Paint dividerPaint = new Paint();
    private final Paint linePaint;
    private final int dividerHeight;
    private final int leftInset;

    public ListDividerDecoration( Context context )
    {
        dividerPaint.setColor( Color.WHITE );
        linePaint = new Paint();
        linePaint.setColor( 0xffeff1f4 );

        dividerHeight = UiUtils.dpToPxFloat( 0.5f );
        leftInset = UiUtils.dpToPx( 16 );
    }

    @Override
    public void onDraw( Canvas c, RecyclerView parent, RecyclerView.State state )
    {
        int childCount = parent.getChildCount();
        int right = parent.getWidth() - parent.getPaddingRight();

        for( int i = 0; i < childCount; i++ )
        {
            // These are indexes among the currently attached views, not adapter positions, so
            // after scrolling the first visible row also gets no line.
            if( i == 0 || i == skipIndex )
            {
                continue;
            }
            View child = parent.getChildAt( i );
            int bottom = child.getBottom();

            // The line is drawn in the gap just above the child's top, the space reserved by
            // getItemOffsets.
            float hiddenTop = child.getTop();
            int dividerLeft = parent.getPaddingLeft();
            // white inset part, then the visible line
            c.drawRect( dividerLeft, hiddenTop - dividerHeight, dividerLeft + leftInset, hiddenTop, dividerPaint );
            c.drawRect( dividerLeft + leftInset, hiddenTop - dividerHeight, right, hiddenTop, linePaint );
        }
    }

    @Override
    public void getItemOffsets( Rect outRect, View view, RecyclerView parent, RecyclerView.State state )
    {
        super.getItemOffsets( outRect, view, parent, state );
        int childCount = parent.getChildCount();
        // Finds the view's child index by a linear scan; a view not yet attached matches nothing
        // and keeps the zero offsets set by super.
        for( int i = 0; i < childCount; i++ )
        {
            if( parent.getChildAt( i ) != view )
            {
                continue;
            }
            if( i == 0 || i == skipIndex )
            {
                outRect.top = 0;
            } else
            {
                outRect.top = dividerHeight;
            }
        }
    }

    /**
     * A child index that, besides the first, gets no divider; nothing here changes it from 0.
     */
    private int skipIndex = 0;
}
