/*
 * Hosts one content view in an inner card that slides in, can be dragged vertically or swiped
 * sideways with a tilt, and slides or flings out, while a black backdrop dims as the card moves.
 * ContainerView.setContentView picks a Mode and dim strength from the content's type. show, close
 * and the snap and fling helpers start Scroller animations, which computeScroll turns into
 * scrollX, scrollY and card rotation; the setScrollX and setScrollY overrides recompute the
 * backdrop alpha on each step. Touches pass through dispatchTouchEvent and onInterceptTouchEvent,
 * which records the down point and decides when to take the gesture, then onTouchEvent, which
 * drags and on release chooses snap back or fling. The animating flag keeps show and close from
 * overlapping, and resetState detaches the panel and reports onHidden through the Callback.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Scroller;

import cn.fenbedex.corelib.core.Logger2;
import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.ui.ViewUtil;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.framework.webview.BaseWebView;
import cn.fenbedex.talkmoment.framework.webview.JsInvoker;
import cn.fenbedex.talkmoment.framework.webview.WebViewContainer;

import zmcn.fenbedex.zm.R;

/**
 * 一个可以拖动和进行动画的ViewGroup
 */
public class SlidePanel extends ViewGroup {
    /**
     * Optional gesture region in this view's local coordinates; null means the whole view accepts
     * gestures.
     */
    private RectF touchArea;
    /**
     * Chosen by ContainerView.setContentView; it controls dimming, entry and exit animation,
     * vertical drag limits, where the content is laid out and what a tap does.
     */
    public enum Mode {
        FULL,
        DIALOG,
        TOAST,      // toast效果
        HALF
    }

    /**
     * Rounded card that holds the single content view plus a close button in its top-right corner;
     * setting content also writes the outer panel's mode and dimAlpha.
     */
    public class ContainerView extends ViewGroup {
        private View contentView = null;

        public ContainerView(final Context context) {
            super(context);
            this.setBackgroundResource(R.drawable.featureview_bg);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                this.setElevation(ViewUtil.dpToPx(getContext(), 10));
            }
            // The button is stored in the outer panel's field but created here; it stays hidden
            // until setContentView finds that a URL was loaded.
            closeButton = new ImageView(getContext());
            closeButton.setImageResource(R.drawable.card_close);
            closeButton.setScaleType(ImageView.ScaleType.FIT_XY);
            closeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    TalkUiManager.getInstance().closeFullPanel();
                }
            });
            closeButton.setImageResource(R.drawable.card_close);
            closeButton.setVisibility(GONE);
        }

        public void setBackground(int color) {
            UiUtils.setRoundedBackgroundCorners(this, color, UiUtils.dpToPx(16), true, true, false, false);
        }

        public View getContentView() {
            return contentView;
        }

        /**
         * Restores the default background first so that a black variant or a cleared background
         * left by earlier content does not carry over. Each branch also fixes mode and dimAlpha
         * for the whole panel, so this must run before show.
         */
        public void setContentView(View view) {
            this.setBackgroundResource(R.drawable.featureview_bg);
            contentView = view;
            if (contentView != null) {
                if (contentView instanceof DialogContainer) {
                    // Half, dialog and toast content get a transparent card; HALF and DIALOG dim
                    // to 40% of the full backdrop alpha, while TOAST does not dim.
                    setBackgroundColor(0);
                    mode = Mode.HALF;
                    dimAlpha = .4f;
                } else if (contentView instanceof ConfirmDialog) {
                    setBackgroundColor(0);
                    mode = Mode.DIALOG;
                    dimAlpha = .4f;
                } else if (contentView instanceof CenteredContainer) {
                    setBackgroundColor(0);
                    mode = Mode.TOAST;
                    dimAlpha = 0f;
                    // Both the panel and the card become non-clickable, so taps around a toast do
                    // not reach the panel's click listener.
                    self.setClickable(false);
                    setClickable(false);
                } else {
                    Drawable bg = contentView.getBackground();
                    // Full-screen content with an opaque black ColorDrawable background gets the
                    // black card background.
                    if (bg instanceof ColorDrawable
                            && ((ColorDrawable) bg).getColor() == 0xff000000) {
                        this.setBackgroundResource(R.drawable.featureview_bg_black);
                    }
                    mode = Mode.FULL;

                    dimAlpha = 1f;
                }

                // A view may have only one parent, so it is detached from any previous one before
                // being added; a failure of that removal is ignored.
                if (contentView.getParent() != null) {
                    try {
                        ((ViewGroup) contentView.getParent()).removeView(contentView);
                    } catch (Exception e) {}
                }
                this.addView(contentView);
                // Added after the content so it draws on top of it.
                addView(closeButton);

                // loadUrl sets hasUrl before it calls setContentView, so web content always shows
                // the button.
                if (urlFlagged || hasUrl) {
                    closeButton.setVisibility(VISIBLE);
                }
            }
        }

        /**
         * The radii array holds x,y pairs for top-left, top-right, bottom-right and bottom-left,
         * so only the top two corners are rounded by 16dp; loadUrl uses this to match the page
         * colour.
         */
        public void setShapeColor(int color) {
            GradientDrawable drawable=new GradientDrawable();
            drawable.setColor(color);
            int r = UiUtils.dpToPx(16);
            drawable.setCornerRadii(new float[]{r,r, r,r, 0,0, 0,0});
            this.setBackground(drawable);
        }

        public void reset() {
        }

        /**
         * Uses the down point recorded by the outer onInterceptTouchEvent. For DialogContainer
         * content, a touch counts as inside whenever downY is at or below its top padding, so the
         * area above acts as outside. For other content it is a strict test against the content's
         * bounds, and contentView must be set.
         */
        public boolean isTouchInContent() {
            if (contentView instanceof DialogContainer) {
                return downY >= ((DialogContainer) contentView).getTopPadding();
            } else {
                return (downX > contentView.getLeft() && downX < contentView.getRight()
                        && downY > contentView.getTop() && downY < contentView.getBottom());
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            if (contentView != null) {
                // Web content loses the status bar height so it sits below the status bar; other
                // content gets exactly the container height.
                int vHeight = height - (contentView instanceof WebViewContainer ? UiUtils.getStatusBarHeight() : 0);
                contentView.measure(
                        widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(vHeight, MeasureSpec.EXACTLY));

                // Square of 28dp plus 8dp.
                ViewUtil.measureExactly(closeButton, ViewUtil.dpToPx(getContext(), 28 + 8), ViewUtil.dpToPx(getContext(), 28 + 8));
            }

            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int paramLeft, int paramTop, int paramRight, int paramBottom) {
            if (contentView == null) {
                return;
            }

            int topOffset = 0;
            if (contentView instanceof WebViewContainer) {
                topOffset = UiUtils.getStatusBarHeight();
            }
            // Centres the content horizontally, and vertically within the space below topOffset;
            // for example, a 2000px container with 400px content and no offset gives y = 800.
            int x = (this.getMeasuredWidth() - contentView.getMeasuredWidth()) / 2;
            int y = topOffset + (this.getMeasuredHeight() - topOffset - contentView.getMeasuredHeight()) / 2;
            if (mode == Mode.TOAST) {
                // Toast content instead sits 96dp above the bottom edge.
                y = this.getMeasuredHeight() - contentView.getMeasuredHeight() - ViewUtil.dpToPx(getContext(), 96);
            }

            ViewUtil.layoutAt(contentView, x, y);

            // Pins the close button 8dp from the top and right edges.
            ViewUtil.layoutAt(closeButton,
                    getMeasuredWidth() - ViewUtil.dpToPx(getContext(), 8) - closeButton.getMeasuredWidth(),
                    ViewUtil.dpToPx(getContext(), 8));
        }
    }

    private ContainerView container;
    private ImageView closeButton;

    /**
     * Raw screen coordinates of the latest ACTION_DOWN; the TOAST checks treat zero as "no down
     * recorded yet".
     */
    private int downX;
    private int downY;
    /**
     * Raw coordinates of the previous event, used for incremental drag deltas.
     */
    private int lastX;
    private int lastY;

    /**
     * The horizontal scroller animates scrollX on its x axis and the card tilt, in thousandths of
     * a degree, on its y axis; computeScroll decodes both.
     */
    private Scroller horizontalScroller;
    private Scroller verticalScroller;

    /**
     * Pixels per second, compared with VelocityTracker output computed over 1000 ms.
     */
    private int velocityThreshold = 2000;
    /**
     * Milliseconds for the show and close slides.
     */
    private int animationDuration = 800;

    private DecelerateInterpolator interpolator;
    /**
     * Multiplier on the backdrop alpha: 1 for FULL, 0.4 for HALF and DIALOG, 0 for TOAST.
     */
    private float dimAlpha = 1f;
    private VelocityTracker velocityTracker;

    private int touchSlop;
    /**
     * Value of compute() from Calculator or ImageDetailView content at the down point; a downward
     * drag in FULL mode is intercepted only when it is 0.
     */
    private int childTouchState;
    /**
     * At most one axis is locked per gesture; both flags are cleared on up, on cancel, or when a
     * child keeps the gesture.
     */
    private boolean draggingX = false;
    private boolean draggingY = false;

    /**
     * Furthest the card can be pulled upward (positive scrollY) in DIALOG, TOAST and HALF modes:
     * 64dp.
     */
    private int maxDialogScroll;

    /**
     * Current card tilt in degrees, changed by dragging in onTouchEvent and by computeScroll
     * during horizontal animations.
     */
    private float rotation = 0;
    private Mode mode = Mode.FULL;
    /**
     * Set while show or close runs; both return at once when it is set, and dismissWhenIdle polls
     * it.
     */
    private boolean animating = false;
    private boolean hasUrl = false;
    private boolean urlFlagged = false;
    private boolean enableGesture = true;
    private boolean enableXGesture = true;
    /**
     * Set by closeWithCallback; once set, dispatchTouchEvent drops events in every mode except
     * FULL.
     */
    private boolean closing = false;

    /**
     * Outer instance reference used from the anonymous BaseTask bodies.
     */
    private SlidePanel self;

    /**
     * onShown follows show and each snap back, onHidden comes from resetState, and onDragStart
     * fires when a drag axis locks.
     */
    public interface Callback {
        void onShown();
        void onHidden();
        void onDragStart();
    }

    private Callback callback;

    public Mode getMode() {
        return mode;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public SlidePanel(Context context) {
        super(context);
        setBackgroundColor(0x00000000);

        this.self = this;
        // Distance a finger must travel before a move counts as a drag rather than a tap.
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        maxDialogScroll = ViewUtil.dpToPx(getContext(), 64);

        horizontalScroller = new Scroller(context);
        verticalScroller = new Scroller(context);
        velocityTracker = VelocityTracker.obtain();
        interpolator = new DecelerateInterpolator(1.5f);

        container = new ContainerView(context);
        addView(container);

        // Taps on the backdrop, and taps within slop that reach performClick in onTouchEvent,
        // close by mode: HALF and DIALOG ask the manager to dismiss and hide the keyboard, while
        // other modes close the full panel.
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode == Mode.HALF) {
                    TalkUiManager.getInstance().dismissHalfPanel();
                    TalkUiManager.getInstance().hideKeyboard();
                } else if (mode == Mode.DIALOG) {
                    TalkUiManager.getInstance().hideFeature();
                    TalkUiManager.getInstance().hideKeyboard();
                } else {
                    TalkUiManager.getInstance().closeFullPanel();
                }
            }
        });
    }

    public void setContentView(View contentView) {
        // Clearing the card also detaches the close button, so ContainerView.setContentView can
        // add it again.
        container.removeAllViews();
        container.setContentView(contentView);
    }
    public void loadUrl(String url) {
        // Set before setContentView so the close button appears. URLs containing certain markers
        // get an extra query parameter; uid is added only when the URL does not already contain
        // that text.
        hasUrl = true;
        if (url.contains("talkmoment") && url.contains("share")) {
            url = Uri.parse(url).buildUpon().appendQueryParameter("inapp", "true").build().toString();
        }
        if (url.contains("pingchouchou") && !url.contains("uid")) {
            url = Uri.parse(url).buildUpon().appendQueryParameter("uid", String.valueOf(AppSettings.getUid())).build().toString();
        }
        final WebViewContainer webView = new WebViewContainer(getContext());
        webView.loadUrl(url);
        webView.getWebView().setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Matching links go to the UI manager instead of loading here; returning true
                // stops the WebView from navigating.
                if (url.contains("talkmoment.com/share")) {
                    TalkUiManager.getInstance().showUrlWithCallback(url, null);
                    return true;
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView webView1, String url) {
                super.onPageFinished(webView1, url);

                final int color = webView.getColor();
                // -1 is treated as "no colour reported"; the card colour change is posted to the
                // view's message queue.
                if (color != -1) {
                    post(new BaseTask() {
                        @Override
                        public void execute() {
                            container.setShapeColor(color);
                        }
                    });
                }

                // The script is read and injected after every finished page load, including later
                // navigations.
                String code = AssetReader.readAsset(getContext(), "format.js");
                JsInvoker.injectJsContent((BaseWebView)webView1, code, false);
            }
        });
        setContentView(webView);
    }

    /**
     * Marks the panel so a vertical drag never starts while a horizontal swipe still can, and so
     * the close button shows, then loads as usual.
     */
    public void loadUrlFlagged(String url) {
        urlFlagged = true;
        loadUrl(url);
    }

    public void setBackground(int color) {
        container.setBackground(color);
    }

    /**
     * The mode must already be set by setContentView. TOAST fades the card in over 500ms and
     * releases the animating flag at once; other modes slide in and call onShown 10ms after the
     * slide's duration.
     */
    public void show() {
        if (animating) {
            return;
        }
        animating = true;
        if (mode == Mode.TOAST) {
            AlphaAnimation animationFadeIn = new AlphaAnimation(0f, 1.0f);
            animationFadeIn.setDuration(500);
            container.startAnimation(animationFadeIn);
            animating = false;
            return;
        }

        // TOAST has already returned, so only FULL reaches this; it hides the status bar.
        if (mode != Mode.TOAST && mode != Mode.DIALOG && mode != Mode.HALF) {
            setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }

        // A negative scrollY draws the content lower, so starting at -screenHeight puts the card
        // just below the screen and the scroll to 0 slides it up into place.
        verticalScroller.startScroll(0, -UiUtils.getScreenHeight(), 0, UiUtils.getScreenHeight(), animationDuration);
        invalidate();
        postDelayed(new BaseTask() {
            @Override
            public void execute() {
                self.notifyShown();
                animating = false;
            }
        }, animationDuration + 10);
    }

    /**
     * Polls every 100ms through the UI manager until no show or close is running, then closes;
     * unlike close, a request made during an animation is not dropped.
     */
    public void dismissWhenIdle() {
        if (animating) {
            TalkUiManager.getInstance().postDelayed(new BaseTask() {
                @Override
                public void execute() {
                    dismissWhenIdle();
                }
            }, 100);
            return;
        }
        this.close();
    }

    public void dismissRandomly() {
        // Picks an exit at random: 20% each for fling right, fling left and the vertical fling,
        // and 40% for the standard close. At velocity 2000 every fling uses the 0.5 duration
        // scale.
        double p = Math.random();

        if (p < .2) {
            this.flingRight(2000);
        } else if (p < .4) {
            this.flingLeft(2000);
        } else if (p < .6) {
            this.flingUp(2000);
        } else {
            this.close();
        }
    }

    public void close() {
        this.closeWithCallback(null);
    }

    /**
     * A call made while animating returns at once, and its task never runs. Otherwise the task
     * runs after resetState, once the exit animation's time has passed.
     */
    public void closeWithCallback(final BaseTask task) {
        if (animating) {
            return;
        }
        closing = true;
        animating = true;

        if (mode == Mode.TOAST) {
            AlphaAnimation animationFadeIn = new AlphaAnimation(1.0f, 0f);
            animationFadeIn.setDuration(500);
            container.startAnimation(animationFadeIn);

            this.postDelayed(new BaseTask() {
                @Override
                public void execute() {
                    self.resetState();
                    animating = false;
                    if (task != null) {
                        task.run();
                    }
                }
            }, 510);
            return;
        }

        // Slides from scrollY 0 to -height whatever the current scroll, so the card moves off the
        // bottom; resetState follows 10ms after the duration.
        verticalScroller.startScroll(0, 0, 0, -this.getMeasuredHeight(), animationDuration);
        invalidate();
        postDelayed(new BaseTask() {
            @Override
            public void execute() {
                self.resetState();
                animating = false;
                if (task != null) {
                    task.run();
                }
            }
        }, animationDuration + 10);

        // The reset is already scheduled above, so the early return below skips only the system UI
        // update, which restores layout-fullscreen on the feature container while the status bar
        // is immersive.
        if (mode != Mode.TOAST && StatusBarUtil.isImmersive()) {
            DialogManager manager = TalkUiManager.getInstance().getFeatureContainer();
            if (manager == null) {
                return;
            }
            manager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    private void notifyShown() {
        if (callback != null) {
            callback.onShown();
        }
    }

    /**
     * Stops both scrollers, removes the panel from its parent and clears the card's children, tilt
     * and horizontal scroll. Vertical scroll is left as is; show starts its own scroll from
     * -screenHeight.
     */
    private void resetState() {
        horizontalScroller.forceFinished(true);
        verticalScroller.forceFinished(true);
        if (this.getParent() != null) {
            ((ViewGroup) this.getParent()).removeView(this);
        }
        setVisibility(GONE);
        container.removeAllViews();
        container.setRotation(0);
        rotation = 0;
        setScrollX(0);

        // removeAllViews leaves the card's contentView field set, so a web view is still found
        // here, destroyed, and the field cleared through setContentView(null).
        View contentView = container.getContentView();
        if (contentView instanceof WebViewContainer) {
            ((WebViewContainer)contentView).destroyWebView();
            container.setContentView(null);
        }

        if (callback != null) {
            callback.onHidden();
        }
    }

    private void notifyDragStart() {
        // container.reset has an empty body, so only the callback has an effect here.
        container.reset();
        if (callback != null) {
            callback.onDragStart();
        }
    }

    public void setTouchArea(float l, float t, float r, float b) {
        // Compared with MotionEvent.getX and getY, so the bounds are in this view's coordinates
        // and inclusive on every edge.
        touchArea = new RectF(l, t, r, b);
    }
    public void setEnableGesture(boolean enableGesture) {
        // When false, all custom drag handling is bypassed and events take the default ViewGroup
        // paths.
        this.enableGesture = enableGesture;
    }

    public void setEnableXGesture(boolean enableXGesture) {
        this.enableXGesture = enableXGesture;
    }

    private boolean isInTouchArea(MotionEvent ev) {
        if (touchArea == null) {
            return true;
        }

        float x = ev.getX();
        float y = ev.getY();
        return x >= touchArea.left && x <= touchArea.right && y >= touchArea.top && y <= touchArea.bottom;
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {
        if (closing) {
            if (mode != Mode.FULL) {
                return false;
            }
        }

        if (!enableGesture) {
            return super.dispatchTouchEvent(ev);
        }
        // Only events inside the touch area feed the velocity tracker; dispatch continues the same
        // way in both branches.
        if (isInTouchArea(ev)) {
            velocityTracker.addMovement(ev);
            return super.dispatchTouchEvent(ev);
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        if (!enableGesture) {
            return super.onInterceptTouchEvent(ev);
        }

        if (!isInTouchArea(ev)) {
            return super.onInterceptTouchEvent(ev);
        }
        // In TOAST mode, once a down outside the content has been recorded, later events are not
        // intercepted and take the default handling.
        if (ev.getAction() != MotionEvent.ACTION_DOWN
                && downX > 0 && downY > 0 && mode == Mode.TOAST && !container.isTouchInContent()) {
            return super.onTouchEvent(ev);
        }

        View contentView = container.getContentView();

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Raw coordinates keep deltas stable while the panel changes its own scroll
                // offsets. Returning false lets the down still reach the child.
                downX = (int) ev.getRawX();
                downY = (int) ev.getRawY();
                lastX = (int) ev.getRawX();
                lastY = (int) ev.getRawY();

                if (contentView instanceof Calculator) {
                    childTouchState = ((Calculator) contentView).compute(downX, downY);
                }
                if (contentView instanceof ImageDetailView) {
                    childTouchState = ((ImageDetailView) contentView).getDetailContentView().compute(downX, downY);
                }
                return false;
            }

            case MotionEvent.ACTION_UP: {
                // 半屏模式下点到内容区域外视为点击
                int upDistanceX = (int) Math.abs(downX - ev.getRawX());
                int upDistanceY = (int) Math.abs(downY - ev.getRawY());
                // Only HALF turns a tap outside the content into a click here; the up event itself
                // is not intercepted.
                if (mode == Mode.HALF && upDistanceX < touchSlop && upDistanceY < touchSlop
                        && !container.isTouchInContent()) {
                    performClick();
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                lastX = (int) ev.getRawX();
                lastY = (int) ev.getRawY();
                if(contentView != null && contentView instanceof WebViewContainer){
                    //手势状态为video或swipe时不拦截
                    String gestureState = (((WebViewContainer)contentView).getGestureInfo()).toLowerCase();
                    if(gestureState.equals("video") || gestureState.equals("swipe")){
                        draggingX = false;
                        draggingY = false;
                        return false;
                    }
                }
                if(contentView != null && contentView instanceof ImageDetailView){
                    // Image detail content that can still scroll by the total offset from the down
                    // point keeps the gesture.
                    if(((ImageDetailView)contentView).getDetailContentView().canScroll(downX - lastX, downY - lastY)){
                        draggingX = false;
                        draggingY = false;
                        return false;
                    }
                }
                // Axis lock: once movement from the down point passes touchSlop on either axis,
                // horizontal wins if X gestures are enabled and |dx| > |dy|; for example, dx 30
                // and dy 10 with slop 16 lock horizontal. Otherwise non-FULL modes lock vertical
                // in either direction, while FULL locks only on downward movement.
                if (!draggingX && !draggingY) {
                    int deltaX = (int) ev.getRawX() - downX;
                    int deltaY = (int) ev.getRawY() - downY;
                    if (Math.abs(deltaX) > touchSlop || Math.abs(deltaY) > touchSlop) {
                        if (enableXGesture && Math.abs(deltaX) > Math.abs(deltaY)) {
                            draggingX = true;
                            notifyDragStart();
                        } else if (mode == Mode.DIALOG || mode == Mode.TOAST || mode == Mode.HALF) {
                            if (!urlFlagged) {
                                draggingY = true;
                                notifyDragStart();
                            }
                        } else if (deltaY > 0) {
                            Logger2.debug("dbg:"+contentView+"|"+childTouchState);
                            // A downward drag in FULL mode is refused while the content's child
                            // touch state is non-zero.
                            if (contentView != null && childTouchState == 0) {
                                //内容是已上滑的ScrollView时不拦截
                                if (contentView instanceof DialogContainer) {
                                    DialogContainer dialogContainer = (DialogContainer) contentView;
                                    if (dialogContainer.contentView instanceof ScrollView && dialogContainer.contentView.getScrollY() > 0) {
                                        Logger2.debug("dbg: getScrollY: " + dialogContainer.contentView.getScrollY());
                                        return false;
                                    }
                                }

                                if (!urlFlagged) {
                                    draggingY = true;
                                    notifyDragStart();
                                }
                            }
                        }
                    }
                }
            }
        }

        // Once either flag is set, returning true routes this and later events to onTouchEvent.
        return draggingX || draggingY;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        // Same TOAST outside-content rule as in onInterceptTouchEvent, so taps around a toast get
        // the default handling.
        if (downX > 0 && downY > 0 && mode == Mode.TOAST && !container.isTouchInContent()) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = (int) ev.getRawX();
                lastY = (int) ev.getRawY();
                break;

            case MotionEvent.ACTION_MOVE: {
                // Tilt factor that grows lower on the screen: with height 2000 and lastY 1000,
                // (1000 + 500) / 2000 / 300 = 0.0025. The quarter height uses integer division.
                float deltaY =  ((float)lastY + getMeasuredHeight() / 4) / getMeasuredHeight() / 300;
                if (draggingX) {
                    // The move is halved and then multiplied by 4, so the card scrolls twice the
                    // finger distance, and a negative scroll moves it right. For example, a 20px
                    // move right gives delta 10, scroll -40 and a tilt of 10 * 0.0025 * 5 = 0.125
                    // degrees.
                    float delta = (ev.getRawX() - lastX) / 2;
                    lastX = (int) ev.getRawX();
                    lastY = (int) ev.getRawY();
                    int newScroll = (int)(getScrollX() - delta * 4);
                    // The tilt pivots on the bottom-right corner when the card moves left and on
                    // the bottom-left corner when it moves right.
                    if (newScroll > 0) {
                        container.setPivotX(container.getMeasuredWidth());
                        container.setPivotY(container.getMeasuredHeight());
                    } else {
                        container.setPivotX(0);
                        container.setPivotY(container.getMeasuredHeight());
                    }
                    rotation += delta * deltaY * 5;
                    container.setRotation(rotation);
                    setScrollX(newScroll);
                } else if (draggingY) {
                    int delta = (int) ev.getRawY() - lastY;
                    lastX = (int) ev.getRawX();
                    lastY = (int) ev.getRawY();
                    if (mode == Mode.DIALOG || mode == Mode.TOAST || mode == Mode.HALF) {
                        // 在 DIALOG 等模式中最多上拉 maxDialogScroll
                        if (getScrollY() - delta > maxDialogScroll) {
                            // Clamps so the new scroll equals maxDialogScroll: at scroll 50 with
                            // max 64 and delta -30, delta becomes -14 and the scroll lands on 64.
                            delta = getScrollY() - maxDialogScroll;
                        }
                    } else {
                        // 全屏模式中不允许上拉
                        if (getScrollY() - delta > 0) {
                            // delta becomes the current scroll, so the new scroll is exactly 0.
                            delta = getScrollY();
                        }
                    }
                    setScrollY(getScrollY() - delta);
                }

                break;
            }

            case MotionEvent.ACTION_UP: {
                int downPasSlopX = Math.abs(downX - (int) ev.getRawX());
                int downPasSlopY = Math.abs(downY - (int) ev.getRawY());
                // A release within slop on both axes counts as a tap.
                if (downPasSlopX < touchSlop && downPasSlopY < touchSlop) {
                    performClick();
                } else {
                    // Units per 1000 ms, so velocities are in pixels per second like
                    // velocityThreshold.
                    velocityTracker.computeCurrentVelocity(1000);
                    if (draggingY) {
                        float velocityY = velocityTracker.getYVelocity();
                        // Vertical release: under 32dp it always snaps back. Under 40% of the
                        // height it flings only on a fast downward release past 128dp. Beyond 40%
                        // it flings unless the release is fast upward; for example, height 2000,
                        // scroll -900 and velocity 0 fling the card out.
                        if (Math.abs(getScrollY()) < ViewUtil.dpToPx(getContext(), 32)) {
                            snapBackY();
                        } else if (Math.abs(getScrollY()) < getMeasuredHeight() * .4) {
                            if (velocityY > velocityThreshold && Math.abs(getScrollY()) > UiUtils.dpToPxRounded(128)) {
                                Logger2.debug("dbg:snapYForward:"+velocityY);
                                flingUp(velocityY);
                            } else {
                                snapBackY();
                            }
                        } else {
                            if (velocityY < -velocityThreshold) {
                                snapBackY();
                            } else {
                                flingUp(velocityY);
                            }
                        }
                    } else if (draggingX) {
                        // A negative scrollX means the card was dragged right, and it leaves
                        // through flingLeft. The same 32dp and 40% bands apply to both sides, with
                        // the velocity signs reversed for the left-dragged case.
                        if (getScrollX() < 0) {
                            float velocityX = velocityTracker.getXVelocity();
                            if (getScrollX() > -ViewUtil.dpToPx(getContext(), 32)) {
                                snapBackX();
                            } else if (getScrollX() > -getMeasuredWidth() * .4) {
                                if (velocityX > velocityThreshold) {
                                    flingLeft(velocityX);
                                } else {
                                    snapBackX();
                                }
                            } else {
                                if (velocityX < -velocityThreshold) {
                                    snapBackX();
                                } else {
                                    flingLeft(velocityX);
                                }
                            }
                        } else {
                            float velocityX = velocityTracker.getXVelocity();
                            if (getScrollX() < ViewUtil.dpToPx(getContext(), 32)) {
                                snapBackXReverse();
                            } else if (getScrollX() < getMeasuredWidth() * .4) {
                                if (velocityX < -velocityThreshold) {
                                    flingRight(velocityX);
                                } else {
                                    snapBackXReverse();
                                }
                            } else {
                                if (velocityX > velocityThreshold) {
                                    snapBackXReverse();
                                } else {
                                    flingRight(velocityX);
                                }
                            }
                        }
                    }
                }
                draggingX = false;
                draggingY = false;
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                draggingX = false;
                draggingY = false;
                break;
            }
        }

        return true;
    }

    /**
     * Backdrop alpha falls as the card moves away: p reaches 1 at half the height and is eased by
     * the decelerate interpolator as 1 - (1 - p)^3. For example, height 2000 and y -500 give p
     * 0.5, eased 0.875, dim 31, so FULL alpha is 31 and HALF alpha is 12. Nothing is dimmed before
     * measurement.
     */
    @Override
    public void setScrollY(int y) {
        super.setScrollY(y);

        int height = getMeasuredHeight();
        if (height == 0) {
            return;
        }

        float p = Math.min(1, Math.abs((float) y) * 2f / height);
        int dim = (int)(255 - interpolator.getInterpolation(p) * 255);
        setBackgroundColor(Color.argb((int)(dim * dimAlpha), 0, 0, 0));
    }

    /**
     * Same dim curve driven by the horizontal offset, still divided by the height.
     */
    @Override
    public void setScrollX(int x) {
        super.setScrollX(x);

        int height = getMeasuredHeight();
        if (height == 0) {
            return;
        }

        float p = Math.min(1, Math.abs((float) x) * 2f / height);
        int dim = (int)(255 - interpolator.getInterpolation(p) * 255);
        setBackgroundColor(Color.argb((int)(dim * dimAlpha), 0, 0, 0));
    }

    /**
     * Returns to scroll 0 in a time proportional to the distance: scroll -500 on height 2000 takes
     * 250ms, then onShown follows.
     */
    private void snapBackY() {
        int height = getMeasuredHeight();
        if (height == 0) {
            return;
        }

        int duration = Math.abs(getScrollY() * 1000 / height);
        verticalScroller.startScroll(0, getScrollY(), 0, -getScrollY(), duration);
        invalidate();
        postDelayed(new BaseTask() {
            @Override
            public void execute() {
                self.notifyShown();
            }
        }, duration + 10);
    }

    private void flingUp(float velocity) {
        // Clamps 1000/|v| to [0.5, 1]: 4000 px/s gives 0.5, 800 px/s gives 1, and 0 gives Infinity
        // and so 1.
        float durationScale = Math.max(0.5f, Math.min(1, 1000 / Math.abs(velocity)));

        int height = getMeasuredHeight();
        if (height == 0) {
            return;
        }

        int direction = -height;
        // Drives scrollY to -height, fully below the screen. For example, height 2000 and scroll
        // -600 give 700ms times the scale, after which resetState runs.
        int duration = (int)(Math.abs((direction - getScrollY()) * 1000 / height) * durationScale);
        verticalScroller.startScroll(0, getScrollY(), 0, direction - getScrollY(), duration);
        invalidate();
        postDelayed(new BaseTask() {
            @Override
            public void execute() {
                self.resetState();
            }
        }, duration + 10);
    }

    /**
     * Animates scrollX and tilt back to zero together, taking 30ms per degree plus 50; 4 degrees
     * take 170ms.
     */
    private void snapBackX() {
        int duration = (int)(rotation * 30) + 50;
        horizontalScroller.startScroll(getScrollX(), (int)(rotation * 1000), -getScrollX(), -(int)(rotation * 1000), duration);
        invalidate();
        postDelayed(new BaseTask() {
            @Override
            public void execute() {
                self.notifyShown();
            }
        }, duration + 10);
    }

    /**
     * Pushes scrollX to -4 widths (card moving right) and the tilt to 30 degrees. Duration is (90
     * - tilt) * 40 * scale, so tilt 10 at scale 0.5 gives 1600ms, but resetState runs after a
     * quarter of that (410ms) and stops the scroller.
     */
    private void flingLeft(float velocity) {
        Logger2.debug("dbg:velocity:"+velocity);
        float durationScale = Math.max(0.5f, Math.min(1, 1000 / Math.abs(velocity)));

        int duration = (int)((90 - (int)rotation) * 40 * durationScale);
        horizontalScroller.startScroll(getScrollX(), (int)(rotation * 1000), -getMeasuredWidth() * 4 - getScrollX(), (int)((30 - rotation) * 1000), duration);
        invalidate();
        postDelayed(new BaseTask() {
            @Override
            public void execute() {
                self.resetState();
            }
        }, duration / 4 + 10);
    }

    /**
     * Mirror of snapBackX for a negative tilt; -4 degrees take 170ms.
     */
    private void snapBackXReverse() {
        int duration = (int)(-rotation * 30) + 50;
        horizontalScroller.startScroll(getScrollX(), (int)(rotation * 1000), -getScrollX(), -(int)(rotation * 1000), duration);
        invalidate();
        postDelayed(new BaseTask() {
            @Override
            public void execute() {
                self.notifyShown();
            }
        }, duration + 10);
    }

    /**
     * Mirror of flingLeft: scrollX goes to 4 widths (card moving left) and the tilt to -30
     * degrees, over (90 + tilt) * 40 * scale ms with resetState at a quarter of that.
     */
    private void flingRight(float velocity) {
        float durationScale = Math.max(0.5f, Math.min(1, 1000 / Math.abs(velocity)));

        int duration = (int)(-(-90 - (int)rotation) * 40 * durationScale);
        horizontalScroller.startScroll(getScrollX(), (int)(rotation * 1000), getMeasuredWidth() * 4 - getScrollX(), (int)((-30 - rotation) * 1000), duration);
        invalidate();
        postDelayed(new BaseTask() {
            @Override
            public void execute() {
                self.resetState();
            }
        }, duration / 4 + 10);
    }

    /**
     * Runs during drawing and keeps invalidating until both scrollers finish; the horizontal
     * scroller's y value is decoded back into the tilt.
     */
    @Override
    public void computeScroll() {
        boolean horizontalMoving = horizontalScroller.computeScrollOffset();
        boolean verticalMoving = verticalScroller.computeScrollOffset();
        if (!horizontalMoving && !verticalMoving) {
            return;
        }

        if (horizontalMoving) {
            rotation = horizontalScroller.getCurrY() / 1000f;
            container.setRotation(rotation);
            setScrollX(horizontalScroller.getCurrX());
        }

        if (verticalMoving) {
            setScrollY(verticalScroller.getCurrY());
        }

        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // The card gets the panel's own measure specs, so it fills the panel.
        container.measure(widthMeasureSpec, heightMeasureSpec);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int paramLeft, int paramTop, int paramRight, int paramBottom) {
        // The card always sits at the origin; visible movement comes from scroll offsets and
        // rotation, not from layout.
        ViewUtil.layoutAt(container, 0, 0);
    }


}
