/*
 * Shows a centered notice pill with a decorative view on each side, as a recycler row bound to
 * RobotMessage. The text view sizes to its content and the row height follows it. The side views
 * are placed from the text's final edges, so they move whenever the text width changes.
 */
package cn.fenbedex.talkmoment.card_feature.robot;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;

import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class WaNotifyItem extends WaBaseRecycleItem<RobotMessage> {

    /**
     * The side decorations are 30 by 10 dp.
     */
    private final int mIconWidth = UiUtils.dpToPx(30);
    private final int mIconHeight = UiUtils.dpToPx(10);

    /**
     * mPaddingX is both the text's horizontal inner padding and the gap between the text and each
     * side view; mPadding is the space above and below the text.
     */
    private final int mPaddingX = UiUtils.dpToPx(8);
    private final int mPadding = UiUtils.dpToPx(8);

    private View mLeft;
    private View mRight;
    private TextView mTextView;

    public WaNotifyItem(@NonNull Context context) {
        super(context);
        mLeft = new View(context);
        mLeft.setBackgroundResource(R.drawable.robot_chat_notify_left);
        addView(mLeft);

        mRight = new View(context);
        mRight.setBackgroundResource(R.drawable.robot_chat_notify_right);
        addView(mRight);

        mTextView = new TextView(context);
        mTextView.setBackgroundResource(R.drawable.robot_chat_notify_bg);
        mTextView.setTextSize(10);
        mTextView.setTextColor(0xfffed846);
        mTextView.setText("装载词库完毕，集成对话");

        int paddingY = UiUtils.dpToPx(4);
        mTextView.setPadding(mPaddingX, paddingY, mPaddingX, paddingY);
        addView(mTextView);
    }

    @Override
    protected void onModelChanged(RobotMessage model) {
        // A null model or null text keeps whatever was shown before, including the constructor's
        // default.
        if(model!=null && model.text!=null){
            mTextView.setText(model.text);
        }
    }

    public TextView getTextView() {
        return mTextView;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int specWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Measured with no width limit, so the text is not constrained by the row width.
        mTextView.measure(0, 0);

        UiUtils.measureExact(mLeft, mIconWidth, mIconHeight);
        UiUtils.measureExact(mRight, mIconWidth, mIconHeight);
        setMeasuredDimension(specWidth, mTextView.getMeasuredHeight() + mPadding * 2);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        UiUtils.layoutAt(mTextView,
                (getMeasuredWidth() - mTextView.getMeasuredWidth()) / 2,
                mPadding);

        // E.g. at 1 dp = 1 px, a row width of 360 and a text width of 200 put the text at 80, the
        // left view at 80 - 8 - 30 = 42 and the right view at 280 + 8 = 288.
        UiUtils.layoutAt(mLeft, mTextView.getLeft() - mPaddingX - mLeft.getMeasuredWidth(),
                (getMeasuredHeight() - mLeft.getMeasuredHeight()) / 2);

        UiUtils.layoutAt(mRight, mTextView.getRight() + mPaddingX,
                (getMeasuredHeight() - mRight.getMeasuredHeight()) / 2);
    }
}
