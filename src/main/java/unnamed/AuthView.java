/*
 * Builds a sign-in overlay with a header image, back arrow, bind tip, phone, password and code
 * rows, an action button and a password-login entry. One AuthMode, fixed at construction, decides
 * which of these show, how tall the stack is and where each row sits. The constructor wires the
 * handlers: the code row's button asks UserManager for a verification code and starts a 60-second
 * countdown on success, and the action button checks the visible fields and calls the UserManager
 * request for the mode. Each request callback goes through checkResponse, which hides the progress
 * indicator and reduces the reply to 0, a server error code or -1. After that, handleLoginSuccess
 * passes the result object to UserManager, or showErrorMessage shows the server's message.
 * applyMode only switches texts and visibilities, while onMeasure and onLayout read the mode field
 * directly.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import zmcn.fenbedex.zm.R;
import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.ui.OverlayFrame;
import cn.fenbedex.corelib.core.utils.TextUtils2;
import cn.fenbedex.talkmoment.TalkUiManager;

/**
 * 认证视图，可以切换显示登录，注册，绑定，重置密码等多种状态
 */
public class AuthView extends OverlayFrame {

    /**
     * Each value decides which rows are visible, the action button text, the stack height in
     * onMeasure, the row positions in onLayout and which UserManager call the action button makes.
     */
    public enum AuthMode {
        REGISTER_LOGIN, LOGIN, REGISTER, FORGOT_PWD, BIND, SET_PWD
    }

    /**
     * One input row: a left icon, a single-line EditText, an optional get-code button with a
     * countdown, an optional eye toggle on the right, and a 1dp divider along the bottom whose
     * colour follows focus. Being an inner class, it reads the outer eyePadding and swaps the
     * outer headerImage.
     */
    public class AuthInputField extends OverlayFrame {

        /**
         * Top offset of the row's content; the icon and text share the band from here down to
         * inputHeight.
         */
        private int verticalPadding = UiUtils.dpToPx(15);
        private int horizontalPadding = UiUtils.dpToPx(12);

        /**
         * Fixed row height that onMeasure always reports, whatever height spec it is given.
         */
        private int inputHeight = UiUtils.dpToPx(60);
        /**
         * Space reserved for the get-code button when sizing the EditText; the button itself is
         * measured unspecified, so its real width can differ from this value.
         */
        private int getCodeButtonWidth = UiUtils.dpToPx(76);
        private int getCodeButtonHeight = UiUtils.dpToPx(25);

        private Drawable iconDrawable;
        private View iconView;
        private EditText editText;
        private TextView getCodeButton;
        private View divider;
        private View.OnClickListener getCodeListener;
        /**
         * Seconds left before the get-code button works again; a value above zero means a chain of
         * delayed ticks is already running.
         */
        private int countdown;
        private ImageView eyeButton;
        /**
         * Starts false, matching the masked password input type AuthView sets, so the first eye
         * tap reveals the text.
         */
        boolean passwordVisible;

        public AuthInputField(Context context, int iconRes, final String hint) {
            super(context);

            initViews(context, iconRes, hint);
        }

        private void initViews(Context context, int iconRes, final String hint) {
            iconView = new View(context);
            // The drawable's intrinsic size is reused in onMeasure to size the icon and to shrink
            // the EditText, so the icon is shown at its natural size.
            iconDrawable = getResources().getDrawable(iconRes);
            iconView.setBackgroundDrawable(iconDrawable);
            addView(iconView);

            editText = new EditText(context);
            editText.setTextSize(15);
            editText.setHint(hint);
            editText.setBackgroundDrawable(null);
            editText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            editText.setSingleLine(true);
            // On focus the divider takes the theme colour; on blur it goes back to the divider
            // drawable.
            editText.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        divider.setBackgroundColor(UiUtils.getColorCompat(R.color.theme_color));
                    } else {
                        divider.setBackgroundResource(R.drawable.divide_line);
                    }

                    // Compares with the hint passed at construction, kept as a final parameter, so
                    // a later setHint such as the FORGOT_PWD new-password hint does not stop the
                    // header image swap for the password row.
                    if ("密码".equals(hint)) { // 密码的图片交互是特殊处理的,输入时换图
                        if (hasFocus) {
                            headerImage.setImageResource(R.drawable.login_header_dark);
                        } else {
                            headerImage.setImageResource(R.drawable.login_header);
                        }
                    }
                }
            });
            addView(editText);

            getCodeButton = new TextView(context);
            getCodeButton.setBackgroundResource(R.drawable.purple_button_bg);
            getCodeButton.setText("获取验证码");
            getCodeButton.setTextSize(15);
            getCodeButton.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT));
            // updateCountdown restores this same colour constant when the countdown ends.
            getCodeButton.setTextColor(-15631363);
            getCodeButton.setGravity(Gravity.CENTER);
            // Fast repeat clicks are dropped by ClickGuard.isFastClick; other clicks go on only if
            // setGetCodeClickListener supplied a listener.
            getCodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ClickGuard.isFastClick()) return;
                    if (getCodeListener != null) {
                        getCodeListener.onClick(v);
                    }
                }
            });
            // Hidden by default; AuthView turns it on only for the code row.
            getCodeButton.setVisibility(GONE);
            addView(getCodeButton);

            divider = new View(context);
            divider.setBackgroundResource(R.drawable.divide_line);
            addView(divider);

            // eyePadding belongs to AuthView and has to be assigned before any row is built; the
            // AuthView constructor sets it before creating the first AuthInputField.
            eyeButton = new ImageView(getContext());
            eyeButton.setImageResource(R.drawable.eye);
            eyeButton.setPadding(eyePadding, eyePadding, eyePadding, eyePadding);
            // Switches between masked and plain display by swapping the transformation method,
            // leaving the input type alone; passwordVisible flips after each swap.
            eyeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (passwordVisible) {
                        editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    } else {
                        editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    }
                    passwordVisible = !passwordVisible;
                }
            });
            eyeButton.setVisibility(GONE);
            addView(eyeButton);

        }

        /**
         * Takes a View visibility constant and applies it to the bottom divider only.
         */
        public void setDeviderVisible(int visible) {
            divider.setVisibility(visible);
        }

        public void setHint(String hint) {
            editText.setHint(hint);
        }

        public void setInputType(int type) {
            editText.setInputType(type);
        }

        /**
         * Replaces all existing input filters with a single length limit, for example 11 for the
         * phone row and 6 for the code row.
         */
        public void setMaxLength(int length) {
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
        }

        /**
         * The button's visibility also changes the EditText width computed in onMeasure.
         */
        public void setVerificationCodeVisible(int visible) {
            getCodeButton.setVisibility(visible);
        }

        public void setEyeVisible(int visible) {
            eyeButton.setVisibility(visible);
        }

        public void setGetCodeClickListener(OnClickListener listener) {
            getCodeListener = listener;
        }

        /**
         * Resets to 60 and greys the button out. A new tick chain starts only if none was running,
         * so a call in mid-countdown restarts from 60 without doubling the ticks.
         */
        public void startCountdown() {
            boolean ticking = countdown > 0;
            countdown = 60;
            getCodeButton.setClickable(false);
            getCodeButton.setText("获取验证码(60s)");
            getCodeButton.setTextColor(Color.parseColor("#a6a6a6"));
            getCodeButton.setBackgroundResource(R.drawable.purple_button_gray_bg);
            if (!ticking) {
                updateCountdown();
            }
        }

        /**
         * Never returns null: an empty field gives an empty string, which callers test with
         * TextUtils.isEmpty.
         */
        public String getText() {
            return TextUtils.isEmpty(editText.getText()) ? "" : editText.getText()
                    .toString();
        }

        /**
         * Each call either ends the countdown and restores the enabled style, or posts one tick
         * 1000 ms later that decrements, updates the label and calls back here. Starting at 60,
         * the tick that reaches 0 shows "(0s)" and the next call at once re-enables the button, so
         * about 60 seconds pass.
         */
        public void updateCountdown() {
            if (countdown <= 0) {
                getCodeButton.setClickable(true);
                getCodeButton.setText("获取验证码");
                getCodeButton.setTextColor(-15631363);
                getCodeButton.setBackgroundResource(R.drawable.purple_button_bg);
                return;
            }

            TalkUiManager.getInstance().postDelayed(new BaseTask() {

                @Override
                public void execute() {
                    countdown = countdown - 1;
                    getCodeButton.setText("获取验证码(" + countdown + "s)");
                    updateCountdown();
                }
            }, 1000L);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The EditText gets the row width minus the icon and three paddings (left edge, gap
            // after the icon, right edge), or minus four paddings and getCodeButtonWidth when the
            // button shows. With width 600px, icon 48px, padding 36px and button 228px: 600-48-108
            // = 444px, or 600-48-144-228 = 180px.
            int width = MeasureSpec.getSize(widthMeasureSpec);

            // Height of the band below the top padding, which the EditText fills exactly.
            int minHeight = inputHeight - verticalPadding;
            UiUtils.measureExact(iconView, iconDrawable.getIntrinsicWidth(),
                    iconDrawable.getIntrinsicHeight());
            // INVISIBLE is treated like GONE, so a hidden button gives its space back to the text.
            if (getCodeButton.getVisibility() == GONE || getCodeButton.getVisibility() == INVISIBLE) {
                UiUtils.measureExact(editText, width - iconDrawable.getIntrinsicWidth()
                        - horizontalPadding * 3, minHeight);
            } else {
                UiUtils.measureExact(editText, width - iconDrawable.getIntrinsicWidth()
                        - horizontalPadding * 4 - getCodeButtonWidth, minHeight);
            }
            getCodeButton.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            UiUtils.measureExact(eyeButton, UiUtils.dpToPx(24), UiUtils.dpToPx(24));
            UiUtils.measureExact(divider, width - horizontalPadding * 2, UiUtils.dpToPx(1));
            // The height spec is ignored, so every row is inputHeight tall.
            setMeasuredDimension(width, inputHeight);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int left = horizontalPadding;
            // The icon is centred vertically in the band below verticalPadding, and the EditText
            // starts one padding to its right.
            UiUtils.layoutAt(iconView, left,
                    verticalPadding + (inputHeight - verticalPadding - iconView.getMeasuredHeight()) / 2);
            left += iconView.getMeasuredWidth() + horizontalPadding;
            UiUtils.layoutAt(editText, left, verticalPadding);
            // Centred on getCodeButtonHeight rather than the measured height: with 60dp rows, 15dp
            // padding and a 25dp button the top is (60-25-15)/2+15 = 25dp.
            UiUtils.layoutAt(getCodeButton,
                    getMeasuredWidth() - getCodeButton.getMeasuredWidth() - horizontalPadding,
                    (getMeasuredHeight() - getCodeButtonHeight - verticalPadding) / 2 + verticalPadding);

            // The eye button sits against the right padding, in the same area as the get-code
            // button, centred in the band below verticalPadding.
            UiUtils.layoutAt(eyeButton, getMeasuredWidth() - horizontalPadding
                            - eyeButton.getMeasuredWidth(),
                    verticalPadding + (getMeasuredHeight() - verticalPadding - eyeButton.getMeasuredHeight()) / 2);

            // Pins the 1dp divider to the bottom edge of the row.
            int dividerTop = getMeasuredHeight() - divider.getMeasuredHeight();
            UiUtils.layoutAt(divider, horizontalPadding, dividerTop);
        }

        public void setText(String modeText) {
            editText.setText(modeText);
        }
    }

    /**
     * A tappable "密码登录" label with a right arrow. It opens LoginPanelView and carries over the
     * phone number already typed into this view.
     */
    class AccountLoginEntry extends ViewGroup {

        private TextView label;
        private ImageView arrow;

        public AccountLoginEntry(Context context) {
            super(context);

            label = new TextView(context);
            label.setText("密码登录");
            label.setTextSize(14);
            label.setTextColor(-15631363);
            addView(label);

            arrow = new ImageView(context);
            arrow.setImageResource(R.drawable.arrow_right_blue_1);
            addView(arrow);

            // Fast repeat taps are ignored. Otherwise it sends an analytics event and shows the
            // new panel as a popup, reading phoneInput from the enclosing AuthView.
            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ClickGuard.isFastClick()) return;
                    StatisticsCenter.getInstance()
                            .onEvent(getContext(), "login_account_img");
                    LoginPanelView loginPanelView = new LoginPanelView(getContext());
                    loginPanelView.getBasicView().setPhoneText(phoneInput.getText());
                    TalkUiManager.getInstance()
                            .showPopup(loginPanelView, new ActionCallbacks.ActionCallback());
                }
            });
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Width is label plus arrow plus 2dp, height a fixed 32dp; onLayout uses 1dp of the
            // 2dp as the gap between the two.
            int height = UiUtils.dpToPx(32);
            label.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            arrow.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            setMeasuredDimension(label.getMeasuredWidth() + arrow.getMeasuredWidth()
                    + UiUtils.dpToPx(2), height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // The label and arrow are each centred vertically. The arrow's left edge is taken from
            // the label's laid-out right edge, so the label has to be placed first.
            int top = (getMeasuredHeight() - label.getMeasuredHeight()) / 2;
            UiUtils.layoutAt(label, 0, top);

            int left = label.getRight() + UiUtils.dpToPx(1);
            top = (getMeasuredHeight() - arrow.getMeasuredHeight()) / 2;
            UiUtils.layoutAt(arrow, left, top);
        }
    }

    private ImageView headerImage;
    private ImageView backArrow;
    private TextView bindTipText; // 只在绑定时使用
    private AuthInputField phoneInput;
    private AuthInputField codeInput;
    private AuthInputField passwordInput;
    private TextView actionButton;
    /**
     * Visible only in REGISTER_LOGIN; when visible, onMeasure adds height for it and onLayout
     * places it under the action button.
     */
    private final AccountLoginEntry accountEntry;


    /**
     * Height of the header image; onLayout starts the form 16dp below it.
     */
    private final int headerHeight;
    private int buttonHeight;
    private final int eyePadding;

    private int sectionSpacing;
    private int iconPadding;

    /**
     * Called only when a code request returns one exact already-registered message.
     */
    private CodeStatusListener codeStatusListener;

    /**
     * Set once by the constructor and read by both click handlers, onMeasure and onLayout.
     */
    private AuthMode mode;
    /**
     * Stored for BIND mode; only its source key is read, in the constructor.
     */
    private JSONObject requestData;

    /**
     * Delegates first so bindTipText exists before the tip is set. In BIND mode the tip is filled
     * only when requestData has a source key; a missing key throws JSONException, which is logged
     * and leaves the tip empty.
     */
    public AuthView(Context context, AuthMode mode, JSONObject requestData) {
        this(context, mode);
        this.requestData = requestData;
        if (mode == AuthMode.BIND) {
            try {
                requestData.getString("source");
                bindTipText.setText("请先绑定手机号");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates each child once, wires its handlers and finally passes the mode to applyMode, which
     * hides and labels the rows.
     */
    public AuthView(Context context, AuthMode mode) {
        super(context);

        this.mode = mode;

        headerHeight = UiUtils.dpToPx(160);
        buttonHeight = UiUtils.dpToPx(40);
        // eyePadding is assigned before the AuthInputField rows below, because their initViews
        // reads it.
        eyePadding = UiUtils.dpToPx(4);

        sectionSpacing = UiUtils.dpToPx(24);
        iconPadding = UiUtils.dpToPx(16);

        headerImage = new ImageView(context);
        headerImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        headerImage.setImageResource(R.drawable.login_header);
        headerImage.setBackgroundColor(-15631363);
        addView(headerImage);

        backArrow = new ImageView(context);
        backArrow.setImageResource(R.drawable.back_arrow_white);
        backArrow.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
        backArrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        addView(backArrow);

        bindTipText = new TextView(context);
        bindTipText.setBackgroundResource(R.drawable.third_party_bind_tip_bg);
        bindTipText.setTextSize(14);
        bindTipText.setGravity(Gravity.CENTER);
        bindTipText.setTextColor(-9844480);
        addView(bindTipText);

        phoneInput = new AuthInputField(context, R.drawable.login_mobile, "请输入手机号");
        phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
        phoneInput.setMaxLength(11);
        addView(phoneInput);

        // The hint "密码" has to stay exactly this string, because AuthInputField compares it to
        // decide whether focusing this row swaps the header image.
        passwordInput = new AuthInputField(context, R.drawable.login_password, "密码");
        // Text class with the password variation, so input starts masked and the eye button
        // reveals it.
        passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
                | InputType.TYPE_CLASS_TEXT);
        passwordInput.setEyeVisible(VISIBLE);
        addView(passwordInput);

        codeInput = new AuthInputField(context, R.drawable.login_code, "请输入验证码");
        codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        codeInput.setMaxLength(6);
        codeInput.setVerificationCodeVisible(VISIBLE);
        // Requests a code for the typed phone number. The mode picks the purpose string sent to
        // the server and the analytics event; LOGIN and SET_PWD hit the default branch and send an
        // empty purpose.
        codeInput.setGetCodeClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(phoneInput.getText())) {
                    TalkUiManager.getInstance().showResultToast("请输入手机号");
                    return;
                }
                String targetMode = new String();

                switch (mode) {
                    case REGISTER_LOGIN: {
                        targetMode = "login";
                        StatisticsCenter.getInstance()
                                .onEvent(getContext(), "login_verification_btn");

                        break;
                    }
                    case REGISTER: {
                        targetMode = "register";
                        StatisticsCenter.getInstance()
                                .onEvent(getContext(), "login_signup_verification");

                        break;
                    }
                    case FORGOT_PWD: {
                        targetMode = "reset";
                        StatisticsCenter.getInstance()
                                .onEvent(getContext(),
                                        "login_password_forget_verification");

                        break;
                    }
                    case BIND: {
                        targetMode = "bind";
                        StatisticsCenter.getInstance()
                                .onEvent(getContext(), "login_bind_verification");

                        break;
                    }
                    default:
                        break;
                }

                // BIND first asks UserManager whether the phone can be used. A non-null error
                // string is shown and stops the request; null lets the code request go ahead.
                if ("bind".equals(targetMode)) {
                    final String bindMode = targetMode;
                    UserManager.getInstance().checkPhoneAvailable(phoneInput.getText(), new ResultCallback<String>() {
                        @Override
                        public void onResult(String error) {
                            if (error != null) {
                                TalkUiManager.getInstance().showRedToast(error);
                            } else {
                                requestVerificationCode(bindMode);
                            }
                        }
                    });
                } else {
                    requestVerificationCode(targetMode);
                }

            }
        });
        addView(codeInput);

        actionButton = new TextView(context);
        actionButton.setTextSize(15);
        actionButton.setTextColor(Color.WHITE);
        actionButton.setGravity(Gravity.CENTER);
        actionButton.setBackgroundResource(R.drawable.login_action_bg);

        // Checks the fields the mode needs, then calls the matching UserManager request; each
        // callback goes through checkResponse, which hides the progress indicator.
        actionButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean isFastClick = ClickGuard.isFastClick();
                if (isFastClick)
                    return;

                TextUtils2.hideSoftInput(actionButton);

                // Progress is shown before the checks, so each early return below has to hide it
                // again.
                TalkUiManager.getInstance().showProgress();
                switch (mode) {
                    case REGISTER_LOGIN: {
                        if (TextUtils.isEmpty(getPhoneText())) {
                            TalkUiManager.getInstance().showResultToast("手机号不能为空");
                            TalkUiManager.getInstance().hideProgress();
                            return;
                        }
                        if (TextUtils.isEmpty(getVerificationCodeText())) {
                            TalkUiManager.getInstance().showResultToast("验证码不能为空");
                            TalkUiManager.getInstance().hideProgress();
                            return;
                        }
                        StatisticsCenter.getInstance()
                                .onEvent(getContext(),
                                        "login_signuplogin_btn");

                        UserManager.getInstance()
                                .loginWithCaptcha(phoneInput.getText(), codeInput.getText(),
                                        new ApiClient.ResultCallback() {

                                            @Override
                                            public void onResult(Exception exception, String result) {
                                                // The raw reply is checked first. An unparsable
                                                // reply and a reply with an error message are both
                                                // handled here and hide the progress themselves,
                                                // because checkResponse is never reached on these
                                                // paths.
                                                JSONObject jsonObject = ClickGuard.parseObject(result);
                                                if (jsonObject == null) {
                                                    TalkUiManager.getInstance().hideProgress();
                                                    TalkUiManager.getInstance().showRedToast(
                                                            "网络错误，请稍后重试");
                                                    return;
                                                }

                                                String errMsg = ClickGuard.getErrorMessage(jsonObject);
                                                if (errMsg != null) {

                                                    TalkUiManager.getInstance().hideProgress();
                                                    TalkUiManager.getInstance().showRedToast(errMsg);

                                                    return;
                                                }

                                                // 0 completes the login; 1009 or 1005 retries as a
                                                // registration with the same phone and code; -1
                                                // shows the server message. Any other code was
                                                // already toasted by checkResponse if it carried
                                                // err_des.
                                                int errorCode = checkResponse(exception, result);

                                                if (errorCode == 0) {
                                                    handleLoginSuccess(result, mode);

                                                } else if (errorCode == 1009 || errorCode == 1005) {
                                                    // Registration in this path sends a random password,
                                                    // since the REGISTER_LOGIN screen has no password
                                                    // field; "Aa1" meets isPasswordValid's rule.
                                                    UserManager.getInstance()
                                                            .register(phoneInput.getText(),
                                                                    "Aa1" + TokenUtils.randomString(16), codeInput.getText(),
                                                                    new ApiClient.ResultCallback() {

                                                                        @Override
                                                                        public void onResult(
                                                                                Exception exception,
                                                                                String result) {
                                                                            int code = checkResponse(
                                                                                    exception,
                                                                                    result);
                                                                            if (code == 0) {
                                                                                handleLoginSuccess(
                                                                                        result, mode);

                                                                            } else if (code == -1) {
                                                                                showErrorMessage(result);
                                                                            }

                                                                        }
                                                                    });

                                                } else if (errorCode == -1) {
                                                    showErrorMessage(result);
                                                }
                                            }
                                        });

                        break;
                    }
                    case REGISTER: {
                        // Phone and password are required but the code is not; the code text,
                        // possibly empty, goes to register as it is.
                        if (TextUtils.isEmpty(phoneInput.getText())
                                || TextUtils.isEmpty(passwordInput.getText())) {
                            TalkUiManager.getInstance().showResultToast("手机号或密码不能为空");
                            TalkUiManager.getInstance().hideProgress();
                            return;
                        }
                        StatisticsCenter.getInstance()
                                .onEvent(getContext(), "login_signup_btn");

                        UserManager.getInstance().register(phoneInput.getText(),
                                passwordInput.getText(), codeInput.getText(), new ApiClient.ResultCallback() {

                                    @Override
                                    public void onResult(Exception exception, String result) {
                                        if (checkResponse(exception, result) == 0) {
                                            handleLoginSuccess(result, mode);
                                        } else {
                                            showErrorMessage(result);

                                        }
                                    }
                                });
                        break;
                    }
                    case FORGOT_PWD: {
                        // Same checks as REGISTER: the new password and phone are required, and
                        // the code is passed through unchecked.
                        if (TextUtils.isEmpty(phoneInput.getText())
                                || TextUtils.isEmpty(passwordInput.getText())) {
                            TalkUiManager.getInstance().showResultToast("手机号或密码不能为空");
                            TalkUiManager.getInstance().hideProgress();
                            return;
                        }
                        StatisticsCenter.getInstance()
                                .onEvent(getContext(),
                                        "login_password_reset_btn");

                        UserManager.getInstance().resetPassword(phoneInput.getText(),
                                passwordInput.getText(), codeInput.getText(),
                                new ApiClient.ResultCallback() {

                                    @Override
                                    public void onResult(Exception exception, String result) {
                                        if (checkResponse(exception, result) == 0) {
                                            handleLoginSuccess(result, mode);
                                        } else {
                                            showErrorMessage(result);
                                        }
                                    }
                                });
                        break;
                    }
                    case BIND: {
                        if (TextUtils.isEmpty(phoneInput.getText())) {
                            TalkUiManager.getInstance().showResultToast("手机号不能为空");
                            TalkUiManager.getInstance().hideProgress();
                            return;
                        }
                        if (TextUtils.isEmpty(codeInput.getText())) {
                            TalkUiManager.getInstance().showResultToast("验证码不能为空");
                            TalkUiManager.getInstance().hideProgress();
                            return;
                        }

                        // Builds the bind request body from the phone, the code and the current
                        // user id.
                        JSONObject object = new JSONObject();
                        try {

                            StatisticsCenter.getInstance()
                                    .onEvent(getContext(), "login_bind_post");
                            object.put("phone", getPhoneText());
                            object.put("captcha", getVerificationCodeText());
                            object.put("uid", UserManager.getInstance().getUserId());
                            UserManager.getInstance().bindPhoneToThirdParty(object,
                                    new ApiClient.ResultCallback() {

                                        @Override
                                        public void onResult(Exception exception, String result) {
                                            if (checkResponse(exception, result) == 0) {
                                                handleLoginSuccess(result, mode);
                                            } else {
                                                showErrorMessage(result);
                                            }
                                        }
                                    });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        break;
                    }
                    // Password login needs no code; only phone and password are checked and sent.
                    case LOGIN: {
                        if (TextUtils.isEmpty(phoneInput.getText())
                                || TextUtils.isEmpty(passwordInput.getText())) {
                            TalkUiManager.getInstance().showResultToast("手机号或密码不能为空");
                            TalkUiManager.getInstance().hideProgress();
                            return;
                        }
                        StatisticsCenter.getInstance()
                                .onEvent(getContext(), "login_signup_post");
                        UserManager.getInstance().loginWithPassword(phoneInput.getText(),
                                passwordInput.getText(), new ApiClient.ResultCallback() {

                                    @Override
                                    public void onResult(Exception exception, String result) {
                                        if (checkResponse(exception, result) == 0) {
                                            handleLoginSuccess(result, mode);
                                        } else {
                                            showErrorMessage(result);
                                        }
                                    }
                                });
                        break;
                    }
                    case SET_PWD: {
                        // Only the password is checked because the phone row is hidden in this
                        // mode. The phone and code texts, for example from setPhoneText and
                        // setCodeText, are still sent to register.
                        if (TextUtils.isEmpty(passwordInput.getText())) {
                            TalkUiManager.getInstance().showResultToast("密码不能为空");
                            TalkUiManager.getInstance().hideProgress();
                            return;
                        }
                        StatisticsCenter.getInstance()
                                .onEvent(getContext(),
                                        "login_password_set_btn");

                        UserManager.getInstance().register(phoneInput.getText(),
                                passwordInput.getText(), codeInput.getText(), new ApiClient.ResultCallback() {

                                    @Override
                                    public void onResult(Exception exception, String result) {
                                        if (checkResponse(exception, result) == 0) {
                                            handleLoginSuccess(result, mode);
                                        } else {
                                            showErrorMessage(result);
                                        }
                                    }
                                });
                        break;
                    }
                    default:
                        break;
                }
            }
        });
        addView(actionButton);

        // The entry's visibility is decided here, not in applyMode, and only REGISTER_LOGIN shows
        // it.
        accountEntry = new AccountLoginEntry(context);
        accountEntry.setVisibility(GONE);
        if (mode == AuthMode.REGISTER_LOGIN) {
            accountEntry.setVisibility(VISIBLE);
        }
        addView(accountEntry);

        applyMode(mode);

    }

    /**
     * Sends the code request for the given purpose. A failed or empty reply shows a network toast
     * and starts no countdown. Otherwise focus moves to the code field, and err_no 0 with no error
     * message starts the 60-second countdown.
     */
    private void requestVerificationCode(final String targetMode) {
        UserManager.getInstance()
                .requestVerifyCode(phoneInput.getText(), targetMode, new ApiClient.ResultCallback() {

                    @Override
                    public void onResult(Exception exception, String result) {
                        if (exception != null || TextUtils.isEmpty(result)) {
                            TalkUiManager.getInstance().showResultToast("网络可能不太好");
                            return;
                        }
                        // focus in input field when click verify code button
                        codeInput.editText.setFocusable(true);
                        codeInput.editText.setFocusableInTouchMode(true);
                        codeInput.editText.requestFocus();
                        try {
                            JSONObject object = new JSONObject(result);
                            if (object.getInt("err_no") == 0) {
                                JSONObject jsonObject = object.getJSONObject("result");
                                String errMsg = ClickGuard.getErrorMessage(jsonObject);
                                if (errMsg == null) {
                                    codeInput.startCountdown();
                                } else {
                                    // err_msg is read apart from the message shown. If it is
                                    // missing, getString throws and the catch below skips both the
                                    // listener and the toast.
                                    String msg = jsonObject.getString("err_msg");
                                    // The server text has to match exactly for the listener to
                                    // fire.
                                    if (msg.equals("该手机号已经注册过") && codeStatusListener != null) {
                                        codeStatusListener.onPhoneRegistered();
                                    }
                                    TalkUiManager.getInstance().showRedToast(errMsg);
                                }
                            } else {
                                // A non-zero err_no shows a fixed failure toast without reading
                                // the result object.
                                TalkUiManager.getInstance().showRedToast("获取验证码失败");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Shows result.err_msg from the reply, passing an empty string when that key is absent because
     * optString returns one. Any parse failure, including a null or malformed reply, shows the
     * generic network toast instead.
     */
    public void showErrorMessage(String result) {

        try {

            String msg = new JSONObject(result).getJSONObject("result").optString("err_msg");
            TalkUiManager.getInstance().showRedToast(msg);

        } catch (Exception e) {
            TalkUiManager.getInstance().showRedToast("网络可能不太好");
        }

    }

    /**
     * Only texts and visibilities change here. Rows hidden by an earlier call are never shown
     * again, and onMeasure and onLayout keep using the mode field set by the constructor.
     */
    public void applyMode(AuthMode mode) {
        switch (mode) {
            case SET_PWD: {
                bindTipText.setVisibility(GONE);
                actionButton.setText("提交");
                phoneInput.setVisibility(GONE);
                break;
            }
            case LOGIN: {
                bindTipText.setVisibility(GONE);
                actionButton.setText("登录");
                passwordInput.setDeviderVisible(VISIBLE);
                break;
            }
            case REGISTER_LOGIN: {
                bindTipText.setVisibility(GONE);
                actionButton.setText("注册/登录");
                passwordInput.setVisibility(GONE);
                codeInput.setDeviderVisible(VISIBLE);
                codeInput.setVerificationCodeVisible(VISIBLE);
                break;
            }
            case REGISTER: {
                bindTipText.setVisibility(GONE);
                actionButton.setText("注册");
                codeInput.setDeviderVisible(VISIBLE);
                codeInput.setVerificationCodeVisible(VISIBLE);
                break;
            }
            case FORGOT_PWD: {
                bindTipText.setVisibility(GONE);
                actionButton.setText("重置密码");
                passwordInput.setHint("请输入新密码");
                codeInput.setDeviderVisible(VISIBLE);
                codeInput.setDeviderVisible(VISIBLE);
                break;
            }
            case BIND: {
                bindTipText.setVisibility(VISIBLE);
                actionButton.setText("绑定");
                passwordInput.setVisibility(GONE);
                codeInput.setVerificationCodeVisible(VISIBLE);
                codeInput.setDeviderVisible(VISIBLE);
                break;
            }
            default:
                break;
        }
        // invalidate only redraws; it does not ask for a new measure or layout.
        invalidate();
    }

    /**
     * Reads the result object before anything else, so a malformed reply only logs and leaves the
     * panel open. On success it dismisses the login panel and shows a toast for BIND, FORGOT_PWD,
     * LOGIN and REGISTER. It then passes the object to onRegisterSuccess for REGISTER and to
     * onLoginSuccess for every other mode, including REGISTER_LOGIN after a fallback registration.
     */
    private void handleLoginSuccess(String result, AuthMode mode) {
        try {
            JSONObject data = new JSONObject(result).getJSONObject("result");
            hideProgress();

            switch (mode) {
                case BIND: {
                    TalkUiManager.getInstance().showDarkToast("绑定成功");
                    break;
                }
                case FORGOT_PWD: {
                    TalkUiManager.getInstance().showDarkToast("重置密码成功");
                    break;
                }
                case LOGIN: {
                    TalkUiManager.getInstance().showDarkToast("登录成功");
                    break;
                }
                case REGISTER: {
                    TalkUiManager.getInstance().showDarkToast("注册成功");
                    break;
                }
                case REGISTER_LOGIN:
                default:
                    break;
            }
            if (AuthMode.REGISTER.equals(mode)) {
                UserManager.getInstance().onRegisterSuccess(data);
            } else {
                UserManager.getInstance().onLoginSuccess(data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the current view; the value returned by isFeatureShowing is not used.
     */
    private void goBack() {
        TalkUiManager.getInstance().dismissCurrent();
        TalkUiManager.getInstance().isFeatureShowing(1);
    }

    private void hideProgress() {
        // This closes the whole login panel, unlike the TalkUiManager.hideProgress call in
        // checkResponse, which only ends the progress indicator.
        TalkUiManager.getInstance().dismissLoginPanel();
    }

    public String getPhoneText() {
        return phoneInput.getText();
    }

    public String getPasswordText() {
        return passwordInput.getText();
    }

    public String getVerificationCodeText() {
        return codeInput.getText();
    }

    /**
     * Hides progress first, so each request path ends the indicator here. Returns -1 for an
     * exception, an empty reply, a non-zero err_no or unparsable JSON; the last two also log an
     * analytics event with the raw reply and user id. With err_no 0 it returns result.err_code, or
     * 0 when that is absent.
     */
    private int checkResponse(Exception exception, String result) {
        TalkUiManager.getInstance().hideProgress();
        if (exception != null || TextUtils.isEmpty(result)) {
            return -1;
        }

        int errorCode = 0;

        try {
            JSONObject json = new JSONObject(result);
            if (json.getInt("err_no") == 0) {
                JSONObject data = json.getJSONObject("result");
                if (data.has("err_code")) {
                    errorCode = data.getInt("err_code");
                    // Codes 1008 and 1005 come back without a toast so the caller decides what to
                    // show. For example {"err_no":0,"result":{"err_code":1009,"err_des":"x"}}
                    // toasts x and returns 1009.
                    if (errorCode != 0 && errorCode != 1008 && errorCode != 1005) {
                        if (data.has("err_des")) {
                            TalkUiManager.getInstance().showRedToast(data.getString("err_des"));
                        }
                    }
                    return errorCode;
                }
                return errorCode;
            } else {
                StatisticsCenter.getInstance()
                        .onEventWithAttribute(getContext(), "login_network_error",
                                result + "/uid=" + UserManager.getInstance().getUserId());
                errorCode = -1;
            }
        } catch (JSONException e) {
            e.printStackTrace();

            StatisticsCenter.getInstance()
                    .onEventWithAttribute(getContext(), "login_network_error",
                            result + "/uid=" + UserManager.getInstance().getUserId());
            errorCode = -1;
        }
        return errorCode;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each AuthInputField gets the width minus 80dp and reports its own fixed 60dp height. The
        // total adds the rows the mode shows, the optional entry with a 25dp gap, the header, the
        // button, the section spacing and 16dp. For REGISTER_LOGIN: 60+60+25+32+160+40+24+16 =
        // 417dp.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Only passed to the input rows, which ignore it, and then replaced by the computed stack
        // height.
        int height = MeasureSpec.getSize(heightMeasureSpec);

        UiUtils.measureExact(headerImage, width, headerHeight);

        backArrow.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

        int inputWidth = width - UiUtils.dpToPx(80);
        // The bind tip has a fixed 218 by 28dp size whatever the width.
        UiUtils.measureExact(bindTipText, UiUtils.dpToPx(218), UiUtils.dpToPx(28));
        UiUtils.measureExact(phoneInput, inputWidth, height);
        UiUtils.measureExact(passwordInput, inputWidth, height);
        UiUtils.measureExact(codeInput, inputWidth, height);

        // The button is 16dp narrower than the inputs and is centred in onLayout.
        UiUtils.measureExact(actionButton, inputWidth - UiUtils.dpToPx(16), buttonHeight);

        switch (mode) {
            case REGISTER_LOGIN:

                height = phoneInput.getMeasuredHeight() + codeInput.getMeasuredHeight();

                break;

            case REGISTER:
            case FORGOT_PWD:

                height = phoneInput.getMeasuredHeight() + passwordInput.getMeasuredHeight()
                        + codeInput.getMeasuredHeight();

                break;
            case BIND:
                // The extra 16dp matches the gap onLayout leaves between the tip and the phone
                // row.
                height = bindTipText.getMeasuredHeight() + phoneInput.getMeasuredHeight()
                        + codeInput.getMeasuredHeight() + UiUtils.dpToPx(16);
                break;
            case LOGIN:

                height = phoneInput.getMeasuredHeight() + passwordInput.getMeasuredHeight();

                break;
            case SET_PWD:
                // Only the password row counts, because onLayout moves it into the hidden phone
                // row's slot.
                height = passwordInput.getMeasuredHeight();
                break;
            default:
                break;
        }
        if (accountEntry.getVisibility() == VISIBLE) {
            accountEntry.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            height += UiUtils.dpToPx(25) + accountEntry.getMeasuredHeight();
        }

        height += headerImage.getMeasuredHeight() + buttonHeight + sectionSpacing
                + UiUtils.dpToPx(16);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Rows are stacked from 16dp below the header and each is centred horizontally. The back
        // arrow sits just below the status bar, on top of the header.
        int left = (getMeasuredWidth() - phoneInput.getMeasuredWidth()) / 2;
        UiUtils.layoutAt(headerImage, 0, 0);

        t = headerHeight + UiUtils.dpToPx(16);
        UiUtils.layoutAt(backArrow, 0, UiUtils.getStatusBarHeight());

        // Only BIND places the tip first and pushes the rows down by its height plus 16dp.
        if (mode == AuthMode.BIND) {
            left = (getMeasuredWidth() - bindTipText.getMeasuredWidth()) / 2;

            UiUtils.layoutAt(bindTipText, left, t);

            left = (getMeasuredWidth() - phoneInput.getMeasuredWidth()) / 2;
            t += bindTipText.getMeasuredHeight() + UiUtils.dpToPx(16);
        }
        UiUtils.layoutAt(phoneInput, left, t);
        t += phoneInput.getMeasuredHeight();
        // The password row is placed under the phone row in every mode, then moved or covered
        // depending on the mode.
        UiUtils.layoutAt(passwordInput, left, t);
        // In these modes the password row is hidden, so the code row takes its slot directly under
        // the phone row.
        if (mode == AuthMode.BIND || mode == AuthMode.REGISTER_LOGIN) {
            UiUtils.layoutAt(codeInput, (getMeasuredWidth() - codeInput.getMeasuredWidth()) / 2, t);
        } else if (mode == AuthMode.SET_PWD) {
            t = t - phoneInput.getMeasuredHeight();
            UiUtils.layoutAt(passwordInput, left, t);

        } else if (mode != AuthMode.LOGIN) {
            t += passwordInput.getMeasuredHeight();

            UiUtils.layoutAt(codeInput, (getMeasuredWidth() - codeInput.getMeasuredWidth()) / 2, t);
        }

        // Always moves down one row height plus the spacing. For REGISTER the rows start at 176dp,
        // the code row is at 296dp and the button at 296+24+60 = 380dp, ending at the 420dp
        // measured height.
        t += sectionSpacing + codeInput.getMeasuredHeight();

        int actionLeft = (getMeasuredWidth() - actionButton.getMeasuredWidth()) / 2;
        UiUtils.layoutAt(actionButton, actionLeft, t);

        // The entry goes 10dp below the button, within the 25dp that onMeasure reserved for it.
        if (accountEntry.getVisibility() == VISIBLE) {
            left = (getMeasuredWidth() - accountEntry.getMeasuredWidth()) / 2;
            t += actionButton.getMeasuredHeight() + UiUtils.dpToPx(10);
            UiUtils.layoutAt(accountEntry, left, t);
        }
    }

    public void setPhoneText(String phone) {
        phoneInput.setText(phone);
    }

    /**
     * Fills the code row; in SET_PWD this hidden text is still sent with the register request.
     */
    public void setCodeText(String code) {
        codeInput.setText(code);
    }

    public void setCodeStatusListener(CodeStatusListener codeStatusListener) {
        this.codeStatusListener = codeStatusListener;
    }

    /**
     * Implemented by the host to react when a code request reports the phone as already
     * registered.
     */
    public interface CodeStatusListener {
        void onPhoneRegistered();
    }
}
