/*
 * Offers a register/login prompt as a confirm dialog whose content is a header with an icon and
 * two centred lines of text. Tapping the action button, unless it comes too soon after an earlier
 * tap, dismisses the dialog and calls showUnlockDialog. That method logs a statistics event and,
 * after a delay, shows a LoginContainer through TalkUiManager. When that container is removed, the
 * shared static callback, if one is set, is told with a null error.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.text.Html;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.Logger2;
import cn.fenbedex.talkmoment.TalkUiManager;

import zmcn.fenbedex.zm.R;

public class LoginDialog extends ConfirmDialog {

    /**
     * Shared by every LoginDialog and by showUnlockDialog. It receives onError(null) each time a
     * login container shown through showUnlockDialog is removed.
     */
    public static ErrorCallback callback;

    public LoginDialog(@NonNull final Context context) {
        super(context);
        setButtonText("注册/登录");

        LoginHeaderView header = new LoginHeaderView(context);
        getActionButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ClickGuard drops taps that come too quickly, so a double tap does not queue two
                // login containers.
                if (ClickGuard.isFastClick()) return;
                // The dialog is dismissed before the container is scheduled, so the two are never
                // on screen together.
                dismiss();
                showUnlockDialog(context);
            }
        });
        setContentView(header);
    }


    public static void showUnlockDialog(Context context) {
        StatisticsCenter.getInstance().onEvent(context, "login_unlock_btn");
        // The container is built now, on the caller's thread, but it is only shown when the
        // delayed task runs; postDelayed is given a delay of 200.
        final LoginContainer container = new LoginContainer(context);
        TalkUiManager.getInstance().postDelayed(new BaseTask() {
            @Override
            public void execute() {
                TalkUiManager.getInstance().showViewWithListener(container, new ActionCallbacks.LifecycleListener() {
                    @Override
                    public void onShown() {
                    }

                    @Override
                    public void onHidden() {
                    }

                    @Override
                    public void onViewRemoved() {
                        Logger2.log("lisi: onremoveView");
                        // The removal is reported as onError(null); the callback is not told why
                        // the view went away.
                        if (callback != null) {
                            callback.onError(null);
                        }
                    }

                    // These hooks return false and add no behaviour of their own.
                    @Override
                    public boolean keepAlive() {
                        return false;
                    }

                    @Override
                    public boolean onBackPressed() {
                        return false;
                    }

                    @Override
                    public boolean onInterceptTouch(boolean isTouchInContentArea, MotionEvent event, View view) {
                        return false;
                    }
                });
            }
        }, 200);
    }


    /**
     * Header laid out as a column: the icon centred at the top, then a bold title and a grey
     * subtitle, each as wide as the header.
     */
    class LoginHeaderView extends ViewGroup {

        private ImageView icon;
        private TextView titleText;
        private TextView subtitleText;
        private int padding = UiUtils.dpToPx(12);

        public LoginHeaderView(Context context) {
            super(context);

            icon = new ImageView(context);
            icon.setImageResource(R.drawable.login);
            addView(icon);

            titleText = new TextView(context);
            titleText.setText(Html.fromHtml("送你 <font color = '#ff7a00'>68</font> 聊豆"));
            titleText.setTextSize(18);
            titleText.setTextColor(0xff424242);
            titleText.setGravity(Gravity.CENTER);
            titleText.setTypeface(Typeface.DEFAULT_BOLD);
            addView(titleText);


            subtitleText = new TextView(context);
            subtitleText.setText("新用户注册领取");
            subtitleText.setTextSize(14);
            subtitleText.setTextColor(0xffa9a9a9);
            subtitleText.setGravity(Gravity.CENTER);
            subtitleText.setPadding(0, UiUtils.dpToPx(2), 0, 0);
            addView(subtitleText);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);

            // A zero spec is UNSPECIFIED mode, so the icon takes its drawable's natural size. The
            // two texts are fixed to the header's width and are free in height.
            icon.measure(0, 0);
            titleText.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);
            subtitleText.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);

            // The height is the sum of the three children plus the 10dp gap that onLayout places
            // between the icon and the title, so the subtitle ends at the bottom edge. For
            // example, icon 180, title 60, subtitle 50 and a 30px gap give 320.
            setMeasuredDimension(w, icon.getMeasuredHeight() + titleText.getMeasuredHeight() + subtitleText.getMeasuredHeight() + UiUtils.dpToPx(10));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Centres the icon horizontally; for example, a width of 900 and an icon of 180 give a
            // left of 360.
            int iconOffsetL = (getMeasuredWidth() - icon.getMeasuredWidth()) / 2;
            UiUtils.layoutAt(icon, iconOffsetL, 0);

            int textY = icon.getMeasuredHeight() + UiUtils.dpToPx(10);
            UiUtils.layoutAt(titleText, 0, textY);

            // The subtitle starts right under the title, with no extra gap beyond its own 2dp top
            // padding.
            int upTextY = textY + titleText.getMeasuredHeight();
            UiUtils.layoutAt(subtitleText, 0, upTextY);
        }
    }

}
