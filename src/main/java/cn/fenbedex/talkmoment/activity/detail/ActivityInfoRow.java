/*
 * Draws a labelled info row: a gray caption over an ExpandableTextView body, with a 1dp divider
 * along the bottom that callers can hide or show. Both texts and the divider are inset by the
 * default padding on each side. The row's height follows the body's measured height.
 */
package cn.fenbedex.talkmoment.activity.detail;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import unnamed.UiUtils;

/**
 * 信息行：上方灰色 label（如“活动简介”），下方正文，底部可隐藏的分割线。
 */
class ActivityInfoRow extends FrameLayout {

    private TextView labelView;
    private ExpandableTextView valueView;
    private View divider;
    /**
     * 12dp of space above the label and below the body.
     */
    private int padding;

    public ActivityInfoRow(@NonNull Context context, String label) {
        super(context);
        setBackgroundColor(Color.WHITE);
        padding = UiUtils.dpToPx(12);

        labelView = new TextView(context);
        labelView.setTextColor(0xff808080);
        labelView.setTextSize(15);
        labelView.setText(label);
        addView(labelView);

        valueView = new ExpandableTextView(context);
        valueView.setTextSize(15);
        valueView.setTextColor(0xff424242);
        addView(valueView);

        divider = new View(context);
        divider.setBackgroundColor(0xfff1f3f5);
        addView(divider);
    }

    public void setLabel(String label) {
        labelView.setText(label);
    }

    public void setValue(String value) {
        valueView.setText(value);
    }

    public void hideDivider() {
        divider.setVisibility(GONE);
    }

    public void showDivider() {
        divider.setVisibility(VISIBLE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        labelView.measure(0, 0);
        // The body gets an exact inset width and an unspecified height, so the expandable text
        // decides how tall the row becomes.
        valueView.measure(MeasureSpec.makeMeasureSpec(width - UiUtils.getDefaultPadding() * 2, MeasureSpec.EXACTLY), 0);
        UiUtils.measureExact(divider, width - UiUtils.getDefaultPadding() * 2, UiUtils.dpToPx(1));
        // Height = 2 × 12dp + label + 4dp + body; the 1dp divider is not added and sits inside the
        // bottom padding.
        setMeasuredDimension(width, padding * 2 + labelView.getMeasuredHeight() + UiUtils.dpToPx(4) + valueView.getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int currentTop = padding;
        UiUtils.layoutAt(labelView, UiUtils.getDefaultPadding(), currentTop);
        UiUtils.layoutAt(valueView, UiUtils.getDefaultPadding(), labelView.getBottom() + UiUtils.dpToPx(4));
        // The divider is pinned to the very bottom whatever the body's height.
        UiUtils.layoutAt(divider, UiUtils.getDefaultPadding(), getMeasuredHeight() - divider.getMeasuredHeight());
    }
}
