/*
 * Draws a centered, muted date-time label as a chat list row, formatting the model's time whenever
 * a model is bound; its height is the label's natural height plus 4dp, and its width fills what
 * the parent allows.
 */
package cn.fenbedex.talkmoment.chat.list;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import unnamed.UiUtils;

public class WaTimeCard extends WaChatBasicCard {

    private final TextView mTime;

    public WaTimeCard(Context context) {
        super(context, "time");

        mTime = new TextView(context);
        mTime.setClickable(false);
        mTime.setTextSize(12);
        // ARGB black at alpha 0x33, so the label is drawn as a faint gray.
        mTime.setTextColor(0x33000000);
        mTime.setGravity(Gravity.CENTER_VERTICAL);

        addView(mTime);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        mTime.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The row is sized to the label plus 4dp, and the label is laid out at the top.
        final int height = mTime.getMeasuredHeight() + UiUtils.dpToPx(4);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int x = UiUtils.getHalfDifference(getMeasuredWidth(), mTime.getMeasuredWidth());
        UiUtils.layoutAt(mTime, x, 0);
    }


    @Override
    public void setModel(ChatListModel model) {
        super.setModel(model);

        long millis = mModel.getTime();
        // The pattern gives month-day and 24-hour time in the default time zone, for example
        // "03-15 14:07", with no year.
        DateFormat formatter = new SimpleDateFormat("MM-dd HH:mm");
        formatter.format(millis);
        mTime.setText(formatter.format(millis));
    }

    @Override
    public FrameLayout getContent() {
        return null;
    }
}
