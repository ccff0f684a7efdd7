/*
 * Settings-style row with a title at the left, a value ending just before an arrow at the right
 * edge, and a 1 dp divider along the bottom. The fields are protected so subclasses can reach each
 * part.
 */
package cn.fenbedex.talkmoment.activity;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class ArrowItemView extends FrameLayout {

    protected int verticalPadding = UiUtils.dpToPx(10);
    protected int arrowSize = UiUtils.dpToPx(14);

    protected TextView titleView;
    protected TextView valueView;
    protected View arrowView;
    protected View dividerView;


    public ArrowItemView(@NonNull Context context) {
        super(context);

        titleView = createTextView();
        titleView.setTextColor(0xFF808080);
        addView(titleView);

        valueView = createTextView();
        valueView.setHintTextColor(0xFFA9A9A9);
        valueView.setTextColor(0xFF424242);
        addView(valueView);

        arrowView = new View(context);
        arrowView.setBackgroundResource(R.drawable.action_more_arrow);
        addView(arrowView);

        dividerView = new View(context);
        dividerView.setBackgroundColor(0xFFF1F3F5);
        addView(dividerView);
    }

    private TextView createTextView() {
        TextView tv = new TextView(getContext());
        tv.setTextSize(15);
        return tv;
    }

    public void hideDivider() {
        // The divider is hidden but is still measured and placed in onMeasure and onLayout.
        dividerView.setVisibility(GONE);
    }

    public void setDesc(String desc) {
        titleView.setText(desc);
    }

    public void setValue(String value) {
        valueView.setText(value);
        // The value's width sets its left position in onLayout, so a new layout pass is requested
        // after the text changes.
        valueView.requestLayout();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);

        titleView.measure(0, 0);
        valueView.measure(0, 0);
        UiUtils.measureExact(arrowView, arrowSize, arrowSize);
        UiUtils.measureExact(dividerView, maxWidth, UiUtils.dpToPx(1));

        // Height follows the title only. A 45 px title with 30 px padding gives 45 + 2 * 30 = 105
        // px, whatever the value's height is.
        setMeasuredDimension(maxWidth, titleView.getMeasuredHeight() + verticalPadding * 2);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        UiUtils.alignVertically(titleView, this, 0);
        int arrowLeft = getMeasuredWidth() - arrowSize;
        UiUtils.alignVertically(arrowView, this, arrowLeft);
        // Right-aligns the value 1 dp left of the arrow. Its width is not capped, so a long value
        // extends leftward toward the title.
        int x = arrowLeft - (UiUtils.dpToPx(1) + valueView.getMeasuredWidth());
        UiUtils.alignVertically(valueView, this, x);
        UiUtils.layoutAt(dividerView, 0, getMeasuredHeight() - dividerView.getMeasuredHeight());
    }
}
