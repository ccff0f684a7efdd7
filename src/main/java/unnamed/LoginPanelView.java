/*
 * Shows the login form: an AuthView in login mode that fills the panel, with a forgot-password
 * link and a register link below it. Each link builds a new full-screen view and pushes it through
 * TalkUiManager with a plain ActionCallback. The register view starts with the phone number
 * currently typed in the form.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.fenbedex.talkmoment.TalkUiManager;

public class LoginPanelView extends ViewGroup {

    private AuthView basicView;
    private int padding;
    private int sideMargin;
    private TextView forgotText;
    private TextView registerText;


    public LoginPanelView(Context context) {
        super(context);

        setBackgroundColor(Color.WHITE);
        // padding (10dp) enlarges each link's touch area on all four sides, and sideMargin (42dp)
        // insets both links from the panel's edges.
        padding = UiUtils.dpToPx(10);

        sideMargin = UiUtils.dpToPx(42);

        basicView = new AuthView(context, AuthView.AuthMode.LOGIN);
        addView(basicView);


        forgotText = new TextView(context);
        forgotText.setText("忘记密码");
        forgotText.setTextSize(12);
        forgotText.setTextColor(0xff424242);
        forgotText.setPadding(padding, padding, padding, padding);
        forgotText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the forgot link sends a statistics event; the register link sends none.
                StatisticsCenter.getInstance().onEvent(getContext(), "login_password_forget_btn");

                ForgotPasswordView forgotPasswordView = new ForgotPasswordView(getContext());
                TalkUiManager.getInstance().showViewWithListener(forgotPasswordView,
                        new ActionCallbacks.ActionCallback());
            }
        });
        addView(forgotText);


        registerText = new TextView(context);
        registerText.setText("注册用户");
        registerText.setTextSize(12);
        registerText.setTextColor(0xff424242);
        registerText.setPadding(padding, padding, padding, padding);
        registerText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The phone text is read when the link is tapped, not when the panel is built, so
                // the register view gets the latest input.
                RegisterView registerView = new RegisterView(getContext(), basicView.getPhoneText());
                TalkUiManager.getInstance().showViewWithListener(registerView, new ActionCallbacks.ActionCallback());
            }
        });
        addView(registerText);
    }


    /**
     * Returns the same AuthView instance that this panel measures and lays out.
     */
    public AuthView getBasicView() {
        return basicView;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        UiUtils.measureExact(basicView, w, h);

        // Zero specs let each link take its natural size, text plus padding.
        forgotText.measure(0, 0);
        registerText.measure(0, 0);

        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        UiUtils.layoutAt(basicView, 0, 0);

        // Both links share one top, 8dp below the AuthView's bottom edge. The register link is
        // right-aligned, so its right edge sits sideMargin from the panel's right edge, mirroring
        // the forgot link on the left.
        int tipsY = basicView.getBottom() + UiUtils.dpToPx(8);

        UiUtils.layoutAt(forgotText, sideMargin, tipsY);
        UiUtils.layoutAt(registerText, getMeasuredWidth() - sideMargin - registerText.getMeasuredWidth(), tipsY);
    }
}
