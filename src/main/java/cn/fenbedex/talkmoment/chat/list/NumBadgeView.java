/*
 * Draws a 32dp square badge with a pop icon and a count text centred slightly above the middle.
 * setNum hides the badge for zero or less and caps the text at "99+".
 */
package cn.fenbedex.talkmoment.chat.list;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.FrameLayout;
import android.widget.TextView;

import unnamed.ImageOverlayView;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class NumBadgeView extends FrameLayout{
    private ImageOverlayView iconView;
    private TextView countView;
    private int num = 0;

    private int badgeWidth = UiUtils.dpToPx(32);
    private int badgeHeight = UiUtils.dpToPx(32);

    public NumBadgeView(@NonNull Context context) {
        super(context);

        iconView = new ImageOverlayView(context);
        iconView.setImageResource(R.drawable.num_pop);
        iconView.setIconSize(32);
        addView(iconView);

        countView = new TextView(context);
        countView.setTextColor(0xFFF9F9F9);
        // Placeholder text until setNum is called.
        countView.setText("99+");
        addView(countView);
    }

    public int getNum() {
        return num;
    }

    /**
     * Examples: 5 shows "5", 150 shows "99+", and 0 or -3 hides the badge while still storing the
     * value.
     */
    public void setNum(int num) {
        this.num = num;

        if (num <= 0) {
            setVisibility(GONE);
        }else {
            setVisibility(VISIBLE);
        }

        String showString = num + "";

        if (num > 99) {
            showString = "99+";
        }

        countView.setText(showString);
        countView.requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Always 32dp square whatever the parent asks; the text keeps its natural size.
        setMeasuredDimension(badgeWidth,badgeHeight);
        countView.measure(MeasureSpec.UNSPECIFIED,MeasureSpec.UNSPECIFIED);

        UiUtils.measureExact(iconView,badgeWidth,badgeHeight);
    }

    @Override
    protected void onLayout(boolean b, int i, int i1, int i2, int i3) {
        UiUtils.layoutAt(iconView,0,0);
        int gap = UiUtils.dpToPx(4);
        // Centred horizontally; vertically, the 4dp gap shifts the text up by half that gap. With
        // height 64px, text 30px and gap 8px, y = 13 instead of 17.
        UiUtils.layoutAt(countView,(getMeasuredWidth()-countView.getMeasuredWidth())/2,(getMeasuredHeight()-gap-countView.getMeasuredHeight())/2);
    }
}
