/*
 * Shows a full-screen overlay for editing the current user's display name: an action bar, a
 * single-line name row 12dp below it, and a hint line under that. The row is preloaded from the
 * UserManager profile and capped at 16 characters. A clear icon appears once the text is edited to
 * something non-empty. Pressing Done or Enter on the keyboard calls triggerSave, which clicks the
 * save button, so keyboard and button go through the same checks. Save refuses empty or unchanged
 * names, then sends the new name to UserManager.changeUserName. The overlay closes only when that
 * call reports 0.
 */
package cn.fenbedex.talkmoment.home.user;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.ui.OverlayFrame;
import cn.fenbedex.corelib.core.ui.ViewUtil;
import cn.fenbedex.talkmoment.TalkUiManager;

import unnamed.StatisticsCenter;
import unnamed.UiUtils;
import unnamed.UserManager;

import zmcn.fenbedex.zm.R;

class NicknameEditView extends OverlayFrame {

    NicknameInputRow nicknameEditView;
    NicknameActionBar actionBar;
    TextView hintTextView;

    public NicknameEditView(Context context) {
        super(context);

        setBackgroundColor(0xfff9f9f9);

        // The action bar's save listener reads the text through this field as
        // nicknameEditView.name.
        nicknameEditView = new NicknameInputRow(getContext());
        nicknameEditView.setBackgroundResource(R.drawable.line_top_bottom_bg);
        addView(nicknameEditView);

        actionBar = new NicknameActionBar(this.getContext());
        actionBar.setBackgroundResource(R.color.c_text_white);
        addView(actionBar);

        hintTextView = new TextView(this.getContext());
        // The limit stated in this hint matches the LengthFilter of 16 on the name field.
        hintTextView.setText("昵称不能超过16个字呦~");
        hintTextView.setTextSize(12);
        hintTextView.setGravity(Gravity.CENTER);
        hintTextView.setTextColor(Color.parseColor("#808080"));
        addView(hintTextView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // All three children get fixed heights: status bar plus action bar height for the bar,
        // 44dp for the row and 17dp for the hint.
        ViewUtil.measure(actionBar, width, UiUtils.getActionBarHeight() + UiUtils.getStatusBarHeight());
        ViewUtil.measure(nicknameEditView, width, ViewUtil.dpToPx(getContext(), 44));
        ViewUtil.measure(hintTextView, width, ViewUtil.dpToPx(getContext(), 17));

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        ViewUtil.layout(actionBar, 0, 0);
        ViewUtil.layout(nicknameEditView, 0, actionBar.getMeasuredHeight() + ViewUtil.dpToPx(getContext(), 12));
        // The hint's top is bar + row + 24dp. The row already starts 12dp below the bar, so this
        // leaves a 12dp gap under the row.
        ViewUtil.layout(hintTextView, 0, actionBar.getMeasuredHeight() + nicknameEditView.getMeasuredHeight() + ViewUtil.dpToPx(getContext(), 24));
    }

    class NicknameInputRow extends ViewGroup {
        /**
         * name is built as a field initializer, before the constructor body runs; clearName is
         * created later in the constructor.
         */
        private EditText name = new EditText(getContext());
        private ImageView clearName;

        public NicknameInputRow(Context context) {
            super(context);
            name.setBackgroundDrawable(null);
            name.setTextSize(16);
            name.setEllipsize(TextUtils.TruncateAt.END);
            name.setMaxLines(1);
            // The filters are set before setText, so a stored name longer than 16 characters is
            // cut to 16 when it is preloaded.
            name.setFilters(new InputFilter[] {new InputFilter.LengthFilter(16)});
            name.setPadding(0, 0, 0, 0);
            name.setText(UserManager.getInstance().getProfile().getDisplayName());
            name.setTextColor(Color.parseColor("#ff383838"));
            name.setImeOptions(EditorInfo.IME_ACTION_DONE);
            name.setSingleLine();
            // The preload happens before the TextWatcher is attached and before clearName exists.
            // The icon therefore keeps its initial GONE state until the first edit.
            name.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The handler acts on the Done action or an Enter key event. Any other action
                    // returns false so the default handling still applies.
                    if (actionId != EditorInfo.IME_ACTION_DONE && (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER)) {
                        return false;
                    }
                    // For a key event, only ACTION_DOWN saves. The matching ACTION_UP is consumed
                    // with true so one press does not save twice.
                    if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
                        return true;
                    }

                    actionBar.triggerSave();
                    return true;
                }
            });

            name.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Null or empty text hides the clear icon, and any other text shows it.
                    if (s == null || "".equals(s.toString())) {
                        clearName.setVisibility(GONE);
                    } else {
                        clearName.setVisibility(VISIBLE);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            addView(name);

            clearName = new ImageView(getContext());
            clearName.setImageResource(R.drawable.group_close);
            clearName.setVisibility(GONE);
            clearName.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            clearName.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing to "" fires onTextChanged, which then hides this icon.
                    name.setText("");
                }
            });
            addView(clearName);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int height = MeasureSpec.getSize(heightMeasureSpec);
            int width = MeasureSpec.getSize(widthMeasureSpec);

            // The name box is fixed at 260x24dp and the clear icon at 16x16dp, whatever the row's
            // width.
            ViewUtil.measure(name, ViewUtil.dpToPx(getContext(), 260), ViewUtil.dpToPx(getContext(), 24));
            ViewUtil.measure(clearName,  ViewUtil.dpToPx(getContext(), 16),  ViewUtil.dpToPx(getContext(), 16));

            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Both children are vertically centered. The name starts 16dp from the left and the
            // icon ends 16dp from the right. For example, a 44dp row with a 24dp name puts the
            // name's top at 10dp.
            ViewUtil.layout(name, ViewUtil.dpToPx(getContext(), 16), (getMeasuredHeight() - name.getMeasuredHeight()) / 2);
            ViewUtil.layout(clearName, getMeasuredWidth() - ViewUtil.dpToPx(getContext(), 16) - clearName.getMeasuredWidth(), (getMeasuredHeight() - clearName.getMeasuredHeight()) / 2);
        }
    }

    class NicknameActionBar extends ViewGroup {
        TextView leftButton = new TextView(getContext());
        TextView centerTextView;
        TextView rightTextView;
        View line;

        public NicknameActionBar(Context context) {
            super(context);

            leftButton.setText("取消");
            leftButton.setGravity(Gravity.CENTER);
            leftButton.setTextSize(16);
            leftButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel only dismisses the overlay. Unlike a successful save, it does not
                    // call hideFeature or hideKeyboard.
                    TalkUiManager.getInstance().dismissCurrent();
                }
            });
            leftButton.setTextColor(Color.parseColor("#ffa6a6a6"));
            addView(leftButton);

            centerTextView = new TextView(getContext());
            centerTextView.setText("编辑昵称");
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
                    // An empty name shows a toast and sends no request.
                    if ("".equals(nicknameEditView.name.getText().toString())) {
                        TalkUiManager.getInstance().showResultToast("名称不得为空");

                    } else if (UserManager.getInstance().getDisplayName().equals(nicknameEditView.name.getText().toString())) {
                        TalkUiManager.getInstance().showResultToast("未修改名称哦~");
                    } else {
                        // The statistics event is recorded before the request, so it counts
                        // attempts whether or not the server accepts them.
                        StatisticsCenter.getInstance().onEvent(context, "set_user_nickname");
                        // The text is read again at send time, so any edit made after the checks
                        // above is the one sent.
                        UserManager.getInstance().changeUserName(nicknameEditView.name.getText().toString(), new ResultCallback<Integer>() {
                            @Override
                            public void onResult(Integer result) {
                                // -3: name too short, 0: success
                                if (result.intValue() == -3) {
                                    TalkUiManager.getInstance().showResultToast("用户名不能小于2个字符哦~");
                                } else if (result.intValue() == 0) {
                                    // On success the feature is hidden, the overlay dismissed and
                                    // the keyboard hidden, the same order the input dialog's
                                    // cancel uses.
                                    TalkUiManager.getInstance().hideFeature();
                                    dismiss();
                                    TalkUiManager.getInstance().hideKeyboard();
                                }
                            }
                        });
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

        public void triggerSave() {
            // callOnClick runs the save listener directly, so the keyboard Done path gets the same
            // checks as tapping save.
            rightTextView.callOnClick();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Unlike the input dialog's bar, this bar takes its height from the spec it is given.
            // NicknameEditView passes action bar plus status bar height.
            int height = MeasureSpec.getSize(heightMeasureSpec);
            int width = MeasureSpec.getSize(widthMeasureSpec);

            ViewUtil.measure(leftButton, ViewUtil.dpToPx(getContext(), 35), ViewUtil.dpToPx(getContext(), 20));
            ViewUtil.measure(centerTextView, ViewUtil.dpToPx(getContext(), 70), ViewUtil.dpToPx(getContext(), 20));
            ViewUtil.measure(rightTextView, ViewUtil.dpToPx(getContext(), 35), ViewUtil.dpToPx(getContext(), 20));
            // The divider is 1 raw pixel, not 1dp, and layout places it at height - 1 to match.
            ViewUtil.measure(line, width, 1);

            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int pad16 = ViewUtil.dpToPx(getContext(), 16);
            int statuBarHeight = UiUtils.getStatusBarHeight();
            ViewUtil.layout(leftButton, pad16, (getMeasuredHeight() + statuBarHeight - leftButton.getMeasuredHeight()) / 2);
            ViewUtil.layout(centerTextView, (getMeasuredWidth() - centerTextView.getMeasuredWidth()) / 2, (getMeasuredHeight() + statuBarHeight - centerTextView.getMeasuredHeight()) / 2);
            // The right button's position uses leftButton's size, which is equal because both are
            // measured at 35x20dp.
            ViewUtil.layout(rightTextView, getMeasuredWidth() - pad16 - leftButton.getMeasuredWidth(), (getMeasuredHeight() + statuBarHeight - leftButton.getMeasuredHeight()) / 2);
            ViewUtil.layout(line, 0, getMeasuredHeight() - 1);
        }
    }
}
