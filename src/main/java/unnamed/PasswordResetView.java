/*
 * Two-step screen that resets the signed-in user's password with an SMS code. Step 1 shows the
 * masked phone number; its button requests a reset code, and on success the view moves to step 2,
 * shows the code panel and starts a 60-second resend countdown. In step 2 the same onNextClick
 * submits the code and new password, but only after the text watchers mark both fields acceptable;
 * success closes the page. The title bar sits above both panels, which share one area with one
 * visible at a time.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import zmcn.fenbedex.zm.R;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.Logger2;
import cn.fenbedex.corelib.core.ui.ViewUtil;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.widget.TitleBar2;

/**
 * 密码重置页面
 */
public class PasswordResetView extends ViewGroup {
    /**
     * Set by the password field's watcher: true only for non-empty text without a space character.
     */
    private boolean passwordValid;
    /**
     * Set by the code field's watcher: true whenever the field holds any text.
     */
    private boolean codeFilled;

    private TitleBar2 titleBar;

    // 第一步 - 输入手机号
    private PhonePanel phonePanel; // 一进入就显示
    /**
     * 1 while the code is being requested, 2 after the first successful request; onNextClick
     * branches on it and nothing sets it back to 1.
     */
    private int step = 1;

    // 第二步 - 输入验证码
    private CodeInputPanel codePanel;  // 初始隐藏

    /**
     * Read once at construction; the reset requests send this phone number.
     */
    private String phoneNumber = UserManager.getInstance().getProfile().getPhone();


    /**
     * Field initializers, phoneNumber included, run before this body, so PhonePanel can mask the
     * number when it is built below.
     */
    public PasswordResetView(Context context) {
        super(context);

        setBackgroundColor(0xffffffff);

        titleBar = new TitleBar2(context);
        titleBar.setEnableShadow(false);
        addView(titleBar);

        phonePanel = new PhonePanel(context);
        addView(phonePanel);

        // Created now but hidden; its 60-second resend countdown starts once the first code
        // request succeeds.
        codePanel = new CodeInputPanel(context);
        codePanel.setVisibility(GONE);
        addView(codePanel);
    }

    /**
     * The action buttons of both panels call this, so the step field alone decides between
     * requesting a code and submitting.
     */
    public void onNextClick() {
        if (step == 1) {
            getVicationCode();
        } else {
            submitNewPassword();
        }
    }

    private void getVicationCode() {
        UserManager.getInstance().requestVerifyCode(phoneNumber, "reset", new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception error, String data) {
                // A transport error or empty body shows the network toast, a nonzero err_no shows
                // a generic failure toast, and otherwise the result's error message decides the
                // outcome.
                if (error == null && !TextUtils.isEmpty(data)) {
                    try {
                        JSONObject root = new JSONObject(data);
                        if (root.getInt("err_no") != 0) {
                            TalkUiManager.getInstance().showRedToast("获取验证码失败");
                            return;
                        }

                        JSONObject result = root.getJSONObject("result");
                        String errMsg = ClickGuard.getErrorMessage(result);
                        if (errMsg == null) {
                            // 成功
                            if (phonePanel.getVisibility() == VISIBLE) {

                                // Panels switch only while the phone panel is showing; a resend
                                // from the code panel leaves them alone because its click handler
                                // starts the countdown itself.
                                step = 2;
                                phonePanel.setVisibility(GONE);
                                codePanel.setVisibility(VISIBLE);
                                // 开始60秒倒计时
                                codePanel.startCountdown();
                            }
                        } else {
                            // 获取失败，提示原因
                            TalkUiManager.getInstance().showRedToast(errMsg);
                        }

                    } catch (JSONException e) {
                        // Malformed JSON is only logged, and the user sees no toast.
                        e.printStackTrace();
                    }

                } else {
                    TalkUiManager.getInstance().showResultToast("网络可能不太好");
                }
            }
        });
    }

    private void submitNewPassword() {
        // If either flag is false the click does nothing, which matches the greyed style set by
        // updateSubmitButton.
        if (codeFilled && passwordValid) {
            String code = codePanel.getCode();
            String newPassword = codePanel.getNewPassword();

            TalkUiManager.getInstance().hideKeyboard();
            UserManager.getInstance().modifyPassword(phoneNumber, newPassword, code, new ApiClient.ResultCallback() {
                @Override
                public void onResult(Exception e, String result) {
                    // checkHttpResult has already hidden the progress indicator and shown any
                    // server error message, so only success and network failure are handled here.
                    int checkResult = checkHttpResult(e, result);
                    if (checkResult == 0) {
                        finishPage();
                        TalkUiManager.getInstance().showDarkToast("修改成功");
                    } else if (checkResult == -1) {
                        TalkUiManager.getInstance().showResultToast("网络可能不太好");
                    }
                }
            });
        }
    }

    /**
     * Returns 0 on success and -1 for a transport error, an empty body, a nonzero err_no or
     * unparsable JSON. Otherwise it returns the server's nonzero err_code after showing its
     * err_msg. A result without err_code counts as success: {"err_no":0,"result":{}} returns 0.
     */
    private int checkHttpResult(Exception e, String data) {
        Logger2.log("xiaoming", "checkHttpResult data=" + data);
        // Runs first, so every outcome, early returns included, clears the progress indicator.
        TalkUiManager.getInstance().hideProgress();
        if (e != null || TextUtils.isEmpty(data)) {
            Logger2.log("xiaoming", "数据异常");
            return -1;
        }

        try {
            JSONObject root = new JSONObject(data);
            if (root.getInt("err_no") != 0) {
                return -1;
            }

            JSONObject result = root.getJSONObject("result");
            if (result.has("err_code") && result.getInt("err_code") != 0) {
                TalkUiManager.getInstance().showRedToast(result.getString("err_msg"));
                return result.getInt("err_code");
            }
            return 0;
        } catch (JSONException err) {
            err.printStackTrace();
            return -1;
        }
    }

    /**
     * 返回上个页面
     */
    private void finishPage() {
        TalkUiManager.getInstance().dismissCurrent();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        int maxHeight = MeasureSpec.getSize(heightMeasureSpec);

        UiUtils.measureExact(titleBar, maxWidth, maxHeight);
        // The title bar takes its measured height from the top and each panel gets exactly the
        // rest: a 1920-pixel spec with a 150-pixel bar leaves 1770 pixels for each panel.
        maxHeight -= titleBar.getMeasuredHeight();

        UiUtils.measureExact(phonePanel, maxWidth, maxHeight);
        UiUtils.measureExact(codePanel, maxWidth, maxHeight);
        // Adding the bar height back reports the full incoming height.
        setMeasuredDimension(maxWidth, maxHeight + titleBar.getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean b, int i, int i1, int i2, int i3) {
        UiUtils.layoutAt(titleBar, 0, 0);
        int y = titleBar.getTitleBarHeight();

        // Both panels sit at the same origin, and visibility decides which one is drawn.
        UiUtils.layoutAt(phonePanel, 0, y);
        UiUtils.layoutAt(codePanel, 0, y);
    }

    /**
     * Shared base for both steps: a bold centered title, a grey description and a rounded yellow
     * action button whose click goes to onNextClick. It measures all three but positions only the
     * title and description; each subclass places the button.
     */
    class HeaderPanel extends ViewGroup {
        protected TextView titleText;
        protected TextView descriptionText;
        protected TextView actionButton;


        public HeaderPanel(Context context) {
            super(context);

            titleText = new TextView(context);
            titleText.setText("安全验证");
            titleText.setTextSize(18);
            titleText.setTextColor(0xff424242);
            titleText.setGravity(Gravity.CENTER_HORIZONTAL);
            titleText.setTypeface(Typeface.DEFAULT_BOLD);
            addView(titleText);

            descriptionText = new TextView(context);
            descriptionText.setText("为了保证你的账号完全，需先验证你的身份，验证成功后可以进行下一步操作");
            descriptionText.setTextSize(14);
            descriptionText.setTextColor(0xffa9a9a9);
            descriptionText.setGravity(Gravity.CENTER_HORIZONTAL);
            addView(descriptionText);

            actionButton = new TextView(context);
            actionButton.setText("获取验证码");
            actionButton.setTextSize(15);
            actionButton.setTextColor(0xff424242);
            actionButton.setTypeface(Typeface.DEFAULT_BOLD);
            actionButton.setGravity(Gravity.CENTER);

            GradientDrawable gd = new GradientDrawable();
            gd.setColor(Color.parseColor("#fed846"));
            gd.setCornerRadius(UiUtils.dpToPx(21));
            actionButton.setBackground(gd);
            actionButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    onNextClick();
                }
            });

            addView(actionButton);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
            int maxHeight = MeasureSpec.getSize(heightMeasureSpec);

            // A spec of 0 means UNSPECIFIED with size 0, so the title takes its natural size.
            titleText.measure(0, 0);

            // The panel width minus 52dp, laid out from 26dp, leaves a 26dp margin on each side;
            // the height is unconstrained.
            descriptionText.measure(MeasureSpec.makeMeasureSpec(maxWidth - UiUtils.dpToPx(52), MeasureSpec.EXACTLY), 0);

            // The button is 80dp narrower than the panel, so the 40dp left offset used by the
            // subclasses centers it.
            UiUtils.measureExact(actionButton, maxWidth - UiUtils.dpToPx(80), UiUtils.dpToPx(42));
            setMeasuredDimension(maxWidth, maxHeight);
        }

        @Override
        protected void onLayout(boolean b, int l, int t, int r, int b2) {

            // Centers the title horizontally at the top of the panel.
            int left = (getMeasuredWidth() - titleText.getMeasuredWidth()) / 2;
            UiUtils.layoutAt(titleText, left, 0);

            left = UiUtils.dpToPx(26);
            int y = titleText.getMeasuredHeight() + UiUtils.dpToPx(8);
            UiUtils.layoutAt(descriptionText, left, y);
        }
    }

    /**
     * Step 1 panel: adds the masked phone number between the description and the action button.
     */
    class PhonePanel extends HeaderPanel {
        private TextView phoneText;

        public PhonePanel(Context context) {
            super(context);

            phoneText = new TextView(context);
            // Kept when the number is null or too short to mask.
            String secretPhone = "***********";
            try {
                // Keeps the first three characters, replaces indexes 3 to 6 with four asterisks
                // and keeps the rest, so "abcdefghijk" becomes "abc****hijk". A null number or one
                // shorter than 7 characters throws here, and the fallback stays.
                secretPhone = phoneNumber.substring(0, 3) + "****" + phoneNumber.substring(7, phoneNumber.length());
            } catch (Exception ignored) {
            }
            phoneText.setText(secretPhone);
            phoneText.setTextSize(16);
            phoneText.setTextColor(0xff424242);
            phoneText.setTypeface(Typeface.DEFAULT_BOLD);

            addView(phoneText);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The base measure sizes the title, description and button; this adds the phone text
            // at its natural size.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
            int maxHeight = MeasureSpec.getSize(heightMeasureSpec);

            phoneText.measure(0, 0);
            setMeasuredDimension(maxWidth, maxHeight);
        }

        @Override
        protected void onLayout(boolean b, int l, int t, int r, int b2) {
            super.onLayout(b, l, t, r, b2);

            int left = (getMeasuredWidth() - phoneText.getMeasuredWidth()) / 2;
            // getBottom is valid here because super.onLayout has just positioned the description.
            int top = descriptionText.getBottom() + UiUtils.dpToPx(21);
            UiUtils.layoutAt(phoneText, left, top);

            // The button goes 20dp below the phone text and 40dp from the left.
            int buttonY = top + phoneText.getMeasuredHeight() + UiUtils.dpToPx(20);
            left = UiUtils.dpToPx(40);
            UiUtils.layoutAt(actionButton, left, buttonY);
        }
    }

    /**
     * Step 2 panel: a code field with a resend button laid over its right end, a masked
     * new-password field, and a submit button whose style follows codeFilled and passwordValid.
     */
    class CodeInputPanel extends HeaderPanel {
        private int padding = UiUtils.dpToPx(10);
        private EditText passwordInput;
        private EditText codeInput;

        private TextView codeButton;

        public CodeInputPanel(Context context) {
            super(context);

            titleText.setText("输入新密码");
            descriptionText.setText("点击验证修改成功");

            codeInput = new EditText(getContext());
            codeInput.setInputType(InputType.TYPE_CLASS_PHONE);
            codeInput.setBackground(null);
            codeInput.setHint("输入验证码");
            codeInput.setTextColor(0xffa9a9a9);
            codeInput.setTextSize(14);

            // 100dp of right padding keeps typed text out from under the resend button that covers
            // that end of the field.
            codeInput.setPadding(ViewUtil.dpToPx(getContext(), 8), 0, ViewUtil.dpToPx(getContext(), 100), 0);
            codeInput.setBackgroundResource(R.drawable.input_gray_layer_border);

            codeInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                    // Any non-empty text counts as filled; neither length nor digits are checked.
                    if (charSequence.length() == 0) {
                        codeFilled = false;
                    } else {
                        codeFilled = true;
                    }

                    // Restyles the button on every edit so it always reflects both flags.
                    updateSubmitButton();
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });

            addView(codeInput);

            codeButton = new TextView(getContext());  // 按钮开始已经获取验证码， 60s后可重新获取验证码
            codeButton.setTextColor(0xff11fbfd);
            codeButton.setTextSize(13);
            codeButton.setPadding(padding, padding, padding, padding);
            codeButton.setGravity(Gravity.CENTER);
            codeButton.setText("获取验证码");
            codeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // countdown is 0 before the first countdown and again after one finishes, so
                    // resends are refused while it runs. The countdown restarts at once, whether
                    // or not the new request succeeds.
                    if (countdown == 0) {
                        // 重新获取验证码
                        getVicationCode();
                        // 开始60秒倒计时
                        startCountdown();
                    }
                }
            });
            addView(codeButton);

            passwordInput = new EditText(getContext());
            passwordInput.setBackground(null);
            passwordInput.setHint("输入新密码");
            passwordInput.setTextColor(0xffa9a9a9);
            passwordInput.setTextSize(14);
            passwordInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                    // Empty text, or text containing an ordinary space, is invalid; other
                    // whitespace such as tabs is accepted.
                    if (charSequence.length() == 0)
                        passwordValid = false;
                    else {
                        // 不能包含空格
                        if (charSequence.toString().contains(" "))
                            passwordValid = false;
                        else
                            passwordValid = true;
                    }

                    updateSubmitButton();
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            // Hides the typed characters in the password field.
            passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());

            passwordInput.setPadding(ViewUtil.dpToPx(getContext(), 8), 0, ViewUtil.dpToPx(getContext(), 8), 0);
            passwordInput.setBackgroundResource(R.drawable.input_gray_layer_border);
            addView(passwordInput);

            actionButton.setText("验证");
        }

        /**
         * Only changes appearance; the same two flags also gate the request in submitNewPassword.
         */
        private void updateSubmitButton() {
            if (codeFilled && passwordValid) {
                actionButton.setTextColor(UiUtils.getColorCompat(R.color.c_text_black));
                actionButton.setBackgroundResource(R.drawable.big_round_select_btn_bg);
            } else {
                actionButton.setBackgroundResource(R.drawable.big_round_unselect_btn_bg);
                actionButton.setTextColor(UiUtils.getColorCompat(R.color.c_text_white));
            }
        }

        public String getCode() {
            // TextUtils.isEmpty covers both null and empty text, and returns an empty string in
            // either case.
            return TextUtils.isEmpty(codeInput.getText()) ? "" : codeInput.getText().toString();
        }

        public String getNewPassword() {
            return TextUtils.isEmpty(passwordInput.getText()) ? "" : passwordInput.getText().toString();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
            int maxHeight = MeasureSpec.getSize(heightMeasureSpec);

            // Both fields are 92dp narrower than the panel and placed at 46dp, which centers them.
            ViewUtil.measureExact(codeInput, maxWidth - ViewUtil.dpToPx(getContext(), 92), ViewUtil.dpToPx(getContext(), 40));
            codeButton.measure(0, 0);

            ViewUtil.measureExact(passwordInput, maxWidth - ViewUtil.dpToPx(getContext(), 92), ViewUtil.dpToPx(getContext(), 40));
            ViewUtil.measureExact(actionButton, maxWidth - ViewUtil.dpToPx(getContext(), 80), ViewUtil.dpToPx(getContext(), 42));
            setMeasuredDimension(maxWidth, maxHeight);
        }

        @Override
        protected void onLayout(boolean b, int l, int t, int r, int b2) {
            super.onLayout(b, l, t, r, b2);

            int left = ViewUtil.dpToPx(getContext(), 46);
            int y = descriptionText.getBottom() + ViewUtil.dpToPx(getContext(), 30);
            ViewUtil.layoutAt(codeInput, left, y);

            // Aligns the resend button's right edge with the code field's right edge, at the
            // field's top.
            int btnRightPadding = left + codeInput.getMeasuredWidth();
            int btnBottomPadding = y;
            ViewUtil.layoutAt(codeButton, btnRightPadding - codeButton.getMeasuredWidth(), btnBottomPadding);

            // The password field goes 16dp below the code field, and the action button is centered
            // 24dp below the password field.
            int password_y = y + codeInput.getMeasuredHeight() + UiUtils.dpToPx(16);
            ViewUtil.layoutAt(passwordInput, left, password_y);

            left = (getMeasuredWidth() - actionButton.getMeasuredWidth()) / 2;
            y = password_y + passwordInput.getMeasuredHeight() + UiUtils.dpToPx(24);
            ViewUtil.layoutAt(actionButton, left, y);
        }

        /**
         * Seconds left before another code may be requested; 0 means a request is allowed.
         */
        private int countdown;

        public void startCountdown() {
            countdown = 60;
            // Disables and greys out the resend button before the first tick.
            codeButton.setClickable(false);
            codeButton.setText("获取验证码(60s)");
            codeButton.setTextColor(Color.parseColor("#cccccc"));
            codeButton.setBackgroundResource(R.drawable.purple_button_gray_bg);

            updateCountdown();
        }

        public void updateCountdown() {
            // At zero the button is re-enabled and restyled, which ends the chain of posted ticks.
            if (countdown <= 0) {
                codeButton.setClickable(true);
                codeButton.setText("获取验证码");
                codeButton.setTextColor(UiUtils.getColorCompat(R.color.greenblue));
                codeButton.setBackgroundResource(R.drawable.purple_button_bg);
                return;
            }

            // Each tick waits 1000 ms, decrements, updates the label and calls this method again.
            // Starting from 60, the label runs from 59s down to 0s, and the button unlocks about
            // 60 seconds after startCountdown.
            TalkUiManager.getInstance().postDelayed(new BaseTask() {
                @Override
                public void execute() {
                    countdown--;
                    codeButton.setText("获取验证码" + "(" + countdown + "s)");
                    updateCountdown();
                }
            }, 1000);
        }
    }
}
