/*
 * Shows one profile statistic as a number above a smaller grey title, both centred, with a 2dp gap
 * between them. The number reads "--" until setNum is called, and the view's size wraps the wider
 * of the two texts plus padding.
 */
package cn.fenbedex.talkmoment.home.user.profile;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.FrameLayout;
import android.widget.TextView;

import unnamed.UiUtils;

public class StatItemView extends FrameLayout {

    private TextView valueView;
    private TextView titleView;
    private String name;
    private int gap;
    private int margin;

    public StatItemView(@NonNull Context context, String text) {
        super(context);
        name = text;
        gap = UiUtils.dpToPx(2);
        margin = UiUtils.dpToPx(10);
        titleView = new TextView(context);
        titleView.setTextSize(12);
        titleView.setTextColor(0xffA6A6A6);
        titleView.setIncludeFontPadding(false);
        titleView.setText(text);
        addView(titleView);
        valueView = new TextView(context);
        valueView.setTextSize(18);
        valueView.setTextColor(0xff424242);
        valueView.setIncludeFontPadding(false);
        valueView.setText("--");
        addView(valueView);
    }

    public void setNum(int num) {
        valueView.setText(String.valueOf(num));
        valueView.requestLayout();
    }

    /**
     * Returns the title alone when the value is "0" or empty, otherwise title and value: title
     * Fans with value 12 gives "Fans (12)". The initial "--" counts as a value.
     */
    public String getText() {
        if ("0".equals(valueView.getText().toString()) || valueView.getText().length() == 0) {
            return titleView.getText().toString();
        } else {
            return titleView.getText().toString() + " (" + valueView.getText().toString() + ")";
        }
    }

    /**
     * Returns the text passed to the constructor.
     */
    public String getName() {
        return name;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both texts are measured unconstrained, and the parent's specs are ignored.
        titleView.measure(0, 0);
        valueView.measure(0, 0);
        setMeasuredDimension(Math.max(titleView.getMeasuredWidth(), valueView.getMeasuredWidth()) + getPaddingLeft() + getPaddingRight(),
                titleView.getMeasuredHeight() + valueView.getMeasuredHeight() + gap + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        UiUtils.layoutAt(valueView, getPaddingLeft() + (getMeasuredWidth() - getPaddingLeft() - getPaddingRight() - valueView.getMeasuredWidth()) / 2, getPaddingTop());
        UiUtils.layoutAt(titleView, getPaddingLeft() + (getMeasuredWidth() - getPaddingLeft() - getPaddingRight() - titleView.getMeasuredWidth()) / 2, valueView.getBottom() + gap);
    }
}
