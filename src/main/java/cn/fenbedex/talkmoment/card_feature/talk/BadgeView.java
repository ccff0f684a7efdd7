package cn.fenbedex.talkmoment.card_feature.talk;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import unnamed.UiUtils;

/**
 * Red unread counter. It hides itself at 0 and shows "99+" above 99. A badge made with filled
 * false has no background of its own, so the caller can give it one.
 */
public class BadgeView extends FrameLayout {

    public TextView textView;
    private int num;

    public BadgeView(@NonNull Context context) {
        this(context, true);
    }

    public BadgeView(@NonNull Context context, boolean filled) {
        super(context);
        textView = new TextView(context);
        textView.setTextSize(11);
        textView.setGravity(Gravity.CENTER);
        textView.setSingleLine();
        textView.setPadding(UiUtils.dpToPx(5), 0, UiUtils.dpToPx(5), 0);
        if (filled) {
            textView.setTextColor(Color.WHITE);
            setBackground(UiUtils.createRoundedColorDrawable(UiUtils.dpToPx(9), 0xFFFF3B30));
        } else {
            textView.setTextColor(0xFFFF3B30);
        }
        addView(textView);
        setNum(0);
    }

    public void setNum(int num) {
        this.num = Math.max(0, num);
        textView.setText(this.num > 99 ? "99+" : String.valueOf(this.num));
        setVisibility(this.num > 0 ? VISIBLE : GONE);
        requestLayout();
    }

    public void decrement() {
        setNum(num - 1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        textView.measure(0, 0);
        int height = UiUtils.dpToPx(18);
        // At least as wide as tall, so one digit sits in a circle.
        int width = Math.max(height, textView.getMeasuredWidth());
        UiUtils.measureExact(textView, width, height);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        UiUtils.layoutAt(textView, 0, 0);
    }
}
