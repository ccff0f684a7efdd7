/*
 * DialogManager is the app's root view. It stacks full-size layers in a fixed drawing order and
 * sends each kind of transient UI to its own layer: pages go to the page stack, slide panels to
 * the dialog or toast layer, centered dialogs to the overlay frame, and floating reward or like
 * animations to the effect layer. Construction order is z-order, because each layer is appended
 * through the overridden addView; only the debug panel, added later, can land above the top popup
 * container. Attaching to a window triggers user-identity sync, which resets the main view once
 * user info has loaded. Touch dispatch records the raw press point and horizontal travel before
 * normal dispatch. The custom measure and layout act like a FrameLayout, except that children
 * tagged "fullscreen" get screen-sized measurement and no layout, and the hint pill is placed near
 * the bottom.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.Logger2;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.ValueType;
import cn.fenbedex.corelib.core.ui.OverlayFrame;
import cn.fenbedex.corelib.core.ui.PopupContainer;
import cn.fenbedex.corelib.core.ui.RootLayout;
import cn.fenbedex.corelib.core.ui.ViewUtil;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendManager;
import cn.fenbedex.talkmoment.framework.media.VideoPlayerView;
import cn.fenbedex.talkmoment.home.user.fansgroup.WaFansGroupGuideSettingView;
import cn.fenbedex.talkmoment.home.user.ugc.UgcEntryPanel;
import cn.fenbedex.talkmoment.home.user.ugc.WaShareToGroupView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import zmcn.fenbedex.zm.R;

public class DialogManager extends RootLayout {
    /**
     * Created only by initDebugPanel; showCallbackPanel hides it while a callback panel is up.
     */
    private DebugPanel debugPanel;
    /**
     * Height from the previous onMeasure pass, compared against the new height to set
     * heightChanged.
     */
    private int lastHeight;

    private FansGroupView mainView;
    private GoneFrameLayout goneFrame;
    private PopupContainer popupContainer;
    private PopupContainer topPopupContainer;
    private SysPopupLayout sysPopupLayout;
    private FrameLayout dialogLayer;
    private OverlayFrame overlayFrame;
    private PageStack pageStack;
    private FrameLayout effectLayer;
    private FrameLayout mediaLayer;
    private LoadingOverlayView loadingOverlay;
    private ContentContainer contentContainer;

    private ViewGroupBuilder.Builder builder;

    public BooleanPreference showCreateDialog;

    private View dimView;
    private TextView hintView;
    private int touchDownX;

    private LoginContainer loginContainer;

    /**
     * True when the last onMeasure saw a different height; onLayout uses it to refresh location.
     */
    private boolean heightChanged;
    /**
     * Window position of this view; null until the first onLayout, then recomputed only after a
     * height change.
     */
    private Point location;

    private BaseTask dismissTask;
    private FrameLayout toastLayer;

    /**
     * One shared Point, overwritten on every ACTION_DOWN; getRawPoint hands out this same object,
     * so holders see later presses.
     */
    private Point rawPoint = new Point();

    /**
     * Both first-start flags default to true and are cleared by syncUserState on attach.
     */
    private ConfigItem educationFirstStart = new ConfigItem(ValueType.BOOLEAN, "is_education_first_start", true);
    private ConfigItem education0917FirstStart = new ConfigItem(ValueType.BOOLEAN, "is_0917_education_first_start", true);
    private ConfigItem showBeginner = new ConfigItem(ValueType.BOOLEAN, "show_beginner_", false);
    private ArrayList<Object> items = new ArrayList<>();

    public DialogManager(Context context) {
        // The immersive flag is read once here; refreshSystemUi reads it again on each call.
        super(context, StatusBarUtil.isImmersive());

        mainView = new FansGroupView(context);
        educationFirstStart.getBoolean();
        addView(mainView);

        goneFrame = new GoneFrameLayout(context);
        addView(goneFrame);

        // Video children are scaled to the full width keeping their aspect ratio;
        // a single child is centered vertically.
        mediaLayer = new FrameLayout(context) {
            // Only VideoPlayerView children are measured here, using their previous measured size
            // as the aspect ratio: a 640x360 child in a 1080-wide layer becomes 1080 x
            // (360/640*1080) = 1080x607.
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int w = MeasureSpec.getSize(widthMeasureSpec);
                int h = MeasureSpec.getSize(heightMeasureSpec);
                int count = getChildCount();
                for (int i = 0; i < count; i++) {
                    View child = getChildAt(i);
                    if (child instanceof VideoPlayerView) {
                        int childWidth = child.getMeasuredWidth();
                        child.getWidth();

                        int childHeight = (int) ((float) child.getMeasuredHeight() / childWidth * w);
                        ViewUtil.measureExact(child, w, childHeight);
                    }
                }
                setMeasuredDimension(w, h);
            }

            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                // With zero or several children the ordinary FrameLayout layout applies; a lone
                // child sits at the left edge, centered vertically, e.g. height 1920 and child 607
                // gives top 656.
                if (getChildCount() != 1) {
                    super.onLayout(changed, left, top, right, bottom);
                    return;
                }
                View view = getChildAt(0);
                ViewUtil.layoutAt(view, 0, (getMeasuredHeight() - view.getMeasuredHeight()) / 2);
            }
        };
        addView(mediaLayer);

        loginContainer = new LoginContainer(context);
        loginContainer.setVisibility(View.GONE);
        addView(loginContainer);

        // Solid black but fully transparent, so it hides nothing until its alpha is raised.
        dimView = new View(context);
        dimView.setBackgroundColor(0xFF000000);
        dimView.setAlpha(0.0f);
        addView(dimView);

        pageStack = new PageStack(context);
        pageStack.setVisibility(View.GONE);
        addView(pageStack);

        // The top inset equals the status bar height; the same params object is shared with
        // topPopupContainer below.
        PopupContainer.PopupLayoutParams lp = new PopupContainer.PopupLayoutParams(0, 0, ViewUtil.getStatusBarHeight(context), 0);
        popupContainer = new PopupContainer(context, lp);
        addView(popupContainer);

        sysPopupLayout = new SysPopupLayout(context);
        addView(sysPopupLayout);

        // Holds SlidePanels; dismissDialog, dismissHalf and closeFull cast every child to
        // SlidePanel, so nothing else should be added here.
        dialogLayer = new FrameLayout(context);
        addView(dialogLayer);

        // Being clickable, the frame consumes touches on its backdrop so they do not fall through
        // to lower layers while an overlay is shown.
        overlayFrame = new OverlayFrame(context);
        overlayFrame.setClickable(true);
        overlayFrame.setVisibility(View.GONE);
        addView(overlayFrame);

        builder = new ViewGroupBuilder.Builder(mainView).withSingleView(mainView);

        effectLayer = new FrameLayout(context);
        addView(effectLayer);

        // Posted by showToastView with the toast duration; cancelled and re-posted on every new
        // toast.
        dismissTask = new BaseTask() {
            @Override
            public void execute() {
                dismissToast();
            }
        };

        contentContainer = new ContentContainer(context);
        addView(contentContainer);

        // Red rounded pill with white text; onMeasure fixes its height at 26dp and onLayout places
        // it 64dp above the bottom edge.
        int padding = UiUtils.dpToPx(8);
        hintView = new TextView(getContext());
        hintView.setTextColor(Color.WHITE);
        hintView.setGravity(Gravity.CENTER);
        hintView.setTextSize(14);
        hintView.setPadding(padding, 0, padding, 0);
        addView(hintView);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(UiUtils.dpToPx(13));
        drawable.setColor(0xFFF10000);
        hintView.setBackground(drawable);
        hintView.setVisibility(View.GONE);

        loadingOverlay = new LoadingOverlayView(getContext());
        loadingOverlay.setVisibility(View.GONE);
        addView(loadingOverlay);

        // Holds toast panels only; findToastPanel and dismissToast cast every child to SlidePanel.
        toastLayer = new FrameLayout(getContext());
        addView(toastLayer);

        // Added last among the built-in layers, so its menus draw above everything built here.
        topPopupContainer = new PopupContainer(context, lp);
        addView(topPopupContainer);

        refreshSystemUi();

        // Registers this view as the UI manager's container as soon as all layers exist.
        TalkUiManager.getInstance().setContainer(this);
        RecommendManager.getInstance().setFirstStart(true);

        showCreateDialog = new BooleanPreference(getContext(), "show_create_dialog", false);
    }

    /**
     * Clears both first-start flags, then resolves the user identity. The callback copies the
     * login state into AppSettings only when AppSettings does not already say logged in. A null
     * result stops before onLoginReady, so the main view is reset only when an identity string
     * comes back.
     */
    private void syncUserState(Context context) {
        if (education0917FirstStart.getBoolean()) {
            education0917FirstStart.setValue(false);
        }

        if (educationFirstStart.getBoolean()) {
            educationFirstStart.setValue(false);
        }

        UserManager.getInstance().initUserIdentity(true, new ResultCallback<String>() {
            @Override
            public void onResult(String s) {
                if (!AppSettings.isLoggedIn()) {
                    AppSettings.setLoggedIn(UserManager.getInstance().isLoggedIn());
                }

                if (s == null)
                    return;

                onLoginReady();
            }
        });
    }

    /**
     * The overlay is made visible before show() so its show animation is on screen.
     */
    public void showLoading() {
        loadingOverlay.setVisibility(View.VISIBLE);
        loadingOverlay.show();
    }

    /**
     * A no-op when already GONE; otherwise the overlay becomes GONE only through the ErrorCallback
     * given to hide().
     */
    public void hideLoading() {
        if (loadingOverlay.getVisibility() == GONE)
            return;

        loadingOverlay.hide(new ErrorCallback() {
            @Override
            public void onError(Exception e) {
                loadingOverlay.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Removes the topmost child of goneFrame; false when goneFrame is empty.
     */
    public boolean removeLastGoneView() {
        if (goneFrame.getChildCount() == 0)
            return false;

        return removeGoneView(goneFrame.getChildAt(goneFrame.getChildCount() - 1));
    }

    /**
     * Returns false only when goneFrame has no children; otherwise it removes v and reports true.
     */
    public boolean removeGoneView(View v) {
        if (goneFrame.getChildCount() == 0)
            return false;

        goneFrame.removeView(v);
        return true;
    }

    /**
     * Later popups are appended, so the last child is the one handleSysPopupBack acts on.
     */
    public void addSysPopup(View view) {
        sysPopupLayout.addView(view);
    }

    /**
     * Handles back on the topmost system popup. The three known panel types close through their
     * own methods and stay attached for those methods to handle; any other view is removed at
     * once. Returns true whenever a popup exists.
     */
    public boolean handleSysPopupBack() {
        if (sysPopupLayout.getChildCount() == 0)
            return false;

        View v = sysPopupLayout.getChildAt(sysPopupLayout.getChildCount() - 1);
        if (v instanceof UgcEntryPanel) {
            ((UgcEntryPanel) v).hide();
            return true;
        }
        if (v instanceof WaShareToGroupView) {
            ((WaShareToGroupView) v).dismiss();
            return true;
        }
        if (v instanceof WaFansGroupGuideSettingView) {
            ((WaFansGroupGuideSettingView) v).toggleVisibility();
            return true;
        }

        return removeSysPopup(v);
    }

    public boolean removeSysPopup(View view) {
        if (sysPopupLayout.getChildCount() == 0)
            return false;

        sysPopupLayout.removeView(view);
        return true;
    }

    /**
     * After user info loads, the main view is reset and the status bar style is applied in that
     * order.
     */
    private void onLoginReady() {
        UserManager.getInstance().initUserInfo(true, new BaseTask() {
            @Override
            public void execute() {
                DialogManager.this.resetMainView();
                DialogManager.this.setIphoneStatusBarDark(true);
            }
        });
    }

    /**
     * Shows a 120x164dp reward card centered in this layout that rises, holds and fades over
     * 1600ms, then removes it and calls back with null. The margins use this layout's current
     * measured size, e.g. 1080x1920 px at density 3 gives x = (1080-360)/2 = 360 and y =
     * (1920-492)/2 = 714.
     */
    public void showTaskReward(final ResultCallback callback, final int num) {
        final int finalWidth = UiUtils.dpToPxRounded(120);
        final int finalHeight = UiUtils.dpToPxRounded(164);

        class LikeView extends FrameLayout {
            private TextView titleView;
            private TextView amountView;
            private ImageView iv;

            public LikeView(Context context) {
                super(context);
                setBackgroundResource(R.drawable.radius_80000000_8);

                titleView = new TextView(getContext());
                titleView.setTextSize(14);
                titleView.setTextColor(0xFFFFFFFF);
                titleView.setText("任务奖励");
                addView(titleView);

                amountView = new TextView(getContext());
                amountView.setTextSize(40);
                amountView.setTextColor(0xFFFFDF36);
                amountView.setGravity(Gravity.CENTER);
                amountView.setText("+" + num);
                addView(amountView);

                iv = new ImageView(getContext());
                iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                iv.setImageResource(R.drawable.task_bean_biggest);
                addView(iv);
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // A spec of 0 is UNSPECIFIED, so titleView takes its natural size. amountView gets an exact width
                // so its centered gravity spans the whole card.
                titleView.measure(0, 0);
                amountView.measure(MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY), 0);
                // The bean image is forced to 100x70dp regardless of the drawable's size.
                UiUtils.measureExact(iv, UiUtils.dpToPxRounded(100), UiUtils.dpToPxRounded(70));

                setMeasuredDimension(finalWidth, finalHeight);
            }

            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                // titleView, amountView and the image are each centered horizontally and stacked top to bottom
                // with 8dp, 3dp and 6dp gaps.
                int offset = (getMeasuredWidth() - titleView.getMeasuredWidth()) / 2;
                UiUtils.layoutAt(titleView, offset, UiUtils.dpToPxRounded(8));
                UiUtils.layoutAt(amountView, (getMeasuredWidth() - amountView.getMeasuredWidth()) / 2, titleView.getBottom() + UiUtils.dpToPxRounded(3));
                UiUtils.layoutAt(iv, (getMeasuredWidth() - iv.getMeasuredWidth()) / 2, amountView.getBottom() + UiUtils.dpToPxRounded(6));
            }
        }

        final LikeView view = new LikeView(getContext());
        final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int x = (getMeasuredWidth() - finalWidth) / 2;
        int y = (getMeasuredHeight() - finalHeight) / 2;
        // Equal margins on both sides pin the wrap-content card to the center of effectLayer.
        lp.setMargins(x, y, x, y);
        effectLayer.addView(view, lp);


        // Eleven values make ten equal keyframe intervals: the card moves from 40dp below to rest
        // in the first tenth of the progress, holds for eight tenths, and lifts 40dp in the last
        // tenth; the interpolator applies to the whole 1600ms.
        ObjectAnimator riseAnimator = new ObjectAnimator();
        riseAnimator.setPropertyName("translationY");
        riseAnimator.setFloatValues(UiUtils.dpToPxRounded(40), 0, 0, 0, 0, 0, 0, 0, 0, 0, UiUtils.dpToPxRounded(-40));
        riseAnimator.setDuration(1600);
        riseAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        riseAnimator.setTarget(view);

        ObjectAnimator fadeAnimator = new ObjectAnimator();
        fadeAnimator.setPropertyName("alpha");
        // Matches riseAnimator keyframe for keyframe, so the card fades in while arriving and
        // fades out while lifting.
        fadeAnimator.setFloatValues(0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0);
        fadeAnimator.setDuration(1600);
        fadeAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        fadeAnimator.setTarget(view);

        riseAnimator.start();
        fadeAnimator.start();

        // The listener is added after start(), so only the end and cancel events matter here. Only
        // riseAnimator carries it; fadeAnimator has the same duration, so removal and the callback happen once both
        // animators finish. The callback always receives null.
        riseAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                effectLayer.removeView(view);
                if (callback != null)
                    callback.onResult(null);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                effectLayer.removeView(view);
                if (callback != null)
                    callback.onResult(null);
            }
        });
    }

    /**
     * Same rise-and-fade effect as showTaskReward, with a 60dp card holding a 30dp icon centered
     * in it, placed at the center of this layout.
     */
    public void showLike(final ResultCallback callback, int x, int y) {
        int finalWidth = UiUtils.dpToPxRounded(60);
        int finalHeight = UiUtils.dpToPxRounded(60);

        class LikeView extends FrameLayout {
            private ImageView iv;

            public LikeView(Context context) {
                super(context);
                setBackgroundResource(R.drawable.radius_80000000_8);
                iv = new ImageView(getContext());
                iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                iv.setImageResource(R.drawable.comment_like_anim);
                addView(iv);
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                UiUtils.measureExact(iv, UiUtils.dpToPxRounded(30), UiUtils.dpToPxRounded(30));
                setMeasuredDimension(finalWidth, finalHeight);
            }

            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                int offset = (getMeasuredWidth() - iv.getMeasuredWidth()) / 2;
                UiUtils.layoutAt(iv, offset, (getMeasuredHeight() - iv.getMeasuredHeight()) / 2);
            }
        }

        final LikeView view = new LikeView(getContext());

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Centered from this layout's measured size, as in showTaskReward.
        int sx = (getMeasuredWidth() - finalWidth) / 2;
        int sy = (getMeasuredHeight() - finalHeight) / 2;
        lp.setMargins(sx, sy, sx, sy);
        effectLayer.addView(view, lp);

        ObjectAnimator riseAnimator = new ObjectAnimator();
        riseAnimator.setPropertyName("translationY");
        riseAnimator.setFloatValues(UiUtils.dpToPxRounded(40), 0, 0, 0, 0, 0, 0, 0, 0, 0, UiUtils.dpToPxRounded(-40));
        riseAnimator.setDuration(1600);
        riseAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        riseAnimator.setTarget(view);

        ObjectAnimator fadeAnimator = new ObjectAnimator();
        fadeAnimator.setPropertyName("alpha");
        fadeAnimator.setFloatValues(0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0);
        fadeAnimator.setDuration(1600);
        fadeAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        fadeAnimator.setTarget(view);

        riseAnimator.start();
        fadeAnimator.start();

        // As in showTaskReward, only riseAnimator carries the listener; both animators share the
        // 1600ms duration.
        riseAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                effectLayer.removeView(view);
                if (callback != null)
                    callback.onResult(null);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                effectLayer.removeView(view);
                if (callback != null)
                    callback.onResult(null);
            }
        });
    }

    /**
     * A color of 0 means no tint; scale 1 keeps the icon's own size.
     */
    public void showLikeIcon(ResultCallback callback, int x, int y) {
        animateIcon(R.drawable.dashboard_post_control_like_anim_full, 0, 1, callback, x, y);
    }

    public void showLikeIconTinted(ResultCallback callback, int x, int y) {
        animateIcon(R.drawable.dashboard_post_control_like_anim_full, 0xFFFFD358, 1, callback, x, y);
    }

    /**
     * Floats an icon from (x, y) up a curve while it grows, fades and tilts for 1000ms, then
     * removes it and calls back with null. The path drives the view's x and y properties, so (x,
     * y) is the icon's top-left corner in effectLayer coordinates.
     */
    public void animateIcon(int iconRes, int color, float scale, final ResultCallback callback, int x, int y) {
        final ImageView view = new ImageView(getContext());
        if (color != 0)
            view.setColorFilter(color);
        view.setImageResource(iconRes);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        effectLayer.addView(view, lp);

        // Randomly mirror the floating curve to the left or right
        double rad = Math.random();
        // dir is -1 when the random value exceeds 0.5 and 1 otherwise, choosing which way the
        // curve bends.
        int dir = rad > 0.5 ? -1 : 1;

        // With dir = 1 the control point is 20dp left and 50dp up, and the end is 5dp right and
        // 110dp up; dir = -1 mirrors both sideways offsets.
        Path path = new Path();
        path.moveTo(x, y);
        path.quadTo(x - ViewUtil.dpToPx(getContext(), 20) * dir, y - ViewUtil.dpToPx(getContext(), 50),
                x + ViewUtil.dpToPx(getContext(), 5) * dir, y - ViewUtil.dpToPx(getContext(), 110));

        AnimatorSet set = new AnimatorSet();
        // Both end and cancel remove the icon and call back, so the view never stays in
        // effectLayer after the set stops.
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                effectLayer.removeView(view);
                if (callback != null)
                    callback.onResult(null);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                effectLayer.removeView(view);
                if (callback != null)
                    callback.onResult(null);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        // Scale goes from 80% to 100% of the given scale, alpha from 0.8 to 0, and rotation from
        // 5*dir to -15*dir degrees.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, View.SCALE_X, new float[]{0.8f * scale, 1.0f * scale});
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, View.SCALE_Y, new float[]{0.8f * scale, 1.0f * scale});
        ObjectAnimator alpha = ObjectAnimator.ofFloat(view, View.ALPHA, new float[]{0.8f, 0.0f});
        ObjectAnimator rotation = ObjectAnimator.ofFloat(view, View.ROTATION, new float[]{5 * dir, -15 * dir});
        // The path-based two-property ofFloat needs API 21; on older versions the icon animates in
        // place at effectLayer's top-left without moving.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ObjectAnimator anim = ObjectAnimator.ofFloat(view, "x", "y", path);
            set.playTogether(scaleX, scaleY, alpha, anim, rotation);
        } else {
            set.playTogether(scaleX, scaleY, alpha, rotation);
        }

        // The set's duration overrides each child animator's, so all five run the same 1000ms.
        set.setDuration(1000);
        set.start();
    }

    /**
     * Pushes a page and hides the dialog-layer panels that were visible, so they do not draw above
     * the page. They reappear when that page view is detached.
     */
    public void showPage(View view, ActionCallbacks.LifecycleListener listener) {
        pageStack.setVisibility(View.VISIBLE);
        pageStack.addPage(view, listener);
        // The popups up now (the dialog layer's shown panels) wait under the page until it is gone.
        ArrayList<View> panels = new ArrayList<>();
        for (int i = 0; i < dialogLayer.getChildCount(); ++i) {
            if (dialogLayer.getChildAt(i).getVisibility() == View.VISIBLE) {
                panels.add(dialogLayer.getChildAt(i));
            }
        }
        // pageStack's last child is treated as the page just added.
        hideWhileShown(pageStack.getChildAt(pageStack.getChildCount() - 1), panels);
    }

    /**
     * Hides the views while the view shown over them is up (a page over popups, a popup over the
     * debug panel); those still there show again once it is gone (taken from the window).
     */
    private void hideWhileShown(View shown, final List<View> views) {
        for (View view : views) {
            view.setVisibility(View.GONE);
        }
        shown.addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                v.removeOnAttachStateChangeListener(this);
                for (View view : views) {
                    if (view.getParent() != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /** Whether a panel of the dialog layer waits under a page shown over it (see showPage). */
    public boolean isDialogCovered() {
        for (int i = 0; i < dialogLayer.getChildCount(); ++i) {
            if (dialogLayer.getChildAt(i).getVisibility() != View.VISIBLE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Page navigation is delegated to pageStack; the boolean results are pageStack's own.
     */
    public boolean popPage(boolean animated) {
        return pageStack.popPageAnimated(animated);
    }

    public View getTopFeatureView() {
        return pageStack.getTopContent();
    }

    public boolean popPageTo(int pageFlags) {
        return pageStack.popTo(pageFlags);
    }

    public boolean popPageToClass(Class clazz) {
        return pageStack.popToClass(clazz);
    }

    public boolean clearPages() {
        return pageStack.clearPages(true);
    }

    /**
     * Each call stacks a new panel on top of dialogLayer. Horizontal gestures are off, and the
     * touch area comes from triggerRect.
     */
    public void showSlidePanel(View contentView,
                               RectF triggerRect,
                               final SlidePanel.Callback callback) {
        final SlidePanel panel = new SlidePanel(getContext());
        panel.setEnableXGesture(false);
        panel.setTouchArea(triggerRect.left, triggerRect.top,
                triggerRect.right, triggerRect.bottom);

        dialogLayer.addView(panel);
        panel.setContentView(contentView);
        panel.setCallback(callback);
        panel.setVisibility(View.VISIBLE);
        panel.show();
    }

    /**
     * Default toast lifetime is 2000ms.
     */
    public void showToast(View view) {
        showToastView(view, 2000);
    }

    /**
     * Reuses a TOAST-mode panel if one exists and only swaps its content; otherwise it adds a new
     * panel. The dismiss timer restarts on every call, so toasts 1500ms apart with the default
     * time dismiss 3500ms after the first.
     */
    public void showToastView(View view, int time) {
        SlidePanel panel = findToastPanel();
        if (panel == null) {
            final SlidePanel sPanel = new SlidePanel(getContext());
            toastLayer.addView(sPanel);

            sPanel.setContentView(view);
            sPanel.setVisibility(View.VISIBLE);
            sPanel.show();
        } else {
            panel.setContentView(view);
        }

        // The cast selects the cancel overload taking a Runnable, so the pending dismissTask is
        // dropped before re-posting.
        TalkUiManager.getInstance().cancel((Runnable) dismissTask);
        TalkUiManager.getInstance().postDelayed(dismissTask, time);
    }

    /**
     * Searches from the top child down and returns the first TOAST-mode panel, or null.
     */
    public SlidePanel findToastPanel() {
        for (int i = toastLayer.getChildCount() - 1; i >= 0; --i) {
            SlidePanel panel = (SlidePanel) toastLayer.getChildAt(i);
            if (panel.getMode() == SlidePanel.Mode.TOAST) {
                return panel;
            }
        }
        return null;
    }

    /**
     * Dismisses only the topmost TOAST-mode panel and reports whether one was found.
     */
    public boolean dismissToast() {
        for (int i = toastLayer.getChildCount() - 1; i >= 0; --i) {
            SlidePanel panel = (SlidePanel) toastLayer.getChildAt(i);
            if (panel.getMode() == SlidePanel.Mode.TOAST) {
                panel.dismissRandomly();
                return true;
            }
        }
        return false;
    }

    /**
     * Each call stacks a new panel on top of dialogLayer.
     */
    public void showDialogPanel(View contentView, final SlidePanel.Callback callback) {
        final SlidePanel panel = new SlidePanel(getContext());
        dialogLayer.addView(panel);
        panel.setContentView(contentView);
        panel.setCallback(callback);
        panel.setVisibility(View.VISIBLE);
        panel.show();
    }

    /**
     * Searches top-down and dismisses only the topmost DIALOG-mode panel through dismissWhenIdle.
     */
    public boolean dismissDialog() {
        for (int i = dialogLayer.getChildCount() - 1; i >= 0; --i) {
            SlidePanel panel = (SlidePanel) dialogLayer.getChildAt(i);
            if (panel.getMode() == SlidePanel.Mode.DIALOG) {
                panel.dismissWhenIdle();
                return true;
            }
        }
        return false;
    }

    /**
     * Same top-down search as dismissDialog, for HALF-mode panels.
     */
    public boolean dismissHalf() {
        for (int i = dialogLayer.getChildCount() - 1; i >= 0; --i) {
            SlidePanel panel = (SlidePanel) dialogLayer.getChildAt(i);
            if (panel.getMode() == SlidePanel.Mode.HALF) {
                panel.dismissWhenIdle();
                return true;
            }
        }
        return false;
    }

    /**
     * Like showDialogPanel, but hides the debug panel while this panel is attached.
     */
    public void showCallbackPanel(View contentView, final SlidePanel.Callback callback) {
        final SlidePanel panel = new SlidePanel(getContext());
        dialogLayer.addView(panel);
        // The debug panel's popup (查看AB测试分组) shows above it; the debug panel is back when it goes.
        if (debugPanel != null) {
            hideWhileShown(panel, Collections.singletonList((View) debugPanel));
        }
        panel.setContentView(contentView);
        panel.setCallback(callback);
        panel.setVisibility(View.VISIBLE);
        panel.show();
    }

    /**
     * The panel loads the URL itself instead of taking a content view.
     */
    public void showUrlPanel(String url, final SlidePanel.Callback callback) {
        final SlidePanel panel = new SlidePanel(getContext());
        dialogLayer.addView(panel);
        panel.loadUrl(url);
        panel.setCallback(callback);
        panel.setVisibility(View.VISIBLE);
        panel.show();
    }

    /**
     * The background is set after the panel is made visible but before show(), so the panel
     * appears with it.
     */
    public void showFlaggedUrlPanel(String url, int bgColor, final SlidePanel.Callback callback) {
        final SlidePanel panel = new SlidePanel(getContext());
        dialogLayer.addView(panel);
        panel.loadUrlFlagged(url);
        panel.setCallback(callback);
        panel.setVisibility(View.VISIBLE);
        panel.setBackground(bgColor);
        panel.show();
    }

    /**
     * Uses a white background.
     */
    public void showUrlPanelDefault(String url, final SlidePanel.Callback callback) {
        showFlaggedUrlPanel(url, Color.WHITE, callback);
    }

    /**
     * FULL-mode panels are closed with close() rather than dismissWhenIdle; only the topmost one
     * is affected.
     */
    public boolean closeFull() {
        for (int i = dialogLayer.getChildCount() - 1; i >= 0; --i) {
            SlidePanel panel = (SlidePanel) dialogLayer.getChildAt(i);
            if (panel.getMode() == SlidePanel.Mode.FULL) {
                panel.close();
                return true;
            }
        }
        return false;
    }

    /** Closes the topmost shown slide panel of the dialog layer, whatever its mode. */
    public boolean closePanel() {
        for (int i = dialogLayer.getChildCount() - 1; i >= 0; --i) {
            View child = dialogLayer.getChildAt(i);
            // Hidden panels, such as those waiting under a page from showPage, are skipped, so
            // only a panel on screen is closed.
            if (!(child instanceof SlidePanel) || child.getVisibility() != View.VISIBLE) {
                continue;
            }
            SlidePanel panel = (SlidePanel) child;
            if (panel.getMode() == SlidePanel.Mode.FULL) {
                panel.close();
            } else {
                panel.dismissWhenIdle();
            }
            return true;
        }
        return false;
    }

    /** Whether a dialog, overlay or top popup is up. */
    public boolean isBusy() {
        return dialogLayer.getChildCount() > 0 || isOverlayShowing() || topPopupContainer.isShowing();
    }

    /**
     * Closes the popup on top: the top popup layer's menu, or else the overlay's dialog (a sheet, a
     * message). Returns whether one was shown.
     */
    public boolean hideTopPopup() {
        if (topPopupContainer.isShowing()) {
            topPopupContainer.dismiss();
            return true;
        }
        return hideOverlay();
    }

    /**
     * Only direct children of pageStack that are WebPageView are paused; resumeWebViews mirrors
     * this.
     */
    public void pauseWebViews() {
        for (int i = 0; i < pageStack.getChildCount(); ++i) {
            View view = pageStack.getChildAt(i);
            if (view instanceof WebPageView) {
                ((WebPageView) view).getWebView().onPause();
            }
        }
    }

    public void resumeWebViews() {
        for (int i = 0; i < pageStack.getChildCount(); ++i) {
            View view = pageStack.getChildAt(i);
            if (view instanceof WebPageView) {
                ((WebPageView) view).getWebView().onResume();
            }
        }
    }

    public void resetMainView() {
        mainView.reset();
    }


    /**
     * Created once; appended after all built-in layers, so it draws above them.
     */
    public void initDebugPanel() {
        if (debugPanel == null) {
            debugPanel = new DebugPanel(getContext());
            addView(debugPanel);
        }
    }

    public void setHideViewContent(View v) {
        contentContainer.setContent(v);
    }

    // A view that is already a child is added again one position lower
    @Override
    public void addView(View child) {
        // Every constructor call takes the first branch, so the order of addView calls there is
        // the drawing order.
        int index = indexOfChild(child);
        if (index < 0) {
            super.addView(child);
        } else {
            super.addView(child, index - 1);
        }
    }

    /**
     * In immersive mode, content is laid out behind the status bar; a layout pass is requested
     * either way.
     */
    public void refreshSystemUi() {
        if (StatusBarUtil.isImmersive()) {
            setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        requestLayout();
    }

    public void setIphoneStatusBarDark(boolean dark) {
        StatusBarUtil.setDark();
    }

    /**
     * Replaces any previous overlay content. canQuit chooses a tinted backdrop over a transparent
     * one, and the content is centered at its own size.
     */
    public void showOverlay(View view, boolean canQuit) {
        if (overlayFrame != null) {
            overlayFrame.removeAllViews();
            overlayFrame.setVisibility(View.VISIBLE);
        }

        if (canQuit) {
            overlayFrame.setBackgroundColor(0x66191919);
        } else {
            overlayFrame.setBackgroundColor(Color.TRANSPARENT);
        }

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        overlayFrame.addView(view, lp);
    }

    /**
     * Only the first child is checked. A BaseDialog gets onRelease before removal. Returns false
     * when there is no content or the frame is hidden.
     */
    public boolean hideOverlay() {
        View view = overlayFrame.getChildAt(0);
        if (view == null || !isOverlayShowing())
            return false;
        if (view instanceof BaseDialog) {
            ((BaseDialog) view).onRelease();
        }

        overlayFrame.removeAllViews();
        overlayFrame.setVisibility(View.GONE);
        return true;
    }

    /**
     * onRelease runs at once, but the views are removed and the frame is hidden only when the
     * 200ms fade ends. Until then isOverlayShowing still reports true.
     */
    public boolean hideOverlayAnimated() {
        View view = overlayFrame.getChildAt(0);
        if (view == null || !isOverlayShowing())
            return false;
        if (view instanceof BaseDialog) {
            ((BaseDialog) view).onRelease();
        }

        AlphaAnimation alphaAnimation;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alphaAnimation = new AlphaAnim(1f, 0f);
        } else {
            alphaAnimation = new AlphaAnimation(1f, 0f);
        }
        alphaAnimation.setDuration(200);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                overlayFrame.removeAllViews();
                overlayFrame.setVisibility(View.GONE);
            }
        });
        overlayFrame.startAnimation(alphaAnimation);

        // The content's exit animation runs at the same time as the frame's fade.
        Animation translateAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.dialog_exit);
        view.startAnimation(translateAnimation);
        return true;
    }

    public boolean isOverlayShowing() {
        return overlayFrame != null && overlayFrame.getVisibility() == View.VISIBLE;
    }

    public FansGroupView getMainView() {
        return mainView;
    }

    public PopupContainer getPopupContainer() {
        return popupContainer;
    }

    public SysPopupLayout getSysPopupLayout() {
        return sysPopupLayout;
    }

    public PopupContainer getTopPopupContainer() {
        return topPopupContainer;
    }

    public Point getLocation() {
        return location;
    }

    public Point getRawPoint() {
        return rawPoint;
    }

    /**
     * Runs on every attach to a window, not only the first.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        syncUserState(getContext());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = (int) ev.getRawX();
                rawPoint.x = (int) ev.getRawX();
                rawPoint.y = (int) ev.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                int distance = Math.abs((int) ev.getRawX() - touchDownX);
                ClickGuard.recordDistance(distance);
                break;
            case MotionEvent.ACTION_CANCEL:
                int dis = Math.abs((int) ev.getRawX() - touchDownX);
                ClickGuard.recordDistance(dis);
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);
            if ("fullscreen".equals(child.getTag())) {
                Logger2.log("xyz: fullscreen measure");
                UiUtils.measureExact(child, UiUtils.getScreenWidth(), UiUtils.getScreenHeight());
            } else {
                measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            }
        }

        heightChanged = true;
        if (lastHeight == h) {
            heightChanged = false;
        }
        lastHeight = h;
        setMeasuredDimension(w, h);
        // hintView is also a child measured in the loop; this later measure wins, with natural
        // width and exactly 26dp height.
        hintView.measure(0, MeasureSpec.makeMeasureSpec(UiUtils.dpToPx(26), MeasureSpec.EXACTLY));
    }

    // Lays out children like a FrameLayout, leaving out those tagged "fullscreen"
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int count = getChildCount();

        final int parentLeft = 0;
        final int parentRight = right - left;

        final int parentTop = 0;
        final int parentBottom = bottom - top - 0;

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if ("fullscreen".equals(child.getTag())) {
                continue;
            }

            if (child.getVisibility() != GONE) {
                // The cast requires each laid-out child to carry FrameLayout.LayoutParams.
                final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) child.getLayoutParams();

                final int width = child.getMeasuredWidth();
                final int height = child.getMeasuredHeight();

                int childLeft;
                int childTop;
                int gravity = lp.gravity;
                // -1 is the FrameLayout default for no gravity, which becomes top-start here.
                if (gravity == -1) {
                    gravity = Gravity.TOP | Gravity.START;
                }

                // Direction 0 is left-to-right, so START resolves to LEFT.
                final int layoutDirection = 0;
                final int absoluteGravity = Gravity.getAbsoluteGravity(gravity, layoutDirection);
                final int verticalGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;

                switch (absoluteGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
                    case Gravity.CENTER_HORIZONTAL:
                        // E.g. width 1080, child 360 and no margins gives left 360.
                        childLeft = (parentLeft + parentRight - width) / 2 +
                                lp.leftMargin - lp.rightMargin;
                        break;
                    case Gravity.RIGHT:
                        childLeft = parentRight - width - lp.rightMargin;
                        break;
                    case Gravity.LEFT:
                    default:
                        childLeft = parentLeft + lp.leftMargin;
                }

                switch (verticalGravity) {
                    case Gravity.TOP:
                        childTop = parentTop + lp.topMargin;
                        break;
                    case Gravity.CENTER_VERTICAL:
                        childTop = (parentTop + parentBottom - height) / 2 +
                                lp.topMargin - lp.bottomMargin;
                        break;
                    case Gravity.BOTTOM:
                        childTop = parentBottom - height - lp.bottomMargin;
                        break;
                    default:
                        childTop = parentTop + lp.topMargin;
                }

                child.layout(childLeft, childTop, childLeft + width, childTop + height);
            }
        }

        // Recomputed on the first layout or after onMeasure saw a new height.
        if (location == null || heightChanged) {
            location = ViewUtil.getViewLocation(this);
        }
        // The hint overrides its loop position: centered horizontally with its bottom 64dp above
        // the bottom edge, e.g. height 1920 at density 3 gives 1920-78-192 = 1650.
        int lx = (getMeasuredWidth() - hintView.getMeasuredWidth()) / 2;
        int ly = getMeasuredHeight() - hintView.getMeasuredHeight() - UiUtils.dpToPx(64);
        UiUtils.layoutAt(hintView, lx, ly);
    }

    public void onResume() {

    }

    public void onPause() {

    }

    /**
     * An AlphaAnimation that keeps its own copies of the start and end alpha; it adds no other
     * behavior.
     */
    private class AlphaAnim extends AlphaAnimation {
        private float fromAlpha;
        private float toAlpha;

        public AlphaAnim(float fromAlpha, float toAlpha) {
            super(fromAlpha, toAlpha);
            this.fromAlpha = fromAlpha;
            this.toAlpha = toAlpha;
        }
    }
}
