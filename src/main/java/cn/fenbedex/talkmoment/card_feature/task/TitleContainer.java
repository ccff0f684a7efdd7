/*
 * Lays out one row with a fixed-size title label pinned near the right edge, a caller-supplied
 * content view on the left, and an optional 1 dp divider along the bottom. The content gets
 * whatever width the title column and paddings leave. The row's height is the taller of the
 * content and the padded title.
 */
package cn.fenbedex.talkmoment.card_feature.task;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import unnamed.UiUtils;

/**
 * 在内容的外部加一个标题围住
 */
public class TitleContainer extends FrameLayout {
    protected TextView               titleView;
    protected View                   content;
    protected View                   dividerView;
    protected TaskData model;

    /**
     * The title is always measured at exactly 66 x 26 dp, whatever its text.
     */
    private int                      titleWidth  = UiUtils.dpToPx(66);
    private int                      titleHeight = UiUtils.dpToPx(26);
    private int                      padding     = UiUtils.dpToPx(16);
    /**
     * Width reserved on the right for the title column. The content width is the full width minus
     * this and one default padding.
     */
    private int                      contentMargin = UiUtils.dpToPx(114);

    public TitleContainer(@NonNull Context context) {
        super(context);

        titleView = new TextView( context );
        titleView.setTextSize( 12 );
        titleView.setGravity( Gravity.CENTER_VERTICAL | Gravity.CENTER );
        addView( titleView );

        dividerView = new View( context );
        dividerView.setBackgroundColor( 0xFFEFF1F4 );
        // Hidden by default; onMeasure and onLayout measure and place it only while it is VISIBLE.
        dividerView.setVisibility( GONE );

        addView( dividerView );
    }

    public void setModel(TaskData model) {
        this.model = model;
    }

    public void setContent(View content) {
        // The previous content is removed only when it is not the first child. The new view is
        // always appended after the title and divider.
        if(this.content != null && indexOfChild( this.content ) != 0){
            removeView( this.content );
        }
        this.content = content;
        addView( this.content );
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthSize = MeasureSpec.getSize( widthMeasureSpec );
        UiUtils.measureExact( titleView,titleWidth,titleHeight );
        // Minimum row height is 26 + 2 * 16 = 58 dp, which holds even with no content or with
        // shorter content.
        int height = titleView.getMeasuredHeight() + padding * 2;
        if(content != null){
            // For example, a width of 360 dp with a default padding of 16 dp gives the content 360
            // - 114 - 16 = 230 dp.
            int wms = MeasureSpec.makeMeasureSpec( widthSize - contentMargin - UiUtils.getDefaultPadding(),MeasureSpec.EXACTLY );
            // An UNSPECIFIED height lets the content report its natural height, which can make the
            // row taller than 58 dp.
            content.measure( wms,MeasureSpec.UNSPECIFIED );
            height = Math.max( height,content.getMeasuredHeight() );
        }

        if(dividerView.getVisibility() == VISIBLE){
            // The divider spans the width minus one default padding on each side and is 1 dp tall.
            int w = widthSize - UiUtils.getDefaultPadding() * 2;
            int h = UiUtils.dpToPx( 1 );
            UiUtils.measureExact( dividerView,w,h );
        }

        setMeasuredDimension( widthSize,height );
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if(content != null){
            UiUtils.alignVertically( content,this,UiUtils.getDefaultPadding() );
        }

        // The title's left edge is placed so that its right edge sits one default padding in from
        // the right side.
        UiUtils.alignVertically( titleView,this,getMeasuredWidth() - UiUtils.getDefaultPadding() - titleView.getMeasuredWidth());

        if(dividerView.getVisibility() == VISIBLE){
            // The divider is placed flush with the bottom edge, starting one default padding from
            // the left.
            UiUtils.layoutAt( dividerView,UiUtils.getDefaultPadding(),getMeasuredHeight() - dividerView.getMeasuredHeight() );
        }
    }
}
