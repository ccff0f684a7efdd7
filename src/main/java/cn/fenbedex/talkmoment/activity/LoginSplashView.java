/*
 * Builds a full-screen splash and login screen as one FrameLayout that creates its children in the
 * constructor and sizes and places them by hand in onMeasure and onLayout. Three rows of avatar
 * bubbles scroll endlessly, recycling bubbles that leave view and drawing images from shuffled,
 * rotating queues, while each bubble pulses in size with a strength read from heatCurve by time
 * since construction. The enter button first fades the banner out and the login form in, then on
 * later taps submits the phone number and code; a 1009 or 1005 result triggers registration, and
 * success is reported through the callback passed to setOnLoginCallback. Looping background music
 * starts in the constructor and fades out when the form appears, and stopBgm releases it.
 */
package cn.fenbedex.talkmoment.activity;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.Logger2;
import cn.fenbedex.corelib.core.ui.OverlayFrame;
import cn.fenbedex.corelib.core.utils.TextUtils2;
import cn.fenbedex.talkmoment.TalkUiManager;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.AuthView;
import unnamed.ClickGuard;
import unnamed.CircleCropTransformation;
import com.bumptech.glide.load.engine.GlideException;
import unnamed.ImageLoadHelper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import unnamed.StatisticsCenter;
import unnamed.UiUtils;
import unnamed.TokenUtils;
import unnamed.UserManager;

import zmcn.fenbedex.zm.R;

/**
 * Children are added in the constructor in drawing order, so later views such as the login form,
 * the bottom image and the enter button draw over earlier ones where they overlap.
 */
public class LoginSplashView extends FrameLayout{
    /**
     * Created and started in the constructor; stopBgm releases it and sets it back to null.
     */
    private MediaPlayer bgmPlayer;

    /**
     * Field initializers, including the resource id arrays, both queues and loadingTicker, run
     * before this body, so splashResIds and emojiResIds are ready to copy here.
     */
    public LoginSplashView(Context context) {
        super(context);

        // Each avatar id is queued once, and about 30 percent of the time a -1 marker follows it;
        // showAvatar shows an emoji for any id of zero or less. With 20 ids the queue ends up
        // holding between 20 and 40 entries.
        for (int i = 0; i < splashResIds.length; ++i) {
            avatarQueue.add(splashResIds[i]);
            if (Math.random() < 0.3) {
                avatarQueue.add(-1);
            }
        }

        // Shuffling after the loop scatters the -1 markers, so they no longer sit right after
        // their avatars.
        Collections.shuffle(avatarQueue);

        for (int emojiResId : emojiResIds) {
            emojiQueue.add(emojiResId);
        }

        Collections.shuffle(emojiQueue);
        // startTime must be set before the banner is built, because every bubble's pulse measures
        // elapsed time from it.
        startTime = System.currentTimeMillis();

        // Created before the banner because the bubbles' pulse animations read this field.
        interpolator = new ParabolaInterpolator();

        logoView = new ImageView(getContext());
        logoView.setImageResource(R.drawable.splash_logo);
        addView(logoView);

        slogan = new TextView(getContext());
        slogan.setText("组圈子 交朋友");
        slogan.setGravity(Gravity.CENTER);
        slogan.setTextSize(16);
        slogan.setTextColor(0xff424242);
        addView(slogan);

        leftLine = new ImageView(getContext());
        leftLine.setImageResource(R.drawable.splash_left_line);
        addView(leftLine);
        rightLine = new ImageView(getContext());
        rightLine.setImageResource(R.drawable.splash_right_line);
        addView(rightLine);

        // The banner must come after the queues are filled, since its rows create bubbles that
        // each call getAvatar at once. fadeIn only posts a delayed task, which a view runs once it
        // is attached, so calling it before addView works.
        banner = new AvatarBanner(getContext());
        banner.fadeIn();
        addView(banner);

        // Shown in place of the banner when an avatar image fails to load; it occupies the same
        // slot at 160dp.
        noNetworkView = new NoNetworkView(getContext());
        noNetworkView.setVisibility(View.GONE);
        noNetworkView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the retry message swaps the banner back in; a banner that a load failure
                // detached is re-added and faded in again, and re-attaching lets its rows reload
                // avatars and resume scrolling.
                noNetworkView.setVisibility(View.GONE);
                banner.setVisibility(View.VISIBLE);
                if (banner.getParent() == null) {
                    addView(banner);
                    banner.fadeIn();
                }
            }
        });
        addView(noNetworkView);
        // Starts hidden and is revealed by showLoginForm on the first tap of the enter button.
        loginForm = new LoginFormView(getContext(), AuthView.AuthMode.REGISTER_LOGIN);
        loginForm.setVisibility(View.GONE);
        addView(loginForm);

        bottomImage = new ImageView(getContext());
        bottomImage.setImageResource(R.drawable.splash_bottom);
        addView(bottomImage);

        enterButton = new EnterButton(getContext());
        enterButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button label doubles as its state: every loading frame contains the prefix
                // checked next, registerLoginText is set only after the form is shown, and any
                // other label means the form has not appeared yet.
                if (ClickGuard.isFastClick()) return;
                // While loadingTicker is cycling frames a login request is in flight, so taps are
                // ignored.
                if (enterButton.label.getText().toString().contains("登录中")) {
                    return;
                }
                // Matches registerLoginText, which is only set once the form is visible, so this
                // branch submits the form.
                if (enterButton.label.getText().toString().contains("注册")) {
                    loginForm.login();
                } else {
                    // First tap: reveal the form, and relabel the button 300 ms later so it
                    // becomes a submit button only after the transition has begun.
                    showLoginForm();
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            enterButton.label.setText(registerLoginText);
                        }
                    }, 300);
                }
            }
        });
        addView(enterButton);

        // MediaPlayer.create returns a prepared player, so it can start right away; looping keeps
        // it playing until stopBgm.
        bgmPlayer = MediaPlayer.create(getContext(), R.raw.bgm);
        bgmPlayer.setLooping(true);
        bgmPlayer.start();
    }

    /**
     * Stops and releases the player and clears the field, so later calls do nothing. Nothing in
     * this class calls it; the owner has to.
     */
    public void stopBgm() {
        if (bgmPlayer != null) {
            bgmPlayer.stop();
            bgmPlayer.release();
            bgmPlayer = null;
        }
    }

    /**
     * The callback is invoked with a null error once a login or registration succeeds.
     */
    public void setOnLoginCallback(ErrorCallback loginCallback) {
        this.loginCallback = loginCallback;
    }

    /**
     * Cross-fades from the avatar banner to the login form: a 500 ms fade out, then a 500 ms fade
     * in, while the music volume falls from full to silent over 1000 ms.
     */
    private void showLoginForm() {
        transitioning = true;
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0);
        animation.setDuration(500);
        // fillAfter holds the banner and bottom image at zero alpha after the fade, though their
        // visibility stays VISIBLE. One animation object drives both views.
        animation.setFillAfter(true);
        banner.startAnimation(animation);
        bottomImage.startAnimation(animation);

        // The form becomes visible only after the fade-out ends, so the two never show together in
        // their shared slot.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                loginForm.setVisibility(View.VISIBLE);
                AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
                animation.setDuration(500);
                loginForm.startAnimation(animation);
            }
        }, 500);

        // The player keeps running at zero volume after this fade; only stopBgm stops it.
        ValueAnimator volumeAnimator = ValueAnimator.ofFloat(1.0f, 0.0f);
        volumeAnimator.setDuration(1000);
        volumeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float volume = (float)animation.getAnimatedValue();
                bgmPlayer.setVolume(volume, volume);
            }
        });
        volumeAnimator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children get fixed dp sizes; the height spec only sets this view's own size.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        UiUtils.measureExact(logoView, UiUtils.dpToPxRounded(70), UiUtils.dpToPxRounded(30));
        UiUtils.measureExact(slogan, w, UiUtils.dpToPxRounded(32));
        UiUtils.measureExact(leftLine, UiUtils.dpToPxRounded(26), UiUtils.dpToPxRounded(2));
        UiUtils.measureExact(rightLine, UiUtils.dpToPxRounded(26), UiUtils.dpToPxRounded(2));
        // The raw width is passed as the spec; for ordinary widths its mode bits are zero, and
        // AvatarBanner reads only the size part and fixes its own height at 200dp.
        banner.measure(w, 0);
        UiUtils.measureExact(noNetworkView, w, UiUtils.dpToPxRounded(180));
        UiUtils.measureExact(loginForm, w, UiUtils.dpToPxRounded(120));
        // The height keeps a 360:102 ratio to the width; for a 1080 px width it is 1080 * 102 /
        // 360 = 306 px.
        UiUtils.measureExact(bottomImage, w, w * 102 / 360);
        UiUtils.measureExact(enterButton, UiUtils.dpToPxRounded(136), UiUtils.dpToPxRounded(40));
        // This view always takes the full size offered by its parent.
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Vertical positions are fixed dp offsets from the top, except for the bottom image and
        // the enter button, which follow the bottom edge.
        UiUtils.layoutAt(logoView, (getMeasuredWidth() - logoView.getMeasuredWidth()) / 2, UiUtils.dpToPxRounded(72));
        // The slogan spans the full width and centers its text 8dp below the logo.
        UiUtils.layoutAt(slogan, 0, logoView.getBottom() + UiUtils.dpToPxRounded(8));
        // The two lines sit 64dp to either side of the center and are centered vertically on the
        // slogan, framing its text.
        UiUtils.layoutAt(leftLine, getMeasuredWidth() / 2 - UiUtils.dpToPxRounded(64) - leftLine.getMeasuredWidth(),
                slogan.getTop() + (slogan.getMeasuredHeight() - leftLine.getMeasuredHeight()) / 2);
        UiUtils.layoutAt(rightLine, getMeasuredWidth() / 2 + UiUtils.dpToPxRounded(64), leftLine.getTop());
        // Banner, no-network message and form share the slot that starts at 160dp; only one is
        // meant to be visible at a time.
        UiUtils.layoutAt(banner, 0, UiUtils.dpToPxRounded(160));
        UiUtils.layoutAt(noNetworkView, 0, UiUtils.dpToPxRounded(160));
        UiUtils.layoutAt(loginForm, 0, UiUtils.dpToPxRounded(160));
        // The bottom image ends 88dp above the bottom edge, where the enter button starts on tall
        // screens.
        UiUtils.layoutAt(bottomImage, 0, getMeasuredHeight() - bottomImage.getMeasuredHeight() - UiUtils.dpToPxRounded(88));

        // The button sits 88dp above the bottom unless that would overlap the form: the form ends
        // at 160 + 120 = 280dp, so the button never starts above 312dp. On a view 640dp tall it
        // starts at 552dp.
        int buttonTop = Math.max(getMeasuredHeight() - UiUtils.dpToPxRounded(88),
                loginForm.getBottom() + UiUtils.dpToPxRounded(32));
        // Centered horizontally using the 136dp width measured above.
        UiUtils.layoutAt(enterButton, (getMeasuredWidth() - enterButton.getMeasuredWidth()) / 2, buttonTop);
    }

    private AvatarBanner banner;

    /**
     * Stacks three scrolling rows in a 200dp band; the middle row is not right-aligned, so it
     * moves the opposite way to the outer two.
     */
    class AvatarBanner extends ViewGroup {
        private ScrollingAvatarRow rowTop = new ScrollingAvatarRow(getContext(), true);
        private ScrollingAvatarRow rowMiddle = null;
        private ScrollingAvatarRow rowBottom = null;

        public AvatarBanner(Context context) {
            super(context);
            // The top row is created in its field initializer and the other two here, in top,
            // middle, bottom order.
            addView(rowTop);

            rowMiddle = new ScrollingAvatarRow(getContext(), false);
            addView(rowMiddle);
            rowBottom = new ScrollingAvatarRow(getContext(), true);
            addView(rowBottom);
            // Starts fully transparent; fadeIn later sets alpha to 1 and animates the reveal.
            setAlpha(0);
        }

        /**
         * Consumes every touch without dispatching it, so the rows cannot be dragged and only
         * their animators move them.
         */
        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            return true;
        }

        /**
         * Waits 500 ms, then shows the banner with an 800 ms fade in. The retry handler calls it
         * again after re-attaching the banner.
         */
        public void fadeIn() {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    setAlpha(1.0f);
                    AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
                    animation.setDuration(800);
                    startAnimation(animation);
                }
            }, 500);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            // The height is fixed at 200dp whatever the parent asks; rows get height 0 here but
            // set their own 72dp height.
            int h = UiUtils.dpToPxRounded(200);
            UiUtils.measureExact(rowTop, w, 0);
            UiUtils.measureExact(rowMiddle, w, 0);
            UiUtils.measureExact(rowBottom, w, 0);
            setMeasuredDimension(w, h);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            UiUtils.layoutAt(rowTop, 0, 0);
            // Rows start at 0, 64 and 128dp; at 72dp each, neighbours overlap by 8dp and the last
            // ends at 200dp.
            UiUtils.layoutAt(rowMiddle, 0, UiUtils.dpToPxRounded(64));
            UiUtils.layoutAt(rowBottom, 0, UiUtils.dpToPxRounded(128));
        }
    }

    /**
     * A rounded blue button whose label carries the background; the label text also holds the
     * login state read by the click handler.
     */
    class EnterButton extends ViewGroup {
        /**
         * Public so the outer class can read and set the text that marks the button's state.
         */
        public TextView label = new TextView(getContext());
        private GradientDrawable backgroundDrawable;

        public EnterButton(Context context) {
            super(context);
            label.setText("进入圈子");
            label.setGravity(Gravity.CENTER);
            label.setTextSize(18);
            label.setTextColor(Color.WHITE);
            addView(label);

            backgroundDrawable = new GradientDrawable();
            // A 20dp radius on a 40dp-tall button makes both ends fully round.
            backgroundDrawable.setCornerRadius(UiUtils.dpToPxRounded(20));
            backgroundDrawable.setColor(0xff117bfd);
            label.setBackground(backgroundDrawable);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // While pressed the color is 0xcc117bfd: subtracting 0x33000000 lowers only the alpha
            // byte, from 0xff to 0xcc. Up and cancel restore full opacity.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    backgroundDrawable.setColor(0xff117bfd - 0x33000000);
                    break;
                case MotionEvent.ACTION_UP:
                    backgroundDrawable.setColor(0xff117bfd);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    backgroundDrawable.setColor(0xff117bfd);
                    break;
                default:
                    break;
            }

            // super delivers the click, because setting a click listener made this view clickable.
            return super.onTouchEvent(event);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = MeasureSpec.getSize(heightMeasureSpec);
            // The label fills the whole button, so its background drawable is the button's face.
            UiUtils.measureExact(label, w, h);
            setMeasuredDimension(w, h);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            UiUtils.layoutAt(label, 0, 0);
        }
    }

    /**
     * A message that fills its slot; the outer click listener turns it into a retry control.
     */
    class NoNetworkView extends ViewGroup {
        private TextView messageView = new TextView(getContext());

        public NoNetworkView(Context context) {
            super(context);
            messageView.setText("没有网络，点击重试");
            messageView.setGravity(Gravity.CENTER);
            messageView.setTextColor(0xffa0a0a0);
            addView(messageView);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = MeasureSpec.getSize(heightMeasureSpec);
            // The message fills the view and is centered within it.
            UiUtils.measureExact(messageView, w, h);
            setMeasuredDimension(w, h);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            UiUtils.layoutAt(messageView, 0, 0);
        }
    }

    /**
     * A 72dp cell holding a 48dp image that keeps scaling up and back, with a strength that
     * follows heatCurve over time.
     */
    class AvatarBubble extends ViewGroup {
        private ImageView avatarImage;
        /**
         * Guards against overlapping pulses: recycled bubbles call pulse again after 100 ms, and a
         * call while one is running is dropped.
         */
        private boolean animating = false;

        public AvatarBubble(Context context) {
            super(context);

            avatarImage = new ImageView(getContext());
            addView(avatarImage);
            // Takes the next entry from the shared avatar queue, so bubbles created one after
            // another get consecutive queue entries.
            showAvatar(getAvatar());

            // A random first delay of up to 3 s keeps the bubbles from pulsing in step.
            long dt = (long)(Math.random() * 3000);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    pulse();
                }
            }, dt);
        }

        /**
         * Runs one pulse and schedules the next. The peak scale is 1 plus curveValue / 30, and the
         * duration is one second plus that same fraction of a second: a heatCurve value of 12
         * peaks at scale 1.4 over 1400 ms. A curve value of 0 is replaced by a random value below
         * 1, so quiet stretches still pulse, below scale 1.034 and for about 1000 to 1033 ms.
         */
        public void pulse() {
            if (animating) return;

            animating = true;

            // Elapsed time since construction picks the curve sample, so all bubbles share one
            // time base.
            long dt = System.currentTimeMillis() - startTime;
            float curveValue = curveValue((int)dt);
            if (curveValue == 0)
                curveValue = (float)Math.random();
            float curve = curveValue / 30;

            ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
            long duration = (long)((1 + curve) * 1000);
            animator.setDuration(duration);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float p = (float)animation.getAnimatedValue();
                    // The parabola interpolator rises from 0 to 1 and back to 0, so the bubble
                    // starts and ends at normal size and peaks halfway through.
                    float k = interpolator.getInterpolation(p) * curve;
                    AvatarBubble.this.setScaleX(1 + k);
                    AvatarBubble.this.setScaleY(1 + k);
                }
            });
            animator.start();
            // The flag is cleared only once the animation's duration has passed; the next pulse is
            // then scheduled 0 to 3 s later, so each bubble's pulses form a chain that renews
            // itself.
            postDelayed(new BaseTask() {
                @Override
                public void execute() {
                    animating = false;
                    long dt = (long)(Math.random() * 3000);
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pulse();
                        }
                    }, dt);
                }
            }, duration);
        }

        /**
         * Ids of zero or less, such as the -1 markers in avatarQueue, show the next emoji from
         * emojiQueue directly instead of loading through Glide.
         */
        public void showAvatar(int avatarId) {
            if (avatarId <= 0) {
                avatarImage.setImageResource(getEmoji());
                return;
            }
            // The placeholder is a translucent rounded rectangle shown while a load is in
            // progress.
            GradientDrawable placeHolderDrawable = new GradientDrawable();
            placeHolderDrawable.setColor(0x33000000);
            placeHolderDrawable.setCornerRadius(UiUtils.dpToPxRounded(8));
            // Without network no request is made, so the image keeps whatever it showed before,
            // including on a recycled bubble.
            if (ClickGuard.isNetworkUnavailable(getContext())) return;
            CircleCropTransformation circleTrans = new CircleCropTransformation(getContext(),
                    UiUtils.dpToPxRounded(48), UiUtils.dpToPxRounded(8));
            RequestOptions options = new RequestOptions()
                    .placeholder(placeHolderDrawable)
                    .transform(circleTrans);

            try {
                // Glide loads the drawable resource id, applying the placeholder and the circle
                // transformation.
                Glide.with(getContext())
                        .load(avatarId)
                        .apply(options)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                // A failed load takes the whole banner out: it is hidden and
                                // detached, which stops each row's scrolling through its detach
                                // handler, and the no-network message is shown for retry.
                                Logger2.log("xyz: image load fail");
                                banner.setVisibility(View.GONE);
                                UiUtils.detachFromParent(banner);
                                noNetworkView.setVisibility(View.VISIBLE);
                                // Returning false lets Glide go on with its usual handling of the
                                // target.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                                return false;
                            }
                        })
                        .into(avatarImage);
            } catch (Exception e) {

            }
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            // Clears the image when the bubble leaves the window, including when a load failure
            // detaches the banner; a re-attached row reloads every bubble.
            ImageLoadHelper.clearImage(avatarImage);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Reports a 72dp square whatever spec it gets; AvatarRowLayout places cells 64dp
            // apart, so neighbouring bubbles overlap by 8dp.
            int w = UiUtils.dpToPxRounded(72);
            int h = UiUtils.dpToPxRounded(72);
            UiUtils.measureSquare(avatarImage, UiUtils.dpToPxRounded(48));
            setMeasuredDimension(w, h);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            UiUtils.centerInParent(avatarImage);
        }
    }

    /**
     * Receives every scroll change of an ObservableScrollView; ScrollingAvatarRow uses it to
     * recycle bubbles.
     */
    public interface ScrollListener {
        void onScrolled(HorizontalScrollView scrollView, int l, int t, int oldl, int oldt);
    }

    public class ObservableScrollView extends HorizontalScrollView {

        private ScrollListener scrollListener = null;

        public ObservableScrollView(Context context) {
            super(context);
        }

        public void setScrollViewListener(ScrollListener scrollViewListener) {
            scrollListener = scrollViewListener;
        }

        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            // Forwards only after the superclass has handled the change, so getScrollX in the
            // listener already returns the new position l.
            super.onScrollChanged(l, t, oldl, oldt);
            if (scrollListener != null) {
                scrollListener.onScrolled(this, l, t, oldl, oldt);
            }
        }
    }

    /**
     * One row of bubbles in a horizontal scroll view, moved by a long linear animator and not by
     * the user. rightAligned sets both where bubbles are laid out and which way the row moves.
     */
    class ScrollingAvatarRow extends ViewGroup {
        private ObservableScrollView scrollView = new ObservableScrollView(getContext());
        public AvatarRowLayout avatarRow;
        private final ValueAnimator scrollAnimator;
        private long scrollPlayTime;
        /**
         * Set on detach so that the next attach knows to restore the saved play time.
         */
        private boolean scrollStopped = false;

        public ScrollingAvatarRow(Context context, final boolean rightAligned) {
            super(context);
            // Scroll bars are hidden because the row is only moved by code.
            scrollView.setScrollBarSize(0);
            scrollView.setHorizontalScrollBarEnabled(false);
            scrollView.setScrollViewListener(new ScrollListener() {
                @Override
                public void onScrolled(HorizontalScrollView scrollView, int l, int t, int oldl, int oldt) {
                    for (int i = 0; i < avatarRow.getChildCount(); ++i) {
                        View child = avatarRow.getChildAt(i);
                        if (rightAligned) {
                            // A right-aligned row's scroll position falls over time, so bubbles
                            // leave past the right edge of the window, which lies at scrollX plus
                            // this row's width.
                            if (child.getLeft() > (scrollView.getScrollX() + getMeasuredWidth())) {
                                // Re-adding through AvatarRowLayout.addView tags the child with a
                                // fresh index, and layout then puts it 64dp beyond the leftmost
                                // bubble.
                                avatarRow.removeView(child);
                                avatarRow.addView(child);
                                final AvatarBubble bubble = (AvatarBubble)child;
                                // The recycled bubble gets the next avatar and pulses shortly
                                // after it re-enters.
                                bubble.showAvatar(getAvatar());
                                postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        bubble.pulse();
                                    }
                                }, 100);
                                // Leaving the loop at once keeps the index scan valid after the
                                // child list has changed.
                                break;
                            }
                        }
                        else {
                            // This row's scroll position grows, so bubbles leave on the left: a
                            // right edge before l means the bubble is out of view.
                            if (child.getRight() < l) {
                                avatarRow.removeView(child);
                                // Its new index places it at index * 64dp, just right of the last
                                // bubble.
                                avatarRow.addView(child);
                                final AvatarBubble bubble = (AvatarBubble)child;
                                bubble.showAvatar(getAvatar());
                                postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        bubble.pulse();
                                    }
                                }, 100);
                                break;
                            }
                        }
                    }
                }
            });
            addView(scrollView);
            avatarRow = new AvatarRowLayout(getContext(), rightAligned);
            // The row layout is the scroll view's only child; bubbles are added to it, not to the
            // scroll view.
            scrollView.addView(avatarRow);

            // Enough bubbles to cover the screen plus two spares for recycling: a 1080 px screen
            // at 192 px per 64dp gets 1080 / 192 + 2 = 7.
            int bubbleCount = UiUtils.getScreenWidth() / UiUtils.dpToPxRounded(64) + 2;
            for (int i = 0; i < bubbleCount; ++i) {
                AvatarBubble bubble = new AvatarBubble(getContext());
                avatarRow.addView(bubble);
            }

            // Animates 640000dp of scrolling over 25,600,000 ms, a steady 25dp per second; the
            // distance matches the row's width of 10000 slots of 64dp, apart from rounding.
            scrollAnimator = ValueAnimator.ofInt(0, UiUtils.dpToPxRounded(640000));
            scrollAnimator.setDuration(25600000);
            // Linear, so the scroll speed stays constant across the whole run.
            scrollAnimator.setInterpolator(new LinearInterpolator());
            scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int p = (int)animation.getAnimatedValue();
                    Logger2.log("xyz:p:" + p);
                    if (rightAligned) {
                        // A right-aligned row starts with its window at the row's right end and
                        // moves it left by p; the other kind starts at the left end and moves
                        // right.
                        scrollView.scrollTo(avatarRow.getMeasuredWidth() - p - scrollView.getMeasuredWidth(), 0);
                    }
                    else {
                        scrollView.scrollTo(p, 0);
                    }
                }
            });

            // Starts at construction, before the row is attached to a window.
            scrollAnimator.start();

        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // A row that was detached reloads its bubbles and resumes scrolling where it stopped.
            if (scrollStopped) {
                scrollStopped = false;
                // Every bubble gets a fresh avatar, replacing the images that the bubbles' own
                // detach handlers cleared.
                for (int i = 0; i < avatarRow.getChildCount(); ++i) {
                    ((AvatarBubble) avatarRow.getChildAt(i)).showAvatar(getAvatar());
                }
                // start() begins again at time zero, so the saved play time has to be applied
                // after it.
                scrollAnimator.start();
                scrollAnimator.setCurrentPlayTime(scrollPlayTime);
            }
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            // The play time is read before cancel, while the animator still reports its position.
            scrollPlayTime = scrollAnimator.getCurrentPlayTime();
            scrollStopped = true;
            // Cancelling stops the updates, so a detached row does no scrolling work.
            scrollAnimator.cancel();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            // The height is fixed at 72dp, the bubble size, whatever the parent asks.
            int h = UiUtils.dpToPxRounded(72);
            UiUtils.measureExact(scrollView, w, h);
            setMeasuredDimension(w, h);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // The scroll view fills the row.
            UiUtils.layoutAt(scrollView, 0, 0);
        }
    }

    /**
     * Places children by the index stored in their tag, not by child order, so moving a child to
     * the end of the list with a new tag moves it to a new slot.
     */
    class AvatarRowLayout extends ViewGroup {
        /**
         * Grows by one on every addView and never goes down, so each re-added bubble gets a slot
         * further along than any before it.
         */
        int nextIndex = 0;
        boolean rightAligned;

        public AvatarRowLayout(Context context, boolean rightAligned) {
            super(context);
            this.rightAligned = rightAligned;
        }

        @Override
        public void addView(View child) {
            super.addView(child);
            // The tag is set after super.addView; onLayout casts it to int, so every child must
            // come in through this method.
            child.setTag(nextIndex);
            ++nextIndex;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int h = MeasureSpec.getSize(heightMeasureSpec);
            for (int i = 0; i < getChildCount(); ++i) {
                View child = getChildAt(i);
                UiUtils.measureSquare(child, 72);
            }
            // The width is 10000 slots of 64dp, matching the length of the scroll animation.
            setMeasuredDimension(UiUtils.dpToPxRounded(64) * 10000, h);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            for (int i = 0; i < getChildCount(); ++i) {
                View child = getChildAt(i);
                // Tags are the Integers set in addView; the cast unboxes them.
                int index = (int)child.getTag();
                if (rightAligned) {
                    // Right-aligned slots count from the right edge: index 0 ends at the row's
                    // right end, and index 2 starts three 64dp steps from it.
                    UiUtils.layoutAt(child, getMeasuredWidth() - (index+1) * UiUtils.dpToPxRounded(64), 0);
                }
                else {
                    UiUtils.layoutAt(child, index * UiUtils.dpToPxRounded(64), 0);
                }
            }
        }
    }

    /**
     * Returns 1 - 4(x - 0.5)^2: 0 at x = 0 and x = 1, 1 at x = 0.5, and for example 0.75 at x =
     * 0.25.
     */
    class ParabolaInterpolator implements Interpolator {
        @Override
        public float getInterpolation(float input) {
            float k = -4;
            return 1 + k * (input - 0.5f) * (input - 0.5f);
        }
    }

    /**
     * Twenty avatar drawables; each enters avatarQueue once in the constructor.
     */
    int[] splashResIds = new int[]{
            R.drawable.splash_1,
            R.drawable.splash_2,
            R.drawable.splash_3,
            R.drawable.splash_4,
            R.drawable.splash_5,
            R.drawable.splash_6,
            R.drawable.splash_7,
            R.drawable.splash_8,
            R.drawable.splash_9,
            R.drawable.splash_10,
            R.drawable.splash_11,
            R.drawable.splash_12,
            R.drawable.splash_13,
            R.drawable.splash_14,
            R.drawable.splash_15,
            R.drawable.splash_16,
            R.drawable.splash_17,
            R.drawable.splash_18,
            R.drawable.splash_19,
            R.drawable.splash_20,
    };
    /**
     * Rotating queue of avatar ids and -1 markers, shared by every bubble in all three rows.
     */
    ArrayList<Integer> avatarQueue = new ArrayList<>();
    /**
     * Fourteen emoji drawables, copied into emojiQueue in the constructor.
     */
    private int[] emojiResIds = new int[]{
            R.drawable.emoji1,
            R.drawable.emoji2,
            R.drawable.emoji3,
            R.drawable.emoji4,
            R.drawable.emoji5,
            R.drawable.emoji6,
            R.drawable.emoji7,
            R.drawable.emoji8,
            R.drawable.emoji9,
            R.drawable.emoji10,
            R.drawable.emoji11,
            R.drawable.emoji12,
            R.drawable.emoji13,
            R.drawable.emoji14,
    };

    /**
     * Rotating queue of emoji drawables, filled and shuffled once in the constructor.
     */
    private ArrayList<Integer> emojiQueue = new ArrayList<Integer>();

    private long startTime;

    private NoNetworkView noNetworkView;

    private ImageView logoView;
    private TextView slogan;
    private ImageView leftLine;
    private ImageView rightLine;
    private ImageView bottomImage;

    private ParabolaInterpolator interpolator;

    /**
     * Takes the head of the queue and appends it to the tail, so ids come round in shuffled order
     * for ever and the queue size never changes. It needs at least one entry, which the
     * constructor guarantees.
     */
    private int getAvatar() {
        int avatarId = avatarQueue.remove(0);
        avatarQueue.add(avatarId);
        return avatarId;
    }

    /**
     * Rotates the emoji queue in the same way that getAvatar rotates the avatar queue.
     */
    private int getEmoji() {
        int emojiId = emojiQueue.remove(0);
        emojiQueue.add(emojiId);
        return emojiId;
    }

    private boolean transitioning = false;

    // pulse strength sampled over a 26230 ms cycle
    int[] heatCurve = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 1, 9, 9, 9, 8, 8, 9, 9, 8, 6, 5, 3, 2, 12, 11, 9, 6, 7, 10, 9, 9, 7, 6, 5, 6, 11, 12, 11, 11,
            9, 12, 11, 10, 8, 6, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 8, 9, 7, 6, 9, 9, 9, 9, 9, 6, 6, 9, 12, 10, 4, 1, 5, 9, 9, 8, 7, 2, 0, 0, 6, 10, 8, 3, 0, 7, 9,
            9, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6,
            12, 11, 8, 6, 7, 8, 8, 5, 4, 3, 3, 0, 8, 11, 9, 5, 11, 10, 10, 8, 8, 8, 6, 1, 13, 13, 12, 10, 10, 11, 9, 2,
            2, 1, 1, 0, 0, 0, 2, 5, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 9, 13,
            11, 8, 5, 7, 8, 6, 5, 6, 6, 5, 6, 12, 12, 9, 9, 9, 9, 7, 5, 6, 7, 5, 5, 10, 10, 7, 3, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 3, 2, 1, 0, 0, 0, 0, 1, 2, 1, 2, 0, 0, 0, 0, 1, 5, 5, 4, 4, 3, 3, 3, 1, 16, 12, 7, 7, 8, 10, 10, 10,
            11, 10, 10, 9, 10, 11, 11, 10, 11, 10, 9, 10, 8, 3, 1, 0, 0, 11, 12, 9, 7, 7, 9, 9, 5, 4, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 12, 12, 10, 9, 12, 10, 10,
            11, 12, 10, 9, 6, 8, 11, 8, 8, 11, 9, 9, 9, 8, 7, 2, 0, 0, 6, 1, 1, 1, 8, 10, 5, 1, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 7, 9, 10, 12, 11, 11, 10, 9, 8,
            7, 6, 4, 11, 12, 11, 9, 6, 9, 6, 5, 3, 2, 2, 2, 12, 12, 12, 8, 4, 9, 8, 8, 7, 8, 6, 2, 0, 1, 7, 7, 6, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 1, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 5, 4, 1, 0, 9, 12, 12, 11, 9, 8,
            5, 0, 6, 3, 5, 6, 8, 8, 7, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 6, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            6, 3, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Maps elapsed milliseconds onto the table, looping every 26230 ms with a 50 ms shift. For dt
     * = 13065 the position is 13115, exactly half the cycle, giving index k / 2; for dt = 26180 it
     * wraps to index 0. The clamp keeps the index between 0 and k - 1, even for a negative dt.
     */
    private int curveValue(int dt) {
        int duration = 26230;
        int k = heatCurve.length;
        int index = Math.min(Math.max(((dt + 50) % duration) * k / duration, 0), k-1);
        return heatCurve[index];
    }

    private LoginFormView loginForm;
    /**
     * Set by setOnLoginCallback and called with null on success.
     */
    private ErrorCallback loginCallback;

    /**
     * Four frames of the loading label; their HTML font tags color part of the dots #117bfd, which
     * is why Html.fromHtml renders them. Every frame starts with the prefix the click handler
     * checks for.
     */
    private String[] loadingTexts = new String[]{
            "登录中...",
            "登录中.<font color='#117bfd'>..</font>",
            "登录中..<font color='#117bfd'>.</font>",
            "登录中<font color='#117bfd'>...</font>",
    };
    /**
     * Index of the next frame, kept between runs so a restarted ticker continues where it stopped.
     */
    private int loadingFrame = 0;
    private BaseTask loadingTicker;
    /**
     * The label shown once the form is visible; the click handler looks for its first two
     * characters to recognise the submit state.
     */
    private String registerLoginText = "注册/登录";

    private EnterButton enterButton;

    {
        // Reposts itself every 500 ms, so the label moves to the next frame each half second until
        // removeCallbacks stops it; login posts it, and its failure branches and onLoginSuccess
        // remove it. It is built in an instance initializer, before the constructor creates
        // enterButton, which is only read when the task runs.
        loadingTicker = new BaseTask() {
            @Override
            public void execute() {
                String loadingText = loadingTexts[loadingFrame];
                enterButton.label.setText(Html.fromHtml(loadingText));
                // Wraps after the last frame: 0, 1, 2, 3, 0, and so on.
                loadingFrame = (loadingFrame + 1) % loadingTexts.length;
                postDelayed(loadingTicker, 500);
            }
        };
    }

    /**
     * A single form row: an icon, a text field, and optionally a get-code button or a
     * show-password toggle, with a divider along the bottom whose look follows the field's focus.
     */
    public class InputFieldView extends OverlayFrame {
        private Drawable iconDrawable;
        private View iconView;
        private EditText input;
        private ImageView eyeToggle;
        boolean passwordVisible;
        private TextView getCodeButton;

        private View.OnClickListener getCodeListener;

        /**
         * Seconds left before the get-code button works again; a value above zero means a tick
         * chain is running.
         */
        private int countdown;

        /**
         * The row is 60dp tall, and its controls fill the 45dp below a 15dp top margin.
         */
        private int rowTop = UiUtils.dpToPx(15);
        private int rowHeight = UiUtils.dpToPx(60);
        /**
         * Width set aside for the get-code button when it is shown: a 16dp gap plus 60dp.
         */
        private int codeButtonReserve = UiUtils.dpToPx(16 + 60);
        private int codeButtonOffset = UiUtils.dpToPx(25);

        private View divider;

        public InputFieldView(Context context, int iconResId, String hint) {
            super(context);
            setUpViews(context, iconResId, hint);
        }

        private void setUpViews(Context context, int iconReId, String hint) {
            iconView = new View(context);
            iconDrawable = getResources().getDrawable(iconReId);
            iconView.setBackgroundDrawable(iconDrawable);
            addView(iconView);
            input = new EditText(context);
            input.setBackgroundColor(0x3300ff00);
            input.setTextSize(15);
            input.setHint(hint);
            input.setBackgroundDrawable(null);
            input.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            input.setSingleLine(true);
            input.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Focus colors the divider with the theme color; losing focus restores the
                    // default line drawable.
                    if (hasFocus) {
                        divider.setBackgroundColor(UiUtils.getColorCompat(R.color.theme_color));
                    }
                    else {
                        divider.setBackgroundResource(R.drawable.divide_line);
                    }
                }
            });
            addView(input);
            getCodeButton = new TextView(context);
            getCodeButton.setBackgroundResource(R.drawable.purple_button_bg);
            getCodeButton.setText("获取验证码");
            getCodeButton.setTextSize(15);
            getCodeButton.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            getCodeButton.setTextColor(0xff117bfd);
            getCodeButton.setGravity(Gravity.CENTER);
            // The actual listener comes from setGetCodeClickListener; this wrapper adds the
            // fast-click check and does nothing if no listener is set.
            getCodeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ClickGuard.isFastClick()) return;
                    if (getCodeListener != null) {
                        getCodeListener.onClick(v);
                    }
                }
            });
            // Hidden by default; only the verification code row shows it.
            getCodeButton.setVisibility(GONE);
            addView(getCodeButton);

            divider = new View(context);
            divider.setBackgroundResource(R.drawable.divide_line);
            addView(divider);

            int p = UiUtils.dpToPxRounded(16);
            eyeToggle = new ImageView(getContext());
            eyeToggle.setImageResource(R.drawable.eye);
            eyeToggle.setPadding(p, p, p, p);
            eyeToggle.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap swaps between the plain and the hiding transformation, choosing by
                    // the flag before flipping it.
                    if (passwordVisible) {
                        input.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    }
                    else {
                        input.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }
                    passwordVisible = !passwordVisible;
                }
            });
            eyeToggle.setVisibility(GONE);
            addView(eyeToggle);
        }

        public void setDeviderVisible(int visible) {
            divider.setVisibility(visible);
        }

        public void setHint(String hint) {
            input.setHint(hint);
        }

        public void setInputType(int inputType) {
            input.setInputType(inputType);
        }

        public void setMaxLength(int length) {
            // Replaces any existing input filters with a single length limit.
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
        }

        public void setVerificationCodeVisible(int visible) {
            getCodeButton.setVisibility(visible);
        }

        public void setEyeVisible(int visible) {
            eyeToggle.setVisibility(visible);
        }

        public void setGetCodeClickListener(OnClickListener listener) {
            this.getCodeListener = listener;
        }

        /**
         * Resets to 60 seconds and greys out the button. A tick chain starts only if none was
         * running, so a call mid-countdown restarts at 60 without doubling the tick rate.
         */
        public void startCountdown() {
            boolean ticking = countdown > 0;
            countdown = 60;
            getCodeButton.setClickable(false);
            getCodeButton.setText("获取验证码(60s)");
            getCodeButton.setTextColor(Color.parseColor("#a6a6a6"));
            getCodeButton.setBackgroundResource(R.drawable.purple_button_gray_bg);
            if (!ticking) {
                tickCountdown();
            }
        }

        public String getText() {
            // Returns an empty string, never null, when the field is empty.
            return TextUtils.isEmpty(input.getText()) ? "" : input.getText().toString();
        }

        /**
         * Each run posts one decrement a second later, and that decrement calls this method again;
         * at zero it restores the button. From 60 the label counts down from 59 to 0, and the 0
         * label is replaced at once by the normal text, 60 seconds after the start.
         */
        public void tickCountdown() {
            if (countdown <= 0) {
                getCodeButton.setClickable(true);
                getCodeButton.setText("获取验证码");
                getCodeButton.setTextColor(0xff117bfd);
                getCodeButton.setBackgroundResource(R.drawable.purple_button_bg);
                return;
            }
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    --countdown;
                    getCodeButton.setText(("获取验证码" + "(" + countdown + "s)"));
                    tickCountdown();
                }
            }, 1000);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            // Child height is the 45dp under the top margin; the row itself measures 60dp.
            int h = rowHeight - rowTop;
            // The icon takes its drawable's intrinsic size.
            UiUtils.measureExact(iconView, iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight());
            int p = UiUtils.dpToPxRounded(16);

            // The text field gets the width left after the icon and the 16dp gaps: three gaps
            // without the code button, four gaps plus the 76dp reserve with it.
            if (getCodeButton.getVisibility() == GONE || getCodeButton.getVisibility() == INVISIBLE) {
                UiUtils.measureExact(input, w - iconDrawable.getIntrinsicWidth() - p * 3, h);
            }
            else {
                UiUtils.measureExact(input, w - iconDrawable.getIntrinsicWidth() - p * 4 - codeButtonReserve, h);
            }
            // Measured with a raw 0, an unspecified spec, so the button takes the natural size of
            // its text.
            getCodeButton.measure(0, 0);
            UiUtils.measureExact(eyeToggle, UiUtils.dpToPx(24), UiUtils.dpToPx(24));
            UiUtils.measureExact(divider, w - p * 2, UiUtils.dpToPx(1));
            setMeasuredDimension(w, rowHeight);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int p = UiUtils.dpToPxRounded(16);
            // The icon is centered vertically in the 45dp area under the top margin.
            int iconTop = rowTop + (rowHeight - rowTop - iconView.getMeasuredHeight()) / 2;
            UiUtils.layoutAt(iconView, p, iconTop);
            int left = p + iconView.getMeasuredWidth() + UiUtils.dpToPxRounded(16);
            int top = rowTop;
            UiUtils.layoutAt(input, left, top);
            int rPadding = UiUtils.dpToPxRounded(16);
            UiUtils.layoutAt(getCodeButton, getMeasuredWidth() - getCodeButton.getMeasuredWidth() - rPadding,
                    (getMeasuredHeight() - codeButtonOffset - rowTop) / 2  + UiUtils.dpToPxRounded(16));
            // The eye toggle is right-aligned with the same 16dp padding and centered vertically
            // below the top margin.
            UiUtils.layoutAt(eyeToggle, getMeasuredWidth() - rPadding - eyeToggle.getMeasuredWidth(),
                    rowTop + (getMeasuredHeight() - rowTop - eyeToggle.getMeasuredHeight()) / 2);

            // The divider sits on the bottom edge, inset 16dp to fit its width of the row minus
            // 32dp.
            int deviderTop = getMeasuredHeight() - divider.getMeasuredHeight();
            UiUtils.layoutAt(divider, p + 0, deviderTop);
        }

        public void setText(String s) {
            input.setText(s);
        }
    }

    /**
     * Lays out phone, password and code rows for the given auth mode and runs login, registration
     * and code requests through UserManager. The password row is hidden from construction on, so
     * in REGISTER_LOGIN mode the form shows only the phone and code rows.
     */
    class LoginFormView extends ViewGroup {
        private AuthView.AuthMode loginMode;

        private InputFieldView mobileInput;
        private InputFieldView passwordInput;
        private InputFieldView codeInput;

        public LoginFormView(Context context, AuthView.AuthMode mode) {
            super(context);

            this.loginMode = mode;

            // Phone field with a phone keypad and an 11-character limit.
            mobileInput = new InputFieldView(context, R.drawable.login_mobile, "请输入手机号");
            mobileInput.setInputType(InputType.TYPE_CLASS_PHONE);
            mobileInput.setMaxLength(11);
            addView(mobileInput);

            // Password row with the eye toggle hidden; the row itself starts hidden.
            passwordInput = new InputFieldView(context, R.drawable.login_password, "密码");
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordInput.setEyeVisible(GONE);
            passwordInput.setVisibility(GONE);
            addView(passwordInput);

            // Numeric code row with a 6-character limit and the get-code button shown.
            codeInput = new InputFieldView(context, R.drawable.login_code, "请输入验证码");
            codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
            codeInput.setMaxLength(6);
            codeInput.setVerificationCodeVisible(View.VISIBLE);
            codeInput.setGetCodeClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A code is only requested once a phone number is entered, and the request is
                    // sent with type login.
                    if (TextUtils.isEmpty(mobileInput.getText())) {
                        TalkUiManager.getInstance().showResultToast("请输入手机号");
                        return;
                    }

                    sendVerificationCode("login");
                }
            });

            addView(codeInput);
        }

        /**
         * Validates the fields, starts the loading label, disables the button and shows progress,
         * then sends phone and code to UserManager.loginWithPassword. The reply branches on the
         * result code: 0 completes the login, 1009 or 1005 falls back to registering with the same
         * code, -1 shows the server message, and any other code only resets the label.
         */
        public void login() {
            // Empty fields end the attempt before any request is sent and before the loading label
            // starts.
            if (TextUtils.isEmpty(getPhone())) {
                TalkUiManager.getInstance().showResultToast("手机号不能为空");
                TalkUiManager.getInstance().hideProgress();
                return;
            }

            if (TextUtils.isEmpty(getCode())) {
                TalkUiManager.getInstance().showResultToast("验证码不能为空");
                TalkUiManager.getInstance().hideProgress();
                return;
            }

            // post runs the ticker on the next loop pass, starting the self-reposting loading
            // animation.
            post(loadingTicker);
            TextUtils2.disable(enterButton);

            TalkUiManager.getInstance().showProgress();

            StatisticsCenter.getInstance().onEvent(getContext(), "login_signuplogin_btn");

            UserManager.getInstance().loginWithPassword(mobileInput.getText(), codeInput.getText(), new ApiClient.ResultCallback() {
                @Override
                public void onResult(Exception e, String responseText) {
                    // Two early exits come before parseLoginResult: a reply that ClickGuard cannot
                    // parse, and any error message it finds in the reply; both stop the ticker and
                    // restore the label.
                    JSONObject jsonResult = ClickGuard.parseObject(responseText);
                    if (jsonResult == null) {
                        TalkUiManager.getInstance().hideProgress();
                        TalkUiManager.getInstance().showRedToast("网络错误，请稍后重试");
                        LoginSplashView.this.removeCallbacks(loadingTicker);
                        enterButton.label.setText(registerLoginText);

                        return;
                    }

                    String message = ClickGuard.getErrorMessage(jsonResult);
                    if (message != null) {
                        TalkUiManager.getInstance().hideProgress();
                        TalkUiManager.getInstance().showRedToast(message);
                        LoginSplashView.this.removeCallbacks(loadingTicker);
                        enterButton.label.setText(registerLoginText);

                        return;
                    }

                    // parseLoginResult hides progress and may toast the server message itself:
                    // err_no 0 with err_code 1009 toasts err_msg and returns 1009, while 1005
                    // returns without a toast.
                    int code = parseLoginResult(e, responseText);
                    if (code == 0) {
                        onLoginSuccess(responseText);
                    } else if (code == 1009 || code == 1005) {
                        // not registered yet: register with a random password and the verification code
                        UserManager.getInstance().register(mobileInput.getText(), "Aa1" + TokenUtils.randomString(16), codeInput.getText(), new ApiClient.ResultCallback() {
                            @Override
                            public void onResult(Exception e, String responseText) {
                                // The registration reply goes through the same parser: 0 logs in
                                // with its result, -1 shows the error, and any other code only
                                // resets the label.
                                int result = parseLoginResult(e, responseText);
                                if (result == 0) {
                                    onLoginSuccess(responseText);
                                } else if (result == -1){
                                    showLoginError(responseText);
                                } else {
                                    LoginSplashView.this.removeCallbacks(loadingTicker);
                                    enterButton.label.setText(registerLoginText);
                                }
                            }
                        });
                    } else if (code == -1){
                        showLoginError(responseText);
                    } else {
                        // Other positive codes have already been toasted by parseLoginResult where
                        // err_msg was present, so only the label is reset here.
                        LoginSplashView.this.removeCallbacks(loadingTicker);
                        enterButton.label.setText(registerLoginText);
                    }
                }
            });
        }

        /**
         * Passes the reply's result object to UserManager, marks data as loaded and reports
         * success with a null error. A missing result key throws into the catch, which only prints
         * the trace.
         */
        private void onLoginSuccess(String rawResult) {
            try {
                JSONObject json = new JSONObject(rawResult);
                JSONObject result = json.getJSONObject("result");
                UserManager.getInstance().onLoginSuccess(result);
                UserManager.getInstance().setDataLoaded(true);
                loginCallback.onError(null);
                LoginSplashView.this.removeCallbacks(loadingTicker);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        /**
         * Returns 0 on success, the server's nonzero err_code, or -1 for a transport error, an
         * empty body, a nonzero err_no or malformed JSON. Progress is hidden on every call before
         * anything else.
         */
        private int parseLoginResult(Exception e, String responseText) {
            TalkUiManager.getInstance().hideProgress();

            if (e != null || TextUtils.isEmpty(responseText)) {
                return -1;
            }

            try {
                JSONObject json = new JSONObject(responseText);
                // getInt throws when err_no is missing, and the catch below turns that into -1.
                int errino = json.getInt("err_no");

                if (errino == 0) {
                    JSONObject result = json.getJSONObject("result");
                    if (result.has("err_code")) {
                        int code = result.getInt("err_code");
                        if (code != 0) {

                            // Codes 1008 and 1005 get no toast here; any other nonzero code shows
                            // err_msg when present.
                            if (code != 1008 &&
                                    code != 1005 &&
                                    result.has("err_msg")) {
                                TalkUiManager.getInstance().showRedToast(result.getString("err_msg"));
                            }

                            return code;
                        }
                    }

                    // err_no 0 without an err_code, or with err_code 0, counts as success.
                    return 0;
                } else {
                    // A nonzero err_no is recorded as a network error event carrying the raw reply
                    // and the user id, and then falls through to -1.
                    StatisticsCenter.getInstance().onEventWithAttribute(getContext(), "login_network_error", responseText + "/uid=" + UserManager.getInstance().getUserId());
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
                StatisticsCenter.getInstance().onEventWithAttribute(getContext(), "login_network_error", responseText + "/uid=" + UserManager.getInstance().getUserId());
            }


            return -1;
        }

        public String getPhone() {
            return mobileInput.getText();
        }

        public String getCode() {
            return codeInput.getText();
        }

        /**
         * optString yields an empty string when err_msg is missing; a missing result or bad JSON
         * falls back to a generic toast. Either way the loading label is stopped and restored.
         */
        public void showLoginError(String rawResult) {
            try {
                final JSONObject json = new JSONObject(rawResult);
                final JSONObject result = json.getJSONObject("result");
                final String msg = result.optString("err_msg");
                TalkUiManager.getInstance().showRedToast(msg);
            } catch (Exception ex) {
                TalkUiManager.getInstance().showRedToast("网络可能不太好");
            }
            LoginSplashView.this.removeCallbacks(loadingTicker);
            enterButton.label.setText(registerLoginText);
        }

        /**
         * A transport error or empty body only shows a toast; otherwise the code field becomes
         * focusable, and when err_no is 0 and result carries no error message it takes focus and
         * the 60 s countdown starts.
         */
        private void sendVerificationCode(String type) {
            UserManager.getInstance().requestVerifyCode(mobileInput.getText(), type, new ApiClient.ResultCallback() {
                @Override
                public void onResult(Exception e, String responseText) {
                    if (e != null || TextUtils.isEmpty(responseText)) {
                        TalkUiManager.getInstance().showResultToast("网络可能不太好");
                        return;
                    }

                    codeInput.input.setFocusable(true);
                    codeInput.input.setFocusableInTouchMode(true);
                    try {
                        JSONObject json = new JSONObject(responseText);
                        int errInt = json.getInt("err_no");
                        if (errInt == 0) {
                            JSONObject result = json.getJSONObject("result");
                            String message = ClickGuard.getErrorMessage(result);
                            if (message == null) {
                                codeInput.input.requestFocus();
                                codeInput.startCountdown();
                            }
                            else {
                                result.optString("err_msg").equals("该手机号已经注册过");
                                TalkUiManager.getInstance().showRedToast(message);
                            }
                        } else {
                            // A nonzero err_no and a JSON parse failure both end in the same
                            // failure toast.
                            TalkUiManager.getInstance().showRedToast("获取验证码失败");
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        TalkUiManager.getInstance().showRedToast("获取验证码失败");
                    }
                }
            });
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = MeasureSpec.getSize(heightMeasureSpec);
            // Rows are 64dp narrower than the form and centered, leaving 32dp on each side; each
            // row fixes its own 60dp height.
            int contentW = w - UiUtils.dpToPxRounded(64);
            UiUtils.measureExact(mobileInput, contentW, h);
            UiUtils.measureExact(passwordInput, contentW, h);
            UiUtils.measureExact(codeInput, contentW, h);
            setMeasuredDimension(w, h);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Rows stack from the top in steps of one row height; the mode decides which row takes
            // which slot.
            int top = 0;

            int left = (getMeasuredWidth() - mobileInput.getMeasuredWidth()) / 2;
            UiUtils.layoutAt(mobileInput, left, top);

            top += mobileInput.getMeasuredHeight();

            UiUtils.layoutAt(passwordInput, left, top);

            // BIND and REGISTER_LOGIN put the code row in the password slot, where the hidden
            // password row also sits.
            if (loginMode == AuthView.AuthMode.BIND || loginMode == AuthView.AuthMode.REGISTER_LOGIN) {
                UiUtils.layoutAt(codeInput, (getMeasuredWidth() - codeInput.getMeasuredWidth()) / 2, top);
            }
            else if (loginMode == AuthView.AuthMode.SET_PWD) {
                top -= mobileInput.getMeasuredHeight();
                UiUtils.layoutAt(passwordInput, left, top);
            }
            else if (loginMode != AuthView.AuthMode.LOGIN){
                top += passwordInput.getMeasuredHeight();
                UiUtils.layoutAt(codeInput, (getMeasuredWidth() - codeInput.getMeasuredWidth()) / 2, top);
            }
        }
    }


}
