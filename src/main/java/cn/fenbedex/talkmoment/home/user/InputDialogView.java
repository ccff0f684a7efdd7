/*
 * Builds a full-screen text-entry panel with an action bar on top (cancel, title, save) and a
 * padded multi-line field below it. The constructor stores the strings and callback first, then
 * creates both children. The inner classes read those fields while they are being built and again
 * when buttons are clicked. Save checks the field text against emptyNameMessage and initialText,
 * and only passes it to resultCallback when neither check stops it. Cancel closes the panel
 * through TalkUiManager, but save never closes it itself.
 */
package cn.fenbedex.talkmoment.home.user;

import unnamed.StringUtils;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.ui.ViewUtil;
import cn.fenbedex.talkmoment.TalkUiManager;

import unnamed.ClickGuard;
import unnamed.UiUtils;
import unnamed.UserManager;

import zmcn.fenbedex.zm.R;

public class InputDialogView extends ViewGroup {

    private String title;
    private String initialText;
    private String emptyNameMessage;
    private String sameNameMessage;
    private String hint;
    private ResultCallback<String> resultCallback;

    InputDialogField inputField;
    InputDialogActionBar actionBar;

    public InputDialogView(Context context,
                           String title,
                           String initialText,
                           String emptyNameMessage,
                           String sameNameMessage ,
                           String hint,
                           ResultCallback<String> resultCallback) {
        super(context);

        // These assignments must come before the children are created, because InputDialogField
        // and InputDialogActionBar read initialText, hint and title in their constructors.
        this.title = title;
        this.initialText = initialText;
        this.emptyNameMessage = emptyNameMessage;
        this.sameNameMessage = sameNameMessage;
        this.hint = hint;
        this.resultCallback = resultCallback;

        setBackgroundColor(0xfff9f9f9);

        inputField = new InputDialogField(getContext());
        inputField.setBackgroundResource(R.drawable.line_top_bottom_bg);
        addView(inputField);

        actionBar = new InputDialogActionBar(this.getContext());
        actionBar.setBackgroundResource(R.color.c_text_white);
        addView(actionBar);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The panel takes the full size offered whatever the spec mode. The 0 heights passed below
        // are not limits, since both children's onMeasure ignore their height spec and pick their
        // own height.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        ViewUtil.measure(actionBar, width, 0);
        ViewUtil.measure(inputField, width, 0);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The field starts 12dp below the bar's bottom, so a strip of this panel's own background
        // shows between them.
        ViewUtil.layout(actionBar, 0, 0);
        ViewUtil.layout(inputField, 0, actionBar.getMeasuredHeight() + ViewUtil.dpToPx(getContext(), 12));
    }

    class InputDialogField extends ViewGroup {
        private EditText editText;
        /**
         * 16dp is used as the horizontal padding; the top padding is half of it and the bottom is
         * 0.
         */
        private int padding = ViewUtil.dpToPx(getContext(), 16);

        public InputDialogField(Context context) {
            super(context);

            editText = new EditText(getContext());
            // Dropping the EditText background removes its default underline, so the row's
            // line_top_bottom_bg is the only border.
            editText.setBackgroundDrawable(null);
            editText.setTextSize(16);
            editText.setText(initialText);
            editText.setHint(hint);
            editText.setTextColor(Color.parseColor("#ff383838"));
            editText.setPadding(padding, padding / 2, padding, 0);
            // TOP gravity keeps the text at the top once the box is made taller than its content.
            editText.setGravity(Gravity.TOP);

            addView(editText);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);

            // The first pass fixes the width and passes spec 0 (UNSPECIFIED), so the EditText
            // reports the natural height of its current text.
            editText.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 0);

            // The second pass fixes the height at natural + 60dp. For example, a natural height of
            // 50px at density 3 gives 50 + 180 = 230px, which leaves empty typing space below the
            // text.
            UiUtils.measureExact(editText, width, editText.getMeasuredHeight() + UiUtils.dpToPx(60));

            // This is read after the second measure, so the row's height includes the extra 60dp.
            int height = editText.getMeasuredHeight();
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            ViewUtil.layout(editText, 0, 0);
        }
    }

    class InputDialogActionBar extends ViewGroup {
        TextView leftButton = new TextView(getContext());
        TextView centerTextView;
        TextView rightTextView;
        View line;

        public InputDialogActionBar(Context context) {
            super(context);

            leftButton.setText("取消");
            leftButton.setGravity(Gravity.CENTER);
            leftButton.setTextSize(16);
            leftButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel hides the feature, dismisses the current overlay and then hides the
                    // keyboard, in that order.
                    TalkUiManager.getInstance().hideFeature();
                    dismiss();
                    TalkUiManager.getInstance().hideKeyboard();
                }
            });
            leftButton.setTextColor(Color.parseColor("#ffa6a6a6"));
            addView(leftButton);

            centerTextView = new TextView(getContext());
            centerTextView.setText(title);
            centerTextView.setGravity(Gravity.CENTER);
            centerTextView.setTextSize(16);
            centerTextView.setTextColor(Color.parseColor("#ff383838"));
            addView(centerTextView);

            rightTextView = new TextView(getContext());
            rightTextView.setText("保存");
            rightTextView.setGravity(Gravity.CENTER);
            rightTextView.setTextSize(16);
            rightTextView.setTextColor(UiUtils.getColorCompat(R.color.theme_color));
            rightTextView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String rslt = inputField.editText.getText().toString();
                    // Empty text is refused only when emptyNameMessage has content. Otherwise ""
                    // falls through to the unchanged-text check, and it reaches the callback if
                    // initialText is not "".
                    if ("".equals(rslt) && !StringUtils.isEmpty(emptyNameMessage)) {
                        TalkUiManager.getInstance().showResultToast(emptyNameMessage);
                    } else if (rslt.equals(initialText)) {
                        TalkUiManager.getInstance().showResultToast(sameNameMessage);
                    } else {
                        // The callback is the only effect of a successful save. Closing the panel
                        // is up to whoever receives the result.
                        resultCallback.onResult(rslt);
                    }
                }
            });
            addView(rightTextView);

            line = new View(getContext());
            line.setBackgroundColor(getResources().getColor(R.color.line));
            addView(line);
        }

        private void dismiss() {
            TalkUiManager.getInstance().dismissCurrent();

        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The bar's height covers the status bar plus the action bar, whatever the parent
            // passed, so the buttons can sit below the status bar area.
            int height = UiUtils.getStatusBarHeight() + UiUtils.getActionBarHeight();
            int width = MeasureSpec.getSize(widthMeasureSpec);

            // Each button gets a fixed 35x20dp box and the title gets 70x20dp, with text centered
            // by gravity.
            ViewUtil.measure(leftButton, ViewUtil.dpToPx(getContext(), 35), ViewUtil.dpToPx(getContext(), 20));
            ViewUtil.measure(centerTextView, ViewUtil.dpToPx(getContext(), 70), ViewUtil.dpToPx(getContext(), 20));
            ViewUtil.measure(rightTextView, ViewUtil.dpToPx(getContext(), 35), ViewUtil.dpToPx(getContext(), 20));
            ViewUtil.measure(line, width, UiUtils.dpToPx(1));


            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int pad16 = ViewUtil.dpToPx(getContext(), 16);
            int statuBarHeight = UiUtils.getStatusBarHeight();
            // (height + statusBar - childHeight) / 2 centers a child in the part below the status
            // bar. For example, with statusBar 72, height 240 and child 60, top = 126. The child's
            // center is 156, the middle of 72..240.
            ViewUtil.layout(leftButton, pad16, (getMeasuredHeight() + statuBarHeight - leftButton.getMeasuredHeight()) / 2);
            ViewUtil.layout(centerTextView, (getMeasuredWidth() - centerTextView.getMeasuredWidth()) / 2, (getMeasuredHeight() + statuBarHeight - centerTextView.getMeasuredHeight()) / 2);
            // The right button's x and y use leftButton's measurements. Both are measured at
            // 35x20dp, so save ends 16dp from the right edge.
            ViewUtil.layout(rightTextView, getMeasuredWidth() - pad16 - leftButton.getMeasuredWidth(), (getMeasuredHeight() + statuBarHeight - leftButton.getMeasuredHeight()) / 2);
            // The divider sits on the bar's bottom edge.
            ViewUtil.layout(line, 0, getMeasuredHeight() - line.getMeasuredHeight());
        }
    }
}
