/*
 * Hides the parent's text view and lays an EditText over the bubble. Each edit copies the typed
 * text into the inherited text field and requests layout, so onMeasure resizes the bubble to the
 * input. setText and setForegroundStyle update both the input and the parent, keeping the two in
 * step.
 */
package cn.fenbedex.talkmoment.danmu;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.EditText;

import unnamed.UiUtils;

/**
 * A danmu being written: the bubble of a DanmuView with an input in place of its text. What is
 * typed becomes the danmu text, so getDanmu returns it with the chosen styles.
 */
public class DanmuEditItem extends DanmuView {

    private EditText editText;

    public DanmuEditItem(Context context) {
        super(context, true);

        UiUtils.hide(textView);

        editText = new EditText(context);
        editText.setBackground(null);
        editText.setPadding(UiUtils.dpToPx(12), 0, UiUtils.dpToPx(12), 0);
        editText.setTextColor(Color.WHITE);
        editText.setGravity(Gravity.CENTER);
        editText.setTextSize(14F);
        editText.setSingleLine();
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The bubble follows the text width as it is typed.
                text = s.toString();
                requestLayout();
            }
        });
        addView(editText);
    }

    public EditText getEditText() {
        return editText;
    }

    @Override
    public void setForegroundStyle(int style) {
        super.setForegroundStyle(style);
        DanmuUtils.applyTextColor(editText, style);
    }

    @Override
    public void setText(String text) {
        // Setting the input fires the watcher, which already stores the text and requests layout
        // before the parent's setText runs.
        editText.setText(text);
        super.setText(text);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = UiUtils.dpToPx(32);
        // A width spec of 0 lets the input take its text width plus the 12dp side padding, and the
        // height is fixed at 32dp. The bubble is then forced to exactly that size, so it grows and
        // shrinks with the text.
        editText.measure(0, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        int width = editText.getMeasuredWidth();
        UiUtils.measureExact(bubbleView, width, height);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        UiUtils.layoutAt(bubbleView, 0, 0);
        // Both sit at the origin; the input was added after the bubble, so it draws on top.
        UiUtils.layoutAt(editText, 0, 0);
    }
}
