/*
 * Lays out a full-screen white login page: an auth view in register-or-login mode at the top and a
 * panel of QQ and WeChat login buttons near the bottom, which starts hidden. Each icon click runs
 * a chain of asynchronous callbacks: authorization with the third-party service, filling the
 * shared user profile from the returned JSON, sending that profile to the server, and finally
 * handleLoginResult, which hides the progress indicator and either completes the login or shows an
 * error toast.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

import cn.fenbedex.corelib.core.Logger2;
import cn.fenbedex.corelib.core.ui.OverlayFrame;
import cn.fenbedex.corelib.core.ui.ViewUtil;
import cn.fenbedex.talkmoment.TalkUiManager;

import zmcn.fenbedex.zm.R;

public class LoginContainer extends ViewGroup {
    //微信、qq登录入口
    private OtherLoginPanel otherLoginPanel;
    /**
     * Fills the whole container and is laid out first, since the panel's position depends on its
     * bottom edge.
     */
    private AuthView loginView;

    public LoginContainer(Context context) {
        super(context);
        otherLoginPanel = new OtherLoginPanel(context);
        otherLoginPanel.setVisibility(GONE);
        addView(otherLoginPanel);

        setBackgroundColor(Color.WHITE);

        loginView = new AuthView(context, AuthView.AuthMode.REGISTER_LOGIN);
        addView(loginView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Both children get the full size as exact specs; the panel then replaces its height with
        // its own fixed total in its onMeasure.
        UiUtils.measureExact(loginView, width, height);
        UiUtils.measureExact(otherLoginPanel, width, height);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        UiUtils.layoutAt(loginView, 0, 0);
        // The panel sits 145dp above the bottom but never less than 50dp below the auth view. For
        // example, on a 640dp screen with the auth view ending at 500dp, 640 - 145 = 495 leaves a
        // gap of -5dp, so the panel moves down to 550dp.
        int viewY = getMeasuredHeight() - UiUtils.dpToPx(145);//使第三方登录入口位于最底部
        if ((viewY - loginView.getBottom()) < UiUtils.dpToPx(50))//与登录注册框保持至少50dp距离
            viewY = loginView.getBottom() + UiUtils.dpToPx(50);
        UiUtils.layoutAt(otherLoginPanel, 0, viewY);
    }

    //第三方登录界面
    private class OtherLoginPanel extends OverlayFrame {

        private TextView tipText;
        private View divider;

        private ImageView qqIcon;
        private ImageView wechatIcon;
        private TextView qqLabel;
        private TextView wechatLabel;

        /**
         * Pixel sizes converted once in the constructor and shared by onMeasure and onLayout;
         * headerHeight and labelHeight are both 17dp, which is why the measured height also covers
         * the label row.
         */
        private int headerHeight;
        private int iconSize;
        private int iconGap;
        private int verticalSpacing;
        private int labelHeight;

        public OtherLoginPanel(Context context) {
            super(context);
            headerHeight = ViewUtil.dpToPx(context, 17);
            iconSize = ViewUtil.dpToPx(context, 50);
            iconGap = ViewUtil.dpToPx(context, 24);
            verticalSpacing = UiUtils.dpToPx(20);
            labelHeight = UiUtils.dpToPx(17);

            // The divider is added before the tip text, so the text, with its white background and
            // 16dp side padding, is drawn over the middle of the line and splits it in two.
            divider = new View(context);
            divider.setBackgroundColor(0xffe5e5e5);
            addView(divider);


            tipText = new TextView(context);
            tipText.setText("其他登录方式");
            tipText.setTextSize(12);
            tipText.setTextColor(UiUtils.getColorCompat(R.color.c_sub_text));
            tipText.setBackgroundColor(Color.WHITE);
            tipText.setPadding(UiUtils.dpToPx(16), 0, UiUtils.dpToPx(16), 0);
            tipText.setGravity(Gravity.CENTER);
            addView(tipText);

            qqIcon = new ImageView(context);
            qqIcon.setScaleType(ImageView.ScaleType.CENTER);
            qqIcon.setImageResource(R.drawable.login_qq);
            qqIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    //qq登录
                    ThirdPartyLoginManager.getInstance().loginQq(new IUiListener() {
                        @Override
                        public void onComplete(Object o) {
                            StatisticsCenter.getInstance().onEvent(getContext(), "login_qq_img");
                            ThirdPartyLoginManager.getInstance().saveQqLogin(o);
                            ThirdPartyLoginManager.getInstance().fetchQqUserInfo(new IUiListener() {//拿用户个人信息
                                @Override
                                public void onComplete(Object o) {
                                    try {
                                        // The source and the QQ fields are written into the shared
                                        // profile object, whose JSON form is what gets sent to the
                                        // server.
                                        UserManager.getInstance().getProfile().setSource("qq");
                                        JSONObject jsonObject = (JSONObject) o;
                                        // The progress indicator is shown before parsing; the
                                        // JSONException branch hides it again, and on success
                                        // handleLoginResult hides it once the server answers.
                                        TalkUiManager.getInstance().showProgress();
                                        UserProfile.QqInfo info = UserManager.getInstance().getProfile().getQq();
                                        info.nickName = jsonObject.getString("nickname");
                                        // The open id comes from the SDK client rather than from
                                        // the fetched JSON.
                                        info.openId = ThirdPartyLoginManager.getInstance().getTencent().getOpenId();
                                        info.gender = jsonObject.getString("gender");
                                        // The level arrives as a string and is converted to an int
                                        // here.
                                        info.level = Integer.parseInt(jsonObject.getString("level"));
                                        info.figureUrlQq = jsonObject.getString("figureurl_qq_2");
                                        info.figureUrl = jsonObject.getString("figureurl_2");

                                        UserManager.getInstance().loginWithThirdParty(UserManager.getInstance().getProfile().toJson(), new ApiClient.ResultCallback() {
                                            @Override
                                            public void onResult(Exception error, String s) {
                                                handleLoginResult(error, s);
                                            }
                                        });
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        TalkUiManager.getInstance().hideProgress();
                                        TalkUiManager.getInstance().showRedToast("QQ登录失败");
                                    }
                                }

                                @Override
                                public void onError(UiError uiError) {
                                    Logger2.debug("tomo", "errorCode=" + uiError.errorCode + "errorDetail=" + uiError.errorDetail + ";errorMsg=" + uiError.errorMessage);
                                    TalkUiManager.getInstance().showRedToast("QQ登录失败");
                                }

                                @Override
                                public void onCancel() {
                                    Logger2.debug("tomo", "QQ授权取消");
                                    TalkUiManager.getInstance().showResultToast("QQ登录取消");
                                }
                            });

                        }

                        @Override
                        public void onError(UiError uiError) {
                            Logger2.debug("tomo", uiError.errorMessage);
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                }
            });
            addView(qqIcon);

            wechatIcon = new ImageView(context);
            wechatIcon.setScaleType(ImageView.ScaleType.CENTER);
            wechatIcon.setImageResource(R.drawable.login_wechat);
            wechatIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    //微信登录
                    ThirdPartyLoginManager.getInstance().loginWeChat(new ThirdPartyLoginManager.LoginCallback() {
                        @Override
                        public void onSuccess(JSONObject jsonObject) {
                            StatisticsCenter.getInstance().onEvent(getContext(), "login_wechat_img");
                            Logger2.debug("tomo", "微信授权成功" + jsonObject.toString());
                            try {
                                UserManager.getInstance().getProfile().setSource("wechat");
                                TalkUiManager.getInstance().showProgress();
                                UserProfile.WechatInfo info = UserManager.getInstance().getProfile().getWechat();
                                info.nickName = jsonObject.getString("nickname");
                                info.openId = jsonObject.getString("openid");
                                // sex is read as an int, unlike the string fields around it, so a
                                // value that cannot be read as a number lands in the JSONException
                                // branch.
                                info.sex = jsonObject.getInt("sex");
                                info.province = jsonObject.getString("province");
                                info.city = jsonObject.getString("city");
                                info.country = jsonObject.getString("country");
                                info.headImgUrl = jsonObject.getString("headimgurl");
                                info.unionId = jsonObject.getString("unionid");
                                UserManager.getInstance().loginWithThirdParty(UserManager.getInstance().getProfile().toJson(), new ApiClient.ResultCallback() {
                                    @Override
                                    public void onResult(Exception error, String s) {
                                        handleLoginResult(error, s);
                                    }
                                });
                            } catch (JSONException e) {
                                e.printStackTrace();
                                TalkUiManager.getInstance().hideProgress();
                                TalkUiManager.getInstance().showRedToast("微信登录失败");
                            }
                        }

                        @Override
                        public void onError(String errstr) {
                            Logger2.debug("tomo", "微信授权失败=" + errstr);
                            TalkUiManager.getInstance().showRedToast("微信登录失败");
                        }
                    });
                }
            });
            addView(wechatIcon);

            qqLabel = new TextView(context);
            qqLabel.setText("QQ登录");
            qqLabel.setTextSize(12);
            qqLabel.setTextColor(0xffa9a9a9);
            qqLabel.setGravity(Gravity.CENTER);
            addView(qqLabel);

            wechatLabel = new TextView(context);
            wechatLabel.setText("微信登录");
            wechatLabel.setTextSize(12);
            wechatLabel.setTextColor(0xffa9a9a9);
            wechatLabel.setGravity(Gravity.CENTER);
            addView(wechatLabel);

            // ViewGroups skip their own onDraw by default; this turns drawing back on for this
            // frame.
            setWillNotDraw(false);
        }

        /**
         * Shared by both login paths as the server reply handler, and it hides the progress
         * indicator before anything else. A reply counts as success only when there is no error,
         * the body is non-empty and its err_no is 0; then the result object becomes the logged-in
         * user, the old session is ended before the new login is recorded, and the current screen
         * is dismissed. Any other outcome, including JSON that fails to parse, shows the same
         * error toast.
         */
        private void handleLoginResult(Exception error, String s) {
            TalkUiManager.getInstance().hideProgress();
            //获取服务器的结果
            if (error != null || TextUtils.isEmpty(s)) {
                TalkUiManager.getInstance().showRedToast("数据异常");
            } else {
                try {
                    JSONObject j = new JSONObject(s);
                    int err = j.getInt("err_no");
                    if (err == 0) {
                        JSONObject user = j.getJSONObject("result");
                        UserManager.getInstance().onSessionEnd();
                        UserManager.getInstance().onLoginSuccess(user);
                        user.has("phone");
                        TalkUiManager.getInstance().dismissCurrent();
                    } else {
                        TalkUiManager.getInstance().showRedToast("数据异常");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    TalkUiManager.getInstance().showRedToast("数据异常");
                }
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // The tip text is measured unspecified to learn its natural width, then measured again
            // at that width with a fixed 17dp height.
            tipText.measure(0, 0);
            UiUtils.measureExact(tipText, tipText.getMeasuredWidth(), headerHeight);
            // The divider leaves 92dp on each side: full width minus 184dp, and 1dp tall.
            UiUtils.measureExact(divider, width - UiUtils.dpToPx(184), UiUtils.dpToPx(1));
            UiUtils.measureExact(qqIcon, iconSize, iconSize);
            UiUtils.measureExact(wechatIcon, iconSize, iconSize);
            UiUtils.measureExact(qqLabel, iconSize, labelHeight);
            UiUtils.measureExact(wechatLabel, iconSize, labelHeight);
            // The total is header, spacing, icon and one more header-sized row that holds the
            // labels: 17 + 20 + 50 + 17 = 104dp.
            setMeasuredDimension(width, headerHeight + iconSize + verticalSpacing + headerHeight);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            UiUtils.layoutAt(tipText, (getMeasuredWidth() - tipText.getMeasuredWidth()) / 2, 0);
            // The divider's top sits half the tip text's height down, so the line runs behind the
            // middle of the text.
            UiUtils.layoutAt(divider, (getMeasuredWidth() - divider.getMeasuredWidth()) / 2, tipText.getMeasuredHeight() / 2);
            // The two icons and the gap between them, 2 × 50 + 24 = 124dp, are centered; on a
            // 360dp wide panel the QQ icon starts at (360 - 124) / 2 = 118dp and the WeChat icon
            // at 118 + 74 = 192dp.
            int defaultLeft = (getMeasuredWidth() - iconSize * 2 - iconGap) / 2;
            int defaultTop = headerHeight + verticalSpacing;

            UiUtils.layoutAt(qqIcon, defaultLeft, defaultTop);
            // Each label sits directly under its icon with the icon's width, so its centered text
            // lines up with the icon.
            UiUtils.layoutAt(qqLabel, defaultLeft, defaultTop + qqIcon.getMeasuredHeight());

            defaultLeft += iconSize + iconGap;

            UiUtils.layoutAt(wechatIcon, defaultLeft, defaultTop);
            UiUtils.layoutAt(wechatLabel, defaultLeft, defaultTop + wechatIcon.getMeasuredHeight());

        }
    }
}
