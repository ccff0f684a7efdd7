/*
 * Draws a fixed-height white row with a single-line grey hint and a small arrow after it, used as
 * a tappable entry. Measuring fixes the hint's width and the arrow's square size. Layout then
 * places the arrow just past the hint's right edge, so the two stay side by side whatever the
 * text.
 */
package cn.fenbedex.talkmoment.activity;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class HintArrowView extends FrameLayout {
    private TextView hintView;
    private View arrowView;
    private int rowHeight;
    private int padding;

    public HintArrowView(@NonNull Context context, String hint) {
        super(context);
        setBackgroundColor(Color.WHITE);
        // The row is always 40dp tall; the height spec given by the parent is ignored.
        rowHeight = UiUtils.dpToPx(40);
        padding = UiUtils.dpToPx(10);

        hintView = new TextView(context);
        hintView.setHint(hint);
        hintView.setTextSize(15);
        hintView.setHintTextColor(0xff808080);
        hintView.setSingleLine();
        hintView.setEllipsize(TextUtils.TruncateAt.END);
        addView(hintView);

        arrowView = new View(context);
        arrowView.setBackgroundResource(R.drawable.arrow_right_small_black);
        addView(arrowView);
    }

    /**
     * Text replaces the hint once set; text that is too long is cut with an ellipsis at the end.
     */
    public void setText(String data) {
        hintView.setText(data);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);

        // Leaves room for the arrow, which is padding wide, plus three default paddings. These
        // cover the left inset, the gap before the arrow and the right inset that onLayout
        // produces.
        int hintViewWidth = width - padding - UiUtils.getDefaultPadding() * 3;
        hintView.measure(MeasureSpec.makeMeasureSpec(hintViewWidth, MeasureSpec.EXACTLY), 0);

        UiUtils.measureExact(arrowView, padding, padding);

        setMeasuredDimension(width, rowHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        UiUtils.alignVertically(hintView, this, UiUtils.getDefaultPadding());
        UiUtils.alignVertically(arrowView, this, hintView.getRight() + UiUtils.getDefaultPadding());
    }
}
