/*
 * Section header for a hot-users card: a title centered between two short decorative lines, with a
 * right-arrow icon at the right edge. The lines are fixed at 22dp by 2dp, the title wraps its text
 * plus padding, and the arrow sits in a 48dp square. The height is the taller of the title and the
 * arrow, and the width comes from the parent.
 */
package cn.fenbedex.talkmoment.card_feature.main.hot;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import unnamed.ImageOverlayView;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class HotTitleView extends FrameLayout {

    private ImageView leftLine;
    private TextView titleView;
    private ImageView rightLine;
    private ImageOverlayView arrowView;

    private int lineWidth = UiUtils.dpToPx(22);
    /**
     * Used as the height of the lines, that is their thickness, not as spacing.
     */
    private int lineMargin = UiUtils.dpToPx(2);

    public HotTitleView(@NonNull Context context) {
        super(context);

        leftLine = new ImageView(context);
        leftLine.setImageResource(R.drawable.title_left_line);
        addView(leftLine);

        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        titleView.setTextColor(0xFF0F0F0F);

        int pd = UiUtils.dpToPx(8);
        int pv = UiUtils.dpToPx(10);
        titleView.setPadding(pd, pv, pd, pv);

        addView(titleView);

        rightLine = new ImageView(context);
        rightLine.setImageResource(R.drawable.title_right_line);
        addView(rightLine);


        arrowView = new ImageOverlayView(context);
        arrowView.setImageResource(R.drawable.arrow_right_gray);
        arrowView.setIconSize(16);

        addView(arrowView);
    }

    public void setTitle(String title) {
        titleView.setText(title);
        // New text can change the title's width, and the layout centers on that width, so a new
        // layout pass is requested.
        titleView.requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);

        UiUtils.measureExact(leftLine, lineWidth, lineMargin);
        UiUtils.measureExact(rightLine, lineWidth, lineMargin);

        // Specs of 0 are UNSPECIFIED with size 0, so the title measures to its own text width and
        // height.
        titleView.measure(0 ,0);

        UiUtils.measureSquare(arrowView, UiUtils.dpToPx(48));

        setMeasuredDimension(width, Math.max(titleView.getMeasuredHeight(), arrowView.getMeasuredHeight()));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {


        // Centers the line-title-line run; for example, with a 1080 px width, 66 px lines and a
        // 200 px title, x = (1080 - 332) / 2 = 374.
        int x = (getMeasuredWidth() - (lineWidth * 2 + titleView.getMeasuredWidth()))/2;
        UiUtils.alignVertically(leftLine, this, x);

        // Each piece starts where the previous one ends, so the three touch, with no gap other
        // than the title's own padding.
        x += leftLine.getMeasuredWidth();
        UiUtils.alignVertically(titleView, this, x);

        x += titleView.getMeasuredWidth();
        UiUtils.alignVertically(rightLine, this, x);

        // The arrow is pinned flush with the right edge, independent of the centered run.
        UiUtils.alignVertically(arrowView, this, getMeasuredWidth() - arrowView.getMeasuredWidth());
    }
}
