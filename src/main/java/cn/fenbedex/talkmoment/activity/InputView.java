/*
 * White panel holding a multi-line EditText inflated from a layout. The EditText sits inside fixed
 * padding, and the panel grows with the text above a minimum height.
 */
package cn.fenbedex.talkmoment.activity;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class InputView extends FrameLayout {

    protected int minHeight;
    protected int horizontalPadding;
    protected int verticalPadding;
    protected int rightPadding;

    protected EditText editText;

    public InputView(@NonNull Context context, String hint) {
        super(context);
        setBackgroundColor(0xFFFFFFFF);
        minHeight = UiUtils.dpToPx(81);
        horizontalPadding = UiUtils.dpToPx(16);
        verticalPadding = UiUtils.dpToPx(8);
        // A separate protected field, so a subclass can change the right inset without moving the
        // text's left edge.
        rightPadding = horizontalPadding;

        // Inflated with no parent, so any layout params on the XML root are not applied. The size
        // comes only from onMeasure.
        editText = (EditText) LayoutInflater.from(getContext()).inflate(R.layout.edittext_activity, null);
        editText.setTextSize(15);
        editText.setHint(hint);
        editText.setGravity(Gravity.LEFT | Gravity.TOP);
        editText.setHintTextColor(0xFFA9A9A9);
        addView(editText);
    }

    public void setHint(String hint) {
        editText.setHint(hint);
    }

    public void addTextWatcher(TextWatcher watcher) {
        editText.addTextChangedListener(watcher);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int textWidth = maxWidth - horizontalPadding - rightPadding;
        // Width is fixed to the space between the insets, for example 1080 - 48 - 48 = 984 px. A
        // height spec of 0 is UNSPECIFIED, so the EditText grows with its lines.
        editText.measure(View.MeasureSpec.makeMeasureSpec(textWidth, View.MeasureSpec.EXACTLY), 0);

        // Height is the text height plus padding above and below, e.g. 150 + 2 * 24 = 198, but never
        // below minHeight.
        setMeasuredDimension(maxWidth, Math.max(minHeight, editText.getMeasuredHeight() + verticalPadding * 2));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The text sits at the left and top padding. Any extra height from minHeight stays below
        // it.
        UiUtils.layoutAt(editText, horizontalPadding, verticalPadding);
    }

    public void setText(String text) {
        editText.setText(text);
    }
}
