/*
 * Shows a bottom-sheet setup guide for a group as a paged wizard: a welcome page, then steps for
 * avatar, cover, introduction, colour theme and invites, then a done page. show() attaches the
 * view, rewinds the pager to the welcome page and slides the sheet up. After that, pages move on
 * through one shared auto-scroll task whenever a step reports completion. The avatar, cover and
 * introduction steps write into the shared groupInfo and send the change through FansGroupManager,
 * while the theme step reports colours through colorChangeListener. Dismissing before the last
 * page shrinks the guide into a bottom bar; dismissing from the last page, or closing the bar,
 * removes it.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.framework.share.ShareManager2;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;

import unnamed.ApiClient;
import unnamed.UiUtils;
import unnamed.ClickGuard;
import unnamed.ImageLoadHelper;
import unnamed.CircleCropTransformation;
import unnamed.DebouncedClickListener;
import unnamed.ImageSelectCallback;
import unnamed.MediaUploader;
import unnamed.StringUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import zmcn.fenbedex.zm.R;

/**
 * Root overlay that fills its parent and dims the area above the sheet with translucent black. A
 * tap on that dimmed area counts as a dismissal. It starts GONE and only becomes visible through
 * show().
 */
public class WaFansGroupGuideSettingView extends FrameLayout {

    /**
     * Fixed sheet height in pixels. It is used as the pager size and also as the slide distance,
     * so a dismissed sheet moves exactly its own height below its resting place.
     */
    private final int pagerHeight = UiUtils.dpToPxRounded(320);

    /**
     * Shared group model. Pages change its avatar, background and description, and read its name,
     * id and share fields. It must be non-null because the constructor reads its avatar at once.
     */
    private FansGroup groupInfo;
    /**
     * Key generated once per guide instance and passed to every pickImage call, for both cover
     * uploads and avatar uploads.
     */
    private String defaultBackgroundUrl;
    /**
     * Picks the page set. True gives 6 pages with no avatar step; false gives 7 pages with the
     * avatar step at index 1. The last index (5 or 6) and the dot count (4 or 5) are derived from
     * it in several places and must stay in step with getCount().
     */
    private boolean hasCustomAvatar;

    private PagerContainer pagerContainer;
    private BottomBar bottomBar;

    /**
     * Receives (fillColor, textColor) from the theme page. It is invoked without a null check, so
     * setOnColorChangeListener has to run before a colour swatch can be tapped.
     */
    private cn.fenbedex.corelib.core.FlaggedResultCallback<Integer, Integer> colorChangeListener;

    public WaFansGroupGuideSettingView(@NonNull Context context, FansGroup fansGroup, boolean isOwner) {
        super(context);
        // An empty avatar, or one that starts with the fixed default-avatar prefix, counts as not
        // custom, and that adds the avatar step to the wizard.
        this.hasCustomAvatar = StringUtils.isNotEmpty(fansGroup.avatar) && !fansGroup.avatar.startsWith("https://image.imagehost.example/default_group_avatar_");

        setBackgroundColor(Color.TRANSPARENT);

        groupInfo = fansGroup;
        defaultBackgroundUrl = MediaUploader.getInstance().generateKey();

        pagerContainer = new PagerContainer(getContext(), isOwner);
        addView(pagerContainer);

        bottomBar = new BottomBar(getContext());
        // The bar stays hidden until a dismissal happens on a page before the last one.
        bottomBar.setVisibility(GONE);
        addView(bottomBar);

        // The root listener below only gets taps that no child consumes, which in practice means
        // the dimmed area outside the sheet and bar.
        setVisibility(GONE);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // isFastClick drops rapid repeats, so two dismissal animations cannot start back
                // to back.
                if (ClickGuard.isFastClick()) return;
                toggleVisibility();
            }
        });
    }

    public void setOnColorChangeListener(cn.fenbedex.corelib.core.FlaggedResultCallback<Integer, Integer> listener) {
        this.colorChangeListener = listener;
    }

    /**
     * When isCheckingQrCode is false, the welcome text is overwritten. When it is true, the text
     * set in WelcomePage's constructor stays. The pager is rewound to page 0 before the slide-up,
     * so the first auto-advance normally starts from the welcome page.
     */
    public void show(boolean isCheckingQrCode) {
        // showViewTop attaches the view first, so it is in the hierarchy before it becomes visible
        // and starts animating.
        TalkUiManager.getInstance().showViewTop(this);

        if (!isCheckingQrCode) {
            pagerContainer.pager.welcomePage.setMessage("恭喜你成为圈主");
        }

        pagerContainer.pager.setCurrentItem(0);

        setVisibility(View.VISIBLE);
        revealPages();
    }

    /**
     * Shared by the outside tap and every page's close button. While the minimized bar is showing,
     * it ends the guide; otherwise it slides the sheet down.
     */
    public void toggleVisibility() {
        if (bottomBar.getVisibility() == VISIBLE) {
            hideBottomBar();
        } else {
            animateDismiss();
        }
    }

    /**
     * Slides the sheet down and fades out the dim over 400ms. The next step depends on
     * currentPage. On the last page (5 with a custom avatar, 6 without) the guide is finished and
     * removed when the animation ends. On any earlier page the guide is minimized into the bottom
     * bar instead, which copies the current dot and slides up from below.
     */
    private void animateDismiss() {
        AnimatorSet animationSet = new AnimatorSet();
        // 背景
        ObjectAnimator backgroundAnimator = new ObjectAnimator();
        backgroundAnimator.setPropertyName("backgroundColor");
        backgroundAnimator.setTarget(this);
        backgroundAnimator.setInterpolator(new DecelerateInterpolator());
        // Only the alpha channel is interpolated, and the colour is always pure black. For
        // example, at fraction 0.5 the alpha goes from 0x66 (102) halfway to 0, giving argb(51, 0,
        // 0, 0).
        backgroundAnimator.setIntValues(0x66000000, Color.TRANSPARENT);
        backgroundAnimator.setEvaluator(new TypeEvaluator() {
            public Object evaluate(float fraction, Object startValue, Object endValue) {
                return argbEvaluate(fraction, (Integer) startValue, (Integer) endValue);
            }

            public Integer argbEvaluate(float fraction, Integer startInteger, Integer endInteger) {
                float startAlpha = Color.alpha(startInteger);
                float endAlpha = Color.alpha(endInteger);
                float newAlpha = startAlpha + (endAlpha - startAlpha) * fraction;
                return Color.argb((int) newAlpha, 0, 0, 0);
            }
        });
        // 位移
        ObjectAnimator translateAnimator = new ObjectAnimator();
        // Moves the sheet from 0 to pagerHeight below its place. Since the container is laid out
        // flush with the bottom edge, this puts it fully off the visible area.
        translateAnimator.setFloatValues(0, pagerHeight);
        translateAnimator.setPropertyName("translationY");
        translateAnimator.setInterpolator(new DecelerateInterpolator());
        translateAnimator.setTarget(pagerContainer);

        animationSet.setDuration(400);
        animationSet.playTogether(backgroundAnimator, translateAnimator);
        animationSet.start();
        if (currentPage == (hasCustomAvatar ? 5 : 6)) {
            // The listener is attached after start(), but the set runs for 400ms over later
            // frames, so the end callback still reaches it.
            animationSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // showFullscreenView is where the finished guide hands control back;
                    // setVisibility(GONE) then removes it from sight.
                    TalkUiManager.getInstance().showFullscreenView(WaFansGroupGuideSettingView.this);
                    setVisibility(GONE);
                }
            });
        } else {
            // getSelectedIndex is a dot index, one less than the pager position, so the bar's
            // small dots show the same step as the sheet's.
            bottomBar.setSelectedPage(pagerContainer.dotsIndicator.getSelectedIndex());
            TalkUiManager.getInstance().postDelayed(new cn.fenbedex.corelib.core.BaseTask() {
                @Override
                public void execute() {
                    // The bar starts 56dp low, its own height, and slides into place over 100ms.
                    // The 300ms delay lets most of the 400ms sheet slide play before the bar
                    // appears.
                    TranslateAnimation animation = new TranslateAnimation(0, 0, UiUtils.dpToPx(56), 0);
                    animation.setDuration(100);
                    bottomBar.setVisibility(VISIBLE);
                    bottomBar.startAnimation(animation);
                }
            }, 300);
        }

    }

    /**
     * Last selected pager position. The container's page listener writes it, and animateDismiss
     * reads it to recognise the final page.
     */
    private int currentPage = 0;

    private void revealPages() {
        animateReveal(true);
    }

    /**
     * Reverse of animateDismiss: the dim fades in and the sheet slides up from pagerHeight to 0
     * over 400ms. Only the first reveal from show() starts auto-scroll. Reopening from the bottom
     * bar passes false, so the user returns to the page they left without it moving on by itself.
     */
    private void animateReveal(boolean shouldAutoScroll) {
        AnimatorSet animationSet = new AnimatorSet();
        // 背景
        ObjectAnimator backgroundAnimator = new ObjectAnimator();
        backgroundAnimator.setPropertyName("backgroundColor");
        backgroundAnimator.setTarget(this);
        backgroundAnimator.setInterpolator(new DecelerateInterpolator());
        // Same alpha-only black evaluator as the dismissal, running from alpha 0 up to 0x66.
        backgroundAnimator.setIntValues(Color.TRANSPARENT, 0x66000000);
        backgroundAnimator.setEvaluator(new TypeEvaluator() {
            public Object evaluate(float fraction, Object startValue, Object endValue) {
                return argbEvaluate(fraction, (Integer) startValue, (Integer) endValue);
            }

            public Integer argbEvaluate(float fraction, Integer startInteger, Integer endInteger) {
                float startAlpha = Color.alpha(startInteger);
                float endAlpha = Color.alpha(endInteger);
                float newAlpha = startAlpha + (endAlpha - startAlpha) * fraction;
                return Color.argb((int) newAlpha, 0, 0, 0);
            }
        });

        // 位移
        ObjectAnimator translateAnimator = new ObjectAnimator();
        translateAnimator.setFloatValues(pagerHeight, 0);
        translateAnimator.setPropertyName("translationY");
        translateAnimator.setInterpolator(new DecelerateInterpolator());
        translateAnimator.setTarget(pagerContainer);

        animationSet.setDuration(400);
        animationSet.playTogether(backgroundAnimator, translateAnimator);
        animationSet.start();
        if (shouldAutoScroll) {
            animationSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // About 1.5 seconds after the sheet settles, the welcome page moves on to the
                    // first step, unless the pager is already on its last page.
                    pagerContainer.pager.scheduleAutoScroll(1500);
                }
            });
        }
    }

    /**
     * Ends the guide from the minimized state. The bar slides down its 56dp height, then after
     * 100ms, the length of that animation, the bar and the root are hidden and showFullscreenView
     * hands control back.
     */
    private void hideBottomBar() {
        TranslateAnimation animation = new TranslateAnimation(0, 0, 0, UiUtils.dpToPx(56));
        animation.setDuration(100);
        bottomBar.startAnimation(animation);
        TalkUiManager.getInstance().postDelayed(new cn.fenbedex.corelib.core.BaseTask() {
            @Override
            public void execute() {
                bottomBar.setVisibility(GONE);
                setVisibility(GONE);
                TalkUiManager.getInstance().showFullscreenView(WaFansGroupGuideSettingView.this);
            }
        }, 100);

        // The toast appears at once, not after the 100ms delay.
        TalkUiManager.getInstance().showResultToast("修改这些设置，可以前往超级管理工具");
    }

    /**
     * Width and height come straight from the parent spec, so the root fills whatever it is given.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec),
                h = MeasureSpec.getSize(heightMeasureSpec);

        UiUtils.measureExact(pagerContainer, w, pagerHeight);
        // BottomBar is given a height of 0, but its own onMeasure ignores the height spec and
        // always takes 56dp.
        UiUtils.measureExact(bottomBar, w, 0);

        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Both children are anchored to the bottom edge and overlap in the same bottom strip. The
        // space above them stays empty and shows the dim background.
        UiUtils.layoutAt(pagerContainer, 0, getMeasuredHeight() - pagerContainer.getMeasuredHeight());
        UiUtils.layoutAt(bottomBar, 0, getMeasuredHeight() - bottomBar.getMeasuredHeight());
    }

    /**
     * Holds the pager and the large dots indicator, which floats over the sheet 16dp above its
     * bottom edge.
     */
    class PagerContainer extends ViewGroup {

        public PagerView pager;
        public PageDotsView dotsIndicator;

        public PagerContainer(Context context, boolean isOwner) {
            super(context);

            pager = new PagerView(getContext(), isOwner);
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // The welcome page (0) and the done page (last) show no dots. A step at
                    // position p lights dot p - 1. For example, with the avatar step present,
                    // position 3 (introduction) lights dot index 2, the third of five.
                    if (position == 0 || position == (hasCustomAvatar ? 5 : 6)) {
                        dotsIndicator.setVisibility(GONE);
                    } else {
                        dotsIndicator.setVisibility(VISIBLE);
                        dotsIndicator.setSelectedIndex(position - 1);
                    }
                    // Every page change closes the soft keyboard, so a keyboard opened for the
                    // introduction editor does not stay up on other pages.
                    ClickGuard.hideKeyboard(dotsIndicator);
                    currentPage = position;
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            addView(pager);

            // One dot per step page: the page count minus the welcome page and the done page.
            dotsIndicator = new PageDotsView(getContext(), hasCustomAvatar ? 4 : 5);
            dotsIndicator.setDotSpacing(UiUtils.dpToPxRounded(12));
            dotsIndicator.setDotSize(UiUtils.dpToPxRounded(6));
            addView(dotsIndicator);
            dotsIndicator.setVisibility(GONE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The container is always exactly pagerHeight tall, whatever the spec says. Measuring
            // the dots with 0 specs lets PageDotsView report its own computed size.
            int w = MeasureSpec.getSize(widthMeasureSpec),
                    h = pagerHeight;
            UiUtils.measureExact(pager, w, pagerHeight);
            dotsIndicator.measure(0, 0);
            setMeasuredDimension(w, h);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            UiUtils.layoutAt(pager, 0, 0);
            // The dots are centered horizontally, 16dp above the bottom edge. They draw above the
            // pager because they were added after it.
            UiUtils.layoutAt(dotsIndicator, (getMeasuredWidth() - dotsIndicator.getMeasuredWidth()) / 2, getMeasuredHeight() - dotsIndicator.getMeasuredHeight() - UiUtils.dpToPxRounded(16));
        }
    }

    /**
     * Minimized form of the guide, 56dp tall. It has an 8dp gradient strip on top and, below it, a
     * 48dp white row with the close button at the left, a centered title and small dots at the
     * right.
     */
    class BottomBar extends ViewGroup {

        private View backgroundView = new View(getContext());
        private TextView titleView;
        private ImageView closeButton;
        private PageDotsView dotsIndicator;

        public BottomBar(Context context) {
            super(context);

            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
            // 0x1a000000 is black at about 10% alpha. The strip darkens toward the bar, shading
            // the content just above it.
            gradientDrawable.setColors(new int[]{Color.TRANSPARENT, 0x1a000000});
            backgroundView.setBackground(gradientDrawable);
            addView(backgroundView);

            titleView = new TextView(getContext());
            titleView.setText("设置你的圈子");
            titleView.setTextColor(0xff117bfd);
            titleView.setTextSize(16);
            titleView.setBackgroundColor(Color.WHITE);
            titleView.setGravity(Gravity.CENTER);
            addView(titleView);

            int padding = UiUtils.dpToPxRounded(14);
            closeButton = new ImageView(getContext());
            closeButton.setImageResource(R.drawable.close_bg_theme);
            closeButton.setColorFilter(0xffa9a9a9);
            closeButton.setPadding(padding, padding, padding, padding);
            closeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ClickGuard.isFastClick()) return;
                    if (ClickGuard.isContextDestroyed(getContext())) return;
                    // Close ends the guide completely, the same as an outside tap while the bar is
                    // showing.
                    hideBottomBar();
                }
            });

            addView(closeButton);

            dotsIndicator = new PageDotsView(getContext(), hasCustomAvatar ? 4 : 5);
            dotsIndicator.setDotSpacing(UiUtils.dpToPxRounded(8));
            dotsIndicator.setDotSize(UiUtils.dpToPxRounded(4));
            addView(dotsIndicator);

            // Tapping anywhere else on the bar reopens the sheet. The bar slides down over 100ms,
            // then it is hidden and the sheet is revealed without restarting auto-scroll.
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ClickGuard.isFastClick()) return;
                    if (ClickGuard.isContextDestroyed(getContext())) return;
                    TranslateAnimation animation = new TranslateAnimation(0, 0, 0, UiUtils.dpToPx(56));
                    animation.setDuration(100);
                    // bottomBar is the outer field, which holds this same instance.
                    bottomBar.startAnimation(animation);
                    TalkUiManager.getInstance().postDelayed(new cn.fenbedex.corelib.core.BaseTask() {
                        @Override
                        public void execute() {
                            bottomBar.setVisibility(GONE);
                            animateReveal(false);
                        }
                    }, 100);
                }
            });
        }

        /**
         * Takes a dot index, not a pager position.
         */
        public void setSelectedPage(int index) {
            dotsIndicator.setSelectedIndex(index);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The height is fixed at 56dp: the 8dp gradient strip plus the 48dp row.
            int w = MeasureSpec.getSize(widthMeasureSpec),
                    h = UiUtils.dpToPxRounded(56);
            UiUtils.measureSquare(closeButton, UiUtils.dpToPxRounded(48));
            UiUtils.measureExact(titleView, w, UiUtils.dpToPxRounded(48));
            // The dots get a fixed 64dp by 48dp box, and PageDotsView.onDraw centers them inside
            // it. For example, five 4dp dots with 8dp gaps span 52dp and start 6dp in; four dots
            // span 40dp and start 12dp in. Vertically they sit 22dp from the top of the box.
            UiUtils.measureExact(dotsIndicator, UiUtils.dpToPxRounded(64), UiUtils.dpToPxRounded(48));
            UiUtils.measureExact(backgroundView, w, UiUtils.dpToPxRounded(8));
            setMeasuredDimension(w, h);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            UiUtils.layoutAt(backgroundView, 0, 0);
            // The close button and the title share the same origin. The close button was added
            // after the full-width title, so it draws over it and receives the touch first.
            UiUtils.layoutAt(closeButton, 0, UiUtils.dpToPxRounded(8));
            UiUtils.layoutAt(titleView, 0, UiUtils.dpToPxRounded(8));
            UiUtils.layoutAt(dotsIndicator, getMeasuredWidth() - dotsIndicator.getMeasuredWidth() - UiUtils.dpToPxRounded(16),
                    UiUtils.dpToPxRounded(8) + (UiUtils.dpToPxRounded(48) - dotsIndicator.getMeasuredHeight()) / 2);
        }
    }

    /**
     * ViewPager whose pages are built per position by the adapter below. Each step page gets a
     * callback that schedules an advance 400ms later, so completing or skipping a step moves the
     * guide on.
     */
    class PagerView extends ViewPager {

        private WelcomePage welcomePage;

        public PagerView(@NonNull Context context, boolean isOwner) {
            super(context);

            GradientDrawable bgDrawable = new GradientDrawable();
            bgDrawable.setColor(Color.WHITE);
            int dpRadius16 = UiUtils.dpToPxRounded(16);
            // Corner radii come in x/y pairs starting at top-left and going clockwise. Only the
            // two top corners get the 16dp radius, and the bottom stays square against the screen
            // edge.
            bgDrawable.setCornerRadii(new float[]{dpRadius16, dpRadius16, dpRadius16, dpRadius16, 0, 0, 0, 0});
            setBackground(bgDrawable);

            welcomePage = new WelcomePage(getContext(), isOwner);

            setAdapter(new PagerAdapter() {
                @Override
                public int getCount() {
                    // Must match the switch below: 6 positions (0 to 5) with no avatar step, or 7
                    // positions (0 to 6) with one.
                    return hasCustomAvatar ? 6 : 7;
                }

                @NonNull
                @Override
                public Object instantiateItem(@NonNull ViewGroup container, int position) {
                    // Only the welcome page is kept and reused. Every other page is built fresh
                    // whenever the ViewPager instantiates its position. A page that leaves the
                    // offscreen window and comes back therefore starts over, and the cover page
                    // fetches its list again.
                    FrameLayout view = null;
                    if (hasCustomAvatar) {
                        switch (position) {
                            case 0:
                                view = welcomePage;
                                break;
                            case 1:
                                view = new CoverPage(getContext(), new cn.fenbedex.corelib.core.ResultCallback() {
                                    @Override
                                    public void onResult(Object msg) {
                                        PagerView.this.scheduleAutoScroll(400);
                                    }
                                });
                                break;
                            case 2:
                                view = new IntroPage(getContext(), new cn.fenbedex.corelib.core.ResultCallback() {
                                    @Override
                                    public void onResult(Object msg) {
                                        PagerView.this.scheduleAutoScroll(400);
                                    }
                                });
                                break;
                            case 3:
                                view = new ThemeSettingPage(getContext(), new cn.fenbedex.corelib.core.ResultCallback() {
                                    @Override
                                    public void onResult(Object msg) {
                                        PagerView.this.scheduleAutoScroll(400);
                                    }
                                });
                                break;
                            case 4:
                                view = new InviteMembersPage(getContext(), new cn.fenbedex.corelib.core.ResultCallback() {
                                    @Override
                                    public void onResult(Object msg) {
                                        PagerView.this.scheduleAutoScroll(400);
                                    }
                                });
                                break;
                            case 5:
                                view = new AllDonePage(getContext());
                                break;
                        }
                    } else {
                        switch (position) {
                            case 0:
                                view = welcomePage;
                                break;
                            case 1:
                                view = new AvatarPage(getContext(), new cn.fenbedex.corelib.core.ResultCallback() {
                                    @Override
                                    public void onResult(Object msg) {
                                        PagerView.this.scheduleAutoScroll(400);
                                    }
                                });
                                break;
                            case 2:
                                view = new CoverPage(getContext(), new cn.fenbedex.corelib.core.ResultCallback() {
                                    @Override
                                    public void onResult(Object msg) {
                                        PagerView.this.scheduleAutoScroll(400);
                                    }
                                });
                                break;
                            case 3:
                                view = new IntroPage(getContext(), new cn.fenbedex.corelib.core.ResultCallback() {
                                    @Override
                                    public void onResult(Object msg) {
                                        PagerView.this.scheduleAutoScroll(400);
                                    }
                                });
                                break;
                            case 4:
                                view = new ThemeSettingPage(getContext(), new cn.fenbedex.corelib.core.ResultCallback() {
                                    @Override
                                    public void onResult(Object msg) {
                                        PagerView.this.scheduleAutoScroll(400);
                                    }
                                });
                                break;
                            case 5:
                                view = new InviteMembersPage(getContext(), new cn.fenbedex.corelib.core.ResultCallback() {
                                    @Override
                                    public void onResult(Object msg) {
                                        PagerView.this.scheduleAutoScroll(400);
                                    }
                                });
                                break;
                            case 6:
                                view = new AllDonePage(getContext());
                                break;
                        }
                    }
                    // The page is added to the pager itself, which is the ViewGroup that the
                    // ViewPager passes in as container.
                    addView(view);
                    return view;
                }

                @Override
                public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                    // Undoes the addView above. The welcome page instance survives removal and can
                    // be added again later.
                    removeView((View) object);
                }

                @Override
                public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                    return view == object;
                }
            });

            // Any page change, manual or automatic, cancels a pending advance. A swipe made while
            // an advance is waiting therefore does not lead to a second page being skipped.
            addOnPageChangeListener(new SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    removeCallbacks(autoScrollTask);
                }
            });
        }

        /**
         * Posts one advance after delay ms unless the pager is already on its last page. The
         * last-page check happens when the advance is scheduled, not when it fires.
         */
        public void scheduleAutoScroll(long delay) {
            if (getCurrentItem() == getAdapter().getCount() - 1) return;
            postDelayed(autoScrollTask, delay);
        }

        /**
         * Shared by every scheduled advance, so removeCallbacks with this one instance cancels any
         * that are pending.
         */
        public Runnable autoScrollTask = new Runnable() {
            @Override
            public void run() {
                PagerView.this.setCurrentItem(PagerView.this.getCurrentItem() + 1);
            }
        };
    }

    /**
     * First page: a fixed title, a celebration image, the main message and a hint, stacked and
     * centered horizontally.
     */
    class WelcomePage extends FrameLayout {

        private TextView titleView = new TextView(getContext());
        private ImageView celebrateIcon;
        private TextView messageView;
        private TextView hintView;

        public WelcomePage(Context context, boolean isOwner) {
            super(context);

            titleView.setTextSize(20);
            titleView.setTextColor(0xff424242);
            titleView.setText("欢迎进圈");
            addView(titleView);

            celebrateIcon = new ImageView(getContext());
            celebrateIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            celebrateIcon.setImageResource(R.drawable.celebrate_icon);
            addView(celebrateIcon);

            messageView = new TextView(getContext());
            messageView.setText("恭喜你成为圈主！");
            messageView.setTextColor(getResources().getColor(R.color.theme_color));
            messageView.setTextSize(20);
            messageView.setSingleLine();
            messageView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            messageView.setGravity(Gravity.CENTER_HORIZONTAL);
            addView(messageView);

            hintView = new TextView(getContext());
            hintView.setTextSize(14);
            hintView.setTextColor(0xff808080);
            hintView.setText("继续配置背景、主题、简介和邀请成员吧～");
            addView(hintView);

            if (isOwner) {
                messageView.setText("恭喜你成为圈主！");
            }
        }

        public void setMessage(String message) {
            messageView.setText(message);
            messageView.requestLayout();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec),
                    h = MeasureSpec.getSize(heightMeasureSpec);

            titleView.measure(0, 0);
            UiUtils.measureExact(celebrateIcon, UiUtils.dpToPxRounded(105), UiUtils.dpToPxRounded(35));
            // The message gets an exact width of the page minus 16dp per side and is single-line
            // with a middle ellipsis, so long text is cut in the middle instead of wrapping.
            messageView.measure(MeasureSpec.makeMeasureSpec(w - UiUtils.dpToPxRounded(32), MeasureSpec.EXACTLY), 0);
            hintView.measure(0, 0);
            setMeasuredDimension(w, h);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            UiUtils.layoutAt(titleView, UiUtils.dpToPxRounded(16), UiUtils.dpToPxRounded(16));
            UiUtils.layoutAt(celebrateIcon, (getMeasuredWidth() - celebrateIcon.getMeasuredWidth()) / 2, UiUtils.dpToPxRounded(93));
            // Each block is placed from the bottom of the one above it: the image at 93dp, the
            // message 27dp below the image, the hint 8dp below the message.
            UiUtils.layoutAt(messageView, (getMeasuredWidth() - messageView.getMeasuredWidth()) / 2, celebrateIcon.getBottom() + UiUtils.dpToPxRounded(27));
            UiUtils.layoutAt(hintView, (getMeasuredWidth() - hintView.getMeasuredWidth()) / 2, messageView.getBottom() + UiUtils.dpToPxRounded(8));
        }
    }

    /**
     * Common frame for step pages: a bold title at top-left, a close button at top-right that acts
     * like the outside tap, and a centered skip button 48dp above the bottom. Subclasses set the
     * title text, wire skipButton, and call super.onMeasure and super.onLayout before placing
     * their own children.
     */
    class BasePage extends FrameLayout {

        protected TextView titleView = new TextView(getContext());
        protected TextView skipButton;

        private ImageView closeButton;

        public BasePage(@NonNull Context context) {
            super(context);

            titleView.setTextSize(20);
            titleView.setTextColor(0xff424242);
            titleView.getPaint().setFakeBoldText(true);
            addView(titleView);
            int pad = UiUtils.dpToPxRounded(8);
            closeButton = new ImageView(getContext());
            closeButton.setImageResource(R.drawable.close_dialog);
            // DebouncedClickListener filters rapid repeats before onSafeClick runs.
            closeButton.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSafeClick(View v) {
                    // From an open sheet this reaches animateDismiss, which shrinks the guide to
                    // the bottom bar unless this is the last page.
                    toggleVisibility();
                }
            });
            closeButton.setPadding(pad, pad, pad, pad);
            addView(closeButton);

            skipButton = new TextView(getContext());
            skipButton.setTextColor(0xffa0a0a0);
            skipButton.setTextSize(14);
            skipButton.setText("跳过");
            skipButton.setGravity(Gravity.CENTER);
            addView(skipButton);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec),
                    h = MeasureSpec.getSize(heightMeasureSpec);
            titleView.measure(0, 0);
            UiUtils.measureExact(this.skipButton, UiUtils.dpToPxRounded(64), UiUtils.dpToPxRounded(32));
            UiUtils.measureSquare(closeButton, UiUtils.dpToPxRounded(40));
            setMeasuredDimension(w, h);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            UiUtils.layoutAt(titleView, UiUtils.dpToPxRounded(16), UiUtils.dpToPxRounded(16));
            UiUtils.layoutAt(closeButton, getMeasuredWidth() - closeButton.getMeasuredWidth() - UiUtils.dpToPxRounded(8), UiUtils.dpToPxRounded(8));
            // The skip button is 64dp by 32dp, centered, with its bottom 48dp above the page
            // bottom.
            UiUtils.layoutAt(skipButton, (getMeasuredWidth() - skipButton.getMeasuredWidth()) / 2, getMeasuredHeight() - skipButton.getMeasuredHeight() - UiUtils.dpToPxRounded(48));
        }
    }

    // 添加封面照片 Page
    class CoverPage extends BasePage {

        /**
         * Advance hook from the pager. It is called with "" on skip and with null after a cover
         * has been saved.
         */
        private cn.fenbedex.corelib.core.ResultCallback callback;
        private GradientDrawable saveBackground;
        private TextView saveButton;
        private UploadButton uploadButton;
        private TextView hintText;

        /**
         * Covers in the order the server returns them. Every entry becomes a child view, but the
         * layout below places only indices 0 to 4.
         */
        private ArrayList<CoverOption> coverList = new ArrayList<>();
        private int selectedIndex = -1;
        /**
         * Stays empty until a cover is tapped, and while it is empty the save button does nothing.
         */
        private String selectedUrl = "";

        public CoverPage(@NonNull Context context, cn.fenbedex.corelib.core.ResultCallback result) {
            super(context);
            callback = result;
            titleView.setText("添加封面照片");

            skipButton.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSafeClick(View v) {
                    // Skip advances without saving anything.
                    callback.onResult("");
                }
            });

            // The button starts as a grey rounded pill with grey text. A CoverOption click changes
            // the same drawable to a blue gradient and turns the text white, showing that saving
            // is now possible.
            saveBackground = new GradientDrawable();
            saveBackground.setColor(0xfff5f5f5);
            int dpRadius = UiUtils.dpToPxRounded(16);
            saveBackground.setCornerRadii(new float[]{dpRadius, dpRadius, dpRadius, dpRadius, dpRadius, dpRadius, dpRadius, dpRadius});

            saveButton = new TextView(getContext());
            saveButton.setTextSize(16);
            saveButton.setTextColor(0xffcccccc);
            saveButton.setText("保存");
            saveButton.setBackground(saveBackground);
            saveButton.setGravity(Gravity.CENTER);
            saveButton.setPadding(0, UiUtils.dpToPxRounded(4), 0, UiUtils.dpToPxRounded(4));
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no cover selected, the tap is ignored.
                    if (StringUtils.isNotEmpty(selectedUrl)) {
                        saveCover(selectedUrl);
                    }
                }
            });

            addView(saveButton);

            // Fetches the default cover list asynchronously. On an error, a null body or no "list"
            // array, no covers appear and only the upload button can be used. Each string becomes
            // a CoverOption carrying its list index, and an entry that getString rejects is
            // skipped.
            ApiClient.get("https://chatbot.api.groupapp.example/group/default/background/list", new ApiClient.ResultCallback() {
                @Override
                public void onResult(Exception e, String data) {
                    if (e != null || data == null) return;
                    JSONArray list = ClickGuard.parseObject(data).optJSONArray("list");
                    if (list == null) return;
                    for (int i = 0; i < list.length(); i++) {
                        try {
                            String url = list.getString(i);
                            CoverOption option = new CoverOption(getContext(), url, i);
                            coverList.add(option);
                            // addView triggers a new layout pass. That is how covers arriving
                            // after the first layout still get measured and placed.
                            addView(option);
                        } catch (JSONException ignored) {
                        }
                    }
                }
            });

            uploadButton = new UploadButton(getContext());
            addView(uploadButton);

            uploadButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only CAMERA is checked, but camera and storage permissions are both
                    // requested. After the request nothing else happens, so the user must tap
                    // again once permission is granted. getContext() must be an Activity for the
                    // cast to work.
                    if (!hasPermission(Manifest.permission.CAMERA)) {
                        ActivityCompat.requestPermissions((Activity) getContext(),
                                new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                8);
                    } else {
                        // The progress indicator shown here is hidden in saveCover's result
                        // callback after the upload has been saved.
                        TalkUiManager.getInstance().showProgress();
                        MediaUploader.getInstance().pickImage(getContext(), new ImageSelectCallback() {
                            @Override
                            public boolean isCompressEnabled() {
                                return true;
                            }

                            @Override
                            public void onResult(String url) {
                                // The uploaded image's address is saved straight away; no separate
                                // save tap is needed.
                                saveCover(url);
                            }

                            @Override
                            public void onSelected(String imagePath) {

                            }
                        }, defaultBackgroundUrl);
                    }
                }
            });

            hintText = new TextView(getContext());
            hintText.setTextSize(14);
            hintText.setTextColor(0xffa6a6a6);
            hintText.setText("设置封面照片。你可以随时在圈子里修改封面照片。");
            addView(hintText);
        }

        /**
         * Writes the local model first, then sends the change. A non-null server message is shown
         * as a toast. After notifying listeners, refreshing the main view and resetting the
         * current group, it waits 500ms before calling callback. That callback then waits another
         * 400ms before the pager advances.
         */
        public void saveCover(String url) {
            groupInfo.background = url;
            FansGroupManager.getInstance().updateBackground(url, groupInfo.groupId, new cn.fenbedex.corelib.core.ResultCallback<String>() {
                @Override
                public void onResult(String msg) {
                    TalkUiManager.getInstance().hideProgress();
                    if (msg != null) {
                        TalkUiManager.getInstance().showResultToast(msg);
                    }
                    groupInfo.notifyChanged();
                    TalkUiManager.getInstance().container.getMainView().refresh();
                    FansGroupManager.getInstance().resetCurrentGroup();
                    TalkUiManager.getInstance().postDelayed(new cn.fenbedex.corelib.core.BaseTask() {
                        @Override
                        public void execute() {
                            callback.onResult(null);
                        }
                    }, 500);
                }
            });
        }

        /**
         * True only when the permission is currently granted to this context.
         */
        private boolean hasPermission(@NonNull String permission) {
            return ActivityCompat.checkSelfPermission(getContext(), permission)
                    == PackageManager.PERMISSION_GRANTED;
        }


        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int w = MeasureSpec.getSize(widthMeasureSpec), h = MeasureSpec.getSize(heightMeasureSpec);
            // Three equal cells per row: 16dp margins on both sides and two 2dp gaps. On a
            // 360dp-wide page each cell is (360 - 36) / 3 = 108dp wide, with a fixed height of
            // 70dp.
            int unitWidth = (w - UiUtils.dpToPxRounded(16 * 2 + 2 * 2)) / 3;
            int unitHeight = UiUtils.dpToPxRounded(70);
            UiUtils.measureExact(uploadButton, unitWidth, unitHeight);
            hintText.measure(0, 0);
            if (coverList.size() != 0) {
                for (int i = 0; i < coverList.size(); i++) {
                    UiUtils.measureExact(coverList.get(i), unitWidth, unitHeight);
                }
            }

            UiUtils.measureExact(saveButton, w - UiUtils.dpToPxRounded(32), UiUtils.dpToPxRounded(38));

            setMeasuredDimension(w, h);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);

            UiUtils.layoutAt(hintText, UiUtils.dpToPxRounded(16), titleView.getBottom() + UiUtils.dpToPxRounded(4));
            UiUtils.layoutAt(uploadButton, UiUtils.dpToPxRounded(16), titleView.getBottom() + UiUtils.dpToPxRounded(44));
            // Row one starts right after the upload button, and each cover follows the one before
            // it with a 2dp gap.
            int top = titleView.getBottom() + UiUtils.dpToPxRounded(44), left = uploadButton.getRight();
            if (coverList.size() != 0) {
                // The first row holds the upload button and two covers, and the second row holds
                // three more. Layout reads at most coverList entries 0 to 4, and any later covers
                // are added but never placed.
                for (int i = 0; i < 2 && i < coverList.size(); i++) {
                    CoverOption option = coverList.get(i);
                    UiUtils.layoutAt(option, left + UiUtils.dpToPxRounded(2), top);
                    left = option.getRight();
                }
                // Row two starts back at the left margin, 2dp below row one.
                top = uploadButton.getBottom() + UiUtils.dpToPxRounded(2);
                left = UiUtils.dpToPxRounded(16);
                for (int i = 2; i < 5 && i < coverList.size(); i++) {
                    CoverOption option = coverList.get(i);
                    UiUtils.layoutAt(option, left, top);
                    left = option.getRight() + UiUtils.dpToPxRounded(2);
                }
            }
            // The save button sits a fixed 174dp below the hint text, which leaves room for both
            // 70dp rows however many covers have loaded.
            UiUtils.layoutAt(saveButton, UiUtils.dpToPxRounded(16), hintText.getBottom() + UiUtils.dpToPxRounded(174));
        }

        /**
         * One tappable cover thumbnail that draws a 3dp theme-coloured frame while checked.
         * Together, the options act as a single-choice group.
         */
        class CoverOption extends FrameLayout implements Checkable {

            private boolean checked = false;
            private ImageView coverImage = new ImageView(getContext());

            private Paint borderPaint;

            public CoverOption(@NonNull Context context, String url, int index) {
                super(context);

                // The image loads asynchronously with a placeholder into a child that fills the
                // whole option.
                ImageLoadHelper.loadImageWithPlaceholder(coverImage, url);
                addView(coverImage);
                setBackgroundResource(R.drawable.group_guide_bg_pick);

                borderPaint = new Paint();
                borderPaint.setStrokeWidth(UiUtils.dpToPxRounded(3));
                borderPaint.setStyle(Paint.Style.STROKE);
                borderPaint.setColor(getResources().getColor(R.color.theme_color));

                setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap on the cover that is already checked is ignored, so tapping it
                        // again cannot clear the selection.
                        if (!checked) {
                            toggle();
                        } else {
                            return;
                        }

                        // Unchecks every other option, so at most one cover stays checked.
                        for (CoverOption coverOption : coverList) {
                            if (coverOption != CoverOption.this) {
                                coverOption.setChecked(false);
                            }
                        }

                        saveButton.setTextColor(Color.WHITE);
                        saveBackground.setColors(new int[]{0xff18a5ff, 0xff117bfd});
                        saveBackground.setOrientation(GradientDrawable.Orientation.RIGHT_LEFT);

                        selectedIndex = index;
                        // This address is what the save button sends later.
                        selectedUrl = url;
                    }
                });
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                int w = MeasureSpec.getSize(widthMeasureSpec), h = MeasureSpec.getSize(heightMeasureSpec);
                UiUtils.measureExact(coverImage, w, h);
                setMeasuredDimension(w, h);
            }

            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                super.onLayout(changed, l, t, r, b);
                UiUtils.layoutAt(coverImage, 0, 0);
            }

            @Override
            public void draw(Canvas canvas) {
                super.draw(canvas);

                // The frame is drawn after super.draw, so it sits above both the background and
                // the cover image. The stroke is centered on the edges, so about half of its 3dp
                // width falls outside the view's bounds.
                if (checked) {
                    canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), borderPaint);
                }
            }

            @Override
            public void setChecked(boolean checked) {
                // invalidate redraws the option, so the frame appears or disappears immediately.
                this.checked = checked;
                invalidate();
            }

            @Override
            public boolean isChecked() {
                return checked;
            }

            @Override
            public void toggle() {
                this.setChecked(!this.checked);
            }
        }
    }

    /**
     * Grey tile with a 30dp camera icon above a label, the pair centered vertically as one block.
     */
    class UploadButton extends FrameLayout {

        private ImageView icon;
        private TextView label;

        public UploadButton(@NonNull Context context) {
            super(context);
            setBackgroundColor(0xfff5f5f5);

            icon = new ImageView(getContext());
            icon.setImageResource(R.drawable.upload_pic_camera);
            addView(icon);

            label = new TextView(getContext());
            label.setText("上传图片");
            label.setTextColor(0xff424242);
            label.setTextSize(12);
            addView(label);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int w = MeasureSpec.getSize(widthMeasureSpec), h = MeasureSpec.getSize(heightMeasureSpec);
            UiUtils.measureExact(icon, UiUtils.dpToPxRounded(30), UiUtils.dpToPxRounded(30));
            label.measure(0, 0);
            setMeasuredDimension(w, h);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            int totalHeight = icon.getMeasuredHeight() + label.getMeasuredHeight();
            // Example: on a 70dp tile with a 30dp icon and a 16dp label, the icon's top is (70 -
            // 46) / 2 = 12dp, and the label starts at the icon's bottom, 42dp.
            UiUtils.alignHorizontally(icon, this, (getMeasuredHeight() - totalHeight) / 2);
            UiUtils.alignHorizontally(label, this, icon.getBottom());
        }
    }

    // 群头像设置 Page
    class AvatarPage extends BasePage {

        /**
         * Called with null once an uploaded avatar has been saved. It is the only callback this
         * page has.
         */
        private cn.fenbedex.corelib.core.ResultCallback callback;
        private TextView descText;
        private ImageView avatarImage;
        private ImageView cameraIcon;
        private TextView actionText;
        /**
         * Used both for the measured square and for the circle-crop size, so the cropped image
         * matches the view.
         */
        private int avatarSize = UiUtils.dpToPxRounded(90);

        public AvatarPage(@NonNull Context context, cn.fenbedex.corelib.core.ResultCallback result) {
            super(context);
            callback = result;
            titleView.setText("添加圈子头像");
            // With skip hidden, this step is passed only by uploading an avatar or by swiping.
            skipButton.setVisibility(GONE);

            descText = new TextView(getContext());
            descText.setTextSize(14);
            descText.setTextColor(0xffa6a6a6);
            descText.setText("设置圈子头像。你可以随时在圈子里修改圈子头像。");
            addView(descText);

            avatarImage = new ImageView(getContext());
            avatarImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            avatarImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same permission flow as the cover upload: check only the camera, request
                    // both, and require a second tap once granted.
                    if (!hasPermission(Manifest.permission.CAMERA)) {
                        ActivityCompat.requestPermissions((Activity) getContext(),
                                new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                8);
                    } else {
                        TalkUiManager.getInstance().showProgress();
                        MediaUploader.getInstance().pickImage(getContext(), new ImageSelectCallback() {
                            @Override
                            public boolean isCompressEnabled() {
                                return true;
                            }

                            @Override
                            public void onResult(String url) {
                                // The model changes before the request, so loadAvatar in the
                                // response callback already reads the new address.
                                groupInfo.avatar = url;
                                FansGroupManager.getInstance().updateAvatar(url, groupInfo.groupId, new cn.fenbedex.corelib.core.ResultCallback<String>() {
                                    @Override
                                    public void onResult(String msg) {
                                        TalkUiManager.getInstance().hideProgress();
                                        if (msg != null) {
                                            TalkUiManager.getInstance().showResultToast(msg);
                                        }
                                        groupInfo.notifyChanged();
                                        // Reloads the image so the page shows the uploaded avatar
                                        // cropped to a circle.
                                        loadAvatar();
                                        TalkUiManager.getInstance().container.getMainView().refresh();
                                        FansGroupManager.getInstance().resetCurrentGroup();
                                        TalkUiManager.getInstance().postDelayed(new cn.fenbedex.corelib.core.BaseTask() {
                                            @Override
                                            public void execute() {
                                                callback.onResult(null);
                                            }
                                        }, 500);
                                    }
                                });
                            }

                            @Override
                            public void onSelected(String imagePath) {

                            }
                        }, defaultBackgroundUrl);
                    }
                }
            });
            addView(avatarImage);

            cameraIcon = new ImageView(getContext());
            cameraIcon.setImageResource(R.drawable.icon_camera_group_avatar);
            addView(cameraIcon);

            actionText = new TextView(getContext());
            actionText.setTextSize(12);
            actionText.setTextColor(0xff808080);
            actionText.setText("点击修改头像");
            addView(actionText);

            loadAvatar();
        }

        /**
         * Glide loads whatever groupInfo.avatar currently holds and crops it to a circle at
         * avatarSize.
         */
        private void loadAvatar() {
            Glide.with(getContext()).load(groupInfo.avatar)
                    .apply(new RequestOptions()
                            .transform(new CircleCropTransformation(getContext(), avatarSize))).into(avatarImage);
        }

        private boolean hasPermission(@NonNull String permission) {
            return ActivityCompat.checkSelfPermission(getContext(), permission)
                    == PackageManager.PERMISSION_GRANTED;
        }


        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int w = MeasureSpec.getSize(widthMeasureSpec), h = MeasureSpec.getSize(heightMeasureSpec);
            descText.measure(0, 0);
            UiUtils.measureSquare(avatarImage, avatarSize);
            UiUtils.measureSquare(cameraIcon, UiUtils.dpToPxRounded(26));
            actionText.measure(0, 0);
            setMeasuredDimension(w, h);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);

            UiUtils.layoutAt(descText, titleView.getLeft(), titleView.getBottom() + UiUtils.dpToPxRounded(4));
            // The avatar sits in the exact center of the page. The camera badge is pinned inside
            // its bottom-right corner and drawn over it because it was added afterward.
            UiUtils.centerIn(avatarImage, this);
            UiUtils.layoutAt(cameraIcon, avatarImage.getRight() - cameraIcon.getMeasuredWidth(), avatarImage.getBottom() - cameraIcon.getMeasuredHeight());
            UiUtils.alignHorizontally(actionText, this, avatarImage.getBottom() + UiUtils.dpToPxRounded(12));
        }
    }

    // 简介设置 Page
    class IntroPage extends BasePage {

        /**
         * Called with "" on skip or on empty text, and with the server message after a save.
         */
        private cn.fenbedex.corelib.core.ResultCallback callback;
        private EditText introEdit;
        private TextView nextButton;

        public IntroPage(@NonNull Context context, cn.fenbedex.corelib.core.ResultCallback result) {
            super(context);
            callback = result;

            titleView.setText("介绍你的圈子");
            skipButton.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSafeClick(View v) {
                    callback.onResult("");
                }
            });

            introEdit = new EditText(getContext());
            introEdit.setTextSize(19);
            introEdit.setHintTextColor(0xffcdcdcd);
            introEdit.setTextColor(0xff424242);
            // The hint starts with the group name.
            introEdit.setHint(groupInfo.name + " 是...");
            introEdit.setGravity(Gravity.TOP | Gravity.LEFT);
            introEdit.setPadding(UiUtils.dpToPxRounded(16), UiUtils.dpToPxRounded(8), UiUtils.dpToPxRounded(16), UiUtils.dpToPxRounded(8));
            introEdit.setBackgroundResource(R.drawable.radius_f7f7f7_4);
            introEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Skip and next swap so that only one of them shows. Empty text shows skip;
                    // any text shows next, relabelled from its initial text.
                    if (introEdit.getText().length() == 0) {
                        nextButton.setVisibility(GONE);
                        skipButton.setVisibility(VISIBLE);
                    } else {
                        nextButton.setVisibility(VISIBLE);
                        skipButton.setVisibility(GONE);
                        nextButton.setText("写好了");
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            addView(introEdit);

            nextButton = new TextView(getContext());
            nextButton.setTextColor(0xffffffff);
            nextButton.setText("下一步");
            nextButton.setTextSize(16);
            nextButton.setGravity(Gravity.CENTER);
            // Hidden until the first character is typed.
            nextButton.setVisibility(GONE);
            nextButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ClickGuard.isFastClick()) return;
                    if (ClickGuard.isContextDestroyed(getContext())) return;
                    // The keyboard is closed before the save starts.
                    ClickGuard.hideKeyboard(introEdit);
                    final String desc = introEdit.getText().toString();
                    // Text is normally present whenever next is visible, but empty text still
                    // advances the same way skip does.
                    if (!desc.isEmpty()) {
                        TalkUiManager.getInstance().showProgress();
                        FansGroupManager.getInstance().updateDesc(desc, groupInfo.groupId, new cn.fenbedex.corelib.core.ResultCallback<String>() {
                            @Override
                            public void onResult(String msg) {
                                TalkUiManager.getInstance().hideProgress();
                                // The description is stored locally once the response arrives,
                                // whatever msg holds. msg is then passed to the callback, which
                                // only schedules the advance.
                                groupInfo.description = desc;
                                groupInfo.notifyChanged();
                                callback.onResult(msg);
                                TalkUiManager.getInstance().showDarkToast("设置成功");
                            }
                        });
                    } else {
                        callback.onResult("");
                    }
                }
            });
            addView(nextButton);

            UiUtils.setRoundedBackground(nextButton, 0xff117bfd, UiUtils.dpToPxRounded(4));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int w = MeasureSpec.getSize(widthMeasureSpec), h = MeasureSpec.getSize(heightMeasureSpec);
            // The editor spans the page minus 16dp per side at a fixed 94dp height. The next
            // button is 96dp by 36dp, centered 48dp below it.
            UiUtils.measureExact(introEdit, w - UiUtils.dpToPxRounded(32), UiUtils.dpToPxRounded(94));
            UiUtils.measureExact(nextButton, UiUtils.dpToPxRounded(96), UiUtils.dpToPxRounded(36));
            setMeasuredDimension(w, h);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            UiUtils.layoutAt(introEdit, (getMeasuredWidth() - introEdit.getMeasuredWidth()) / 2, titleView.getBottom() + UiUtils.dpToPxRounded(44));
            UiUtils.layoutAt(nextButton, (getMeasuredWidth() - nextButton.getMeasuredWidth()) / 2, introEdit.getBottom() + UiUtils.dpToPxRounded(48));
        }
    }

    // 群主题设置 Page
    class ThemeSettingPage extends BasePage {

        /**
         * Only skip calls this. Picking a colour reports through colorChangeListener and leaves
         * the page where it is.
         */
        private cn.fenbedex.corelib.core.ResultCallback callback;
        private WaRecycleView<ColorOption> colorList;

        public ThemeSettingPage(@NonNull Context context, cn.fenbedex.corelib.core.ResultCallback result) {
            super(context);
            callback = result;
            titleView.setText("选择圈子的颜色");
            skipButton.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSafeClick(View v) {
                    callback.onResult("");
                }
            });

            colorList = new WaRecycleView<ColorOption>(getContext()) {
                @Override
                protected WaBaseRecycleItem getItemView(ViewGroup parent, int viewType) {
                    return new Item(getContext());
                }
            };
            // Four columns, so the eight options form two rows.
            colorList.setLayoutManager(new GridLayoutManager(getContext(), 4));
            colorList.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    outRect.bottom = UiUtils.dpToPxRounded(24);
                    // Equal left and right offsets center each 50dp circle in its quarter of the
                    // list width. For example, a 312dp-wide list gives 78dp columns and (78 - 50)
                    // / 2 = 14dp on each side. Every item also gets 24dp below it.
                    outRect.right = outRect.left = (parent.getMeasuredWidth() / 4 - UiUtils.dpToPxRounded(50)) / 2;
                }
            });
            addView(colorList);

            // Each pair is a fill colour for the circle and a text colour for the sample letters
            // drawn on top of it.
            colorList.getAdapter().addAll(Arrays.asList(new ColorOption(0xffffe3e3, 0xfffe6199),
                    new ColorOption(0xffebfee9, 0xff79c9a1),
                    new ColorOption(0xffd4c6ec, 0xff7402c2),
                    new ColorOption(0xff5fcae0, 0xff00657a),
                    new ColorOption(0xff4267b2, 0xffffffff),
                    new ColorOption(0xffeab06a, 0xff040404),
                    new ColorOption(0xff746fa4, 0xfff7c48f),
                    new ColorOption(0xff1d1e1f, 0xff5dd2d1)
            ));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int w = MeasureSpec.getSize(widthMeasureSpec), h = MeasureSpec.getSize(heightMeasureSpec);
            // The grid has 24dp margins on each side and a fixed 128dp height.
            UiUtils.measureExact(colorList, w - UiUtils.dpToPxRounded(48), UiUtils.dpToPxRounded(128));
            setMeasuredDimension(w, h);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            UiUtils.layoutAt(colorList, UiUtils.dpToPxRounded(24), titleView.getBottom() + UiUtils.dpToPxRounded(44));
        }

        /**
         * One colour swatch: a 50dp circle in fillColor with the sample text centered on it in
         * textColor.
         */
        class Item extends WaBaseRecycleItem<ColorOption> {

            private TextView mView;
            private Paint mPaint;

            public Item(@NonNull Context context) {
                super(context);

                // Setting a background, even a transparent one, clears a ViewGroup's will-not-draw
                // flag, so onDraw below actually runs.
                setBackgroundColor(Color.TRANSPARENT);

                mView = new TextView(getContext());
                mView.setTextSize(20);
                mView.setText("Aa");
                addView(mView);

                mPaint = new Paint();
                mPaint.setAntiAlias(true);
                // Placeholder colour until onModelChanged applies the option's fill.
                mPaint.setColor(Color.RED);

                setOnItemClickListener(new WaRecycleView.OnItemClickListener<ColorOption>() {
                    @Override
                    public void onItemClick(ColorOption colorOption, View v) {
                        // Passes the colour pair straight to the listener set on the root view.
                        colorChangeListener.onResult(colorOption.fillColor, colorOption.textColor);
                    }
                });
            }

            @Override
            protected void onModelChanged(ColorOption colorOption) {
                mView.setTextColor(colorOption.textColor);
                mPaint.setColor(colorOption.fillColor);
                invalidate();
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                mView.measure(0, 0);
                // A fixed 50dp square whatever the spec says; the decoration's margin formula
                // relies on this size.
                setMeasuredDimension(UiUtils.dpToPxRounded(50), UiUtils.dpToPxRounded(50));
            }

            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                UiUtils.layoutAt(mView, (getMeasuredWidth() - mView.getMeasuredWidth()) / 2,
                        (getMeasuredHeight() - mView.getMeasuredHeight()) / 2);
            }

            @Override
            protected void onDraw(Canvas canvas) {
                // The oval fills the whole square, so it is a circle. It is drawn in onDraw,
                // before the children, so the text stays on top.
                canvas.drawOval(new RectF(0, 0, getMeasuredWidth(), getMeasuredHeight()), mPaint);
            }
        }

        /**
         * Plain pair of ARGB ints, handed to the adapter and on to colorChangeListener.
         */
        class ColorOption {
            int fillColor;
            int textColor;

            public ColorOption(int fillColor, int textColor) {
                this.fillColor = fillColor;
                this.textColor = textColor;
            }
        }
    }

    /**
     * Share step: buttons laid out in two rows of three cells, with the sixth button hidden. Every
     * click on a button, after a 4-second delay, advances the pager; skip advances through the
     * callback.
     */
    class InviteMembersPage extends BasePage implements OnClickListener {

        private cn.fenbedex.corelib.core.ResultCallback callback;
        private ImageView wechatFriendButton;
        private ImageView wechatMomentsButton;
        private ImageView qqFriendButton;
        private ImageView qqZoneButton;
        private ImageView sinaWeiboButton;
        private ImageView contactsButton;

        public InviteMembersPage(@NonNull Context context, cn.fenbedex.corelib.core.ResultCallback result) {
            super(context);
            callback = result;
            titleView.setText("邀请成员");
            skipButton.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSafeClick(View v) {
                    callback.onResult("");
                }
            });

            wechatFriendButton = new ImageView(getContext());
            wechatFriendButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            wechatFriendButton.setImageResource(R.drawable.share_item_wechat_contacts_60);
            addView(wechatFriendButton);

            wechatMomentsButton = new ImageView(getContext());
            wechatMomentsButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            wechatMomentsButton.setImageResource(R.drawable.share_item_wechat_moments_60);
            addView(wechatMomentsButton);

            qqFriendButton = new ImageView(getContext());
            qqFriendButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            qqFriendButton.setImageResource(R.drawable.share_item_qq_contacts_60);
            addView(qqFriendButton);

            qqZoneButton = new ImageView(getContext());
            qqZoneButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            qqZoneButton.setImageResource(R.drawable.share_item_qq_zone_60);
            addView(qqZoneButton);

            sinaWeiboButton = new ImageView(getContext());
            sinaWeiboButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            sinaWeiboButton.setImageResource(R.drawable.share_item_sina_microblog_60);
            addView(sinaWeiboButton);

            contactsButton = new ImageView(getContext());
            contactsButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            contactsButton.setImageResource(R.drawable.share_item_contacts_60);
            contactsButton.setVisibility(GONE);
            addView(contactsButton);

            wechatFriendButton.setOnClickListener(this);
            wechatMomentsButton.setOnClickListener(this);
            qqFriendButton.setOnClickListener(this);
            qqZoneButton.setOnClickListener(this);
            sinaWeiboButton.setOnClickListener(this);
            contactsButton.setOnClickListener(this);

            // Runs each time the pager builds this page, not just once per guide.
            ShareManager2.getInstance().loadInstalledPackages();
            ShareManager2.getInstance().initWxApi();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int w = MeasureSpec.getSize(widthMeasureSpec), h = MeasureSpec.getSize(heightMeasureSpec);
            int size = UiUtils.dpToPxRounded(50);
            UiUtils.measureSquare(wechatMomentsButton, size);
            UiUtils.measureSquare(wechatFriendButton, size);
            UiUtils.measureSquare(qqFriendButton, size);
            UiUtils.measureSquare(qqZoneButton, size);
            UiUtils.measureSquare(sinaWeiboButton, size);
            UiUtils.measureSquare(contactsButton, size);
            setMeasuredDimension(w, h);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);

            UiUtils.layoutAt(titleView, UiUtils.dpToPxRounded(16), UiUtils.dpToPxRounded(16));
            // The cell width is (W - 80dp) / 3, and space is what a 50dp icon leaves of that
            // width. On a 360dp page this gives 93dp cells and 43dp of space, with icons at 61dp,
            // 154dp and 247dp from the left.
            int width = (getMeasuredWidth() - UiUtils.dpToPxRounded(16 * 5)) / 3;
            int size = UiUtils.dpToPxRounded(50);
            int space = width - size;
            UiUtils.layoutAt(wechatFriendButton, UiUtils.dpToPxRounded(40) + space / 2,
                    titleView.getBottom() + UiUtils.dpToPxRounded(44));
            UiUtils.layoutAt(wechatMomentsButton, wechatFriendButton.getRight() + space, wechatFriendButton.getTop());
            UiUtils.layoutAt(qqFriendButton, wechatMomentsButton.getRight() + space, wechatFriendButton.getTop());
            // Row two starts under the first button, 24dp lower, and keeps the same columns.
            UiUtils.layoutAt(qqZoneButton, wechatFriendButton.getLeft(), wechatFriendButton.getBottom() + UiUtils.dpToPxRounded(24));
            UiUtils.layoutAt(sinaWeiboButton, qqZoneButton.getRight() + space, qqZoneButton.getTop());
            UiUtils.layoutAt(contactsButton, sinaWeiboButton.getRight() + space, qqZoneButton.getTop());

        }

        @Override
        public void onClick(View v) {
            // The click is dropped once the context is destroyed or when there is no group.
            if (ClickGuard.isContextDestroyed(getContext())) return;
            if (groupInfo == null) {
                return;
            }
            // The title and the link carry the group's name and id. The description and avatar go
            // with them as the share text and thumbnail.
            String title = "邀请你加入「" + groupInfo.name + "」";
            String urlString = "https://groupapp.example/group/group.html?group=" + groupInfo.groupId;
            new cn.fenbedex.corelib.core.ResultCallback() {
                @Override
                public void onResult(Object obj) {
                    callback.onResult(null);
                }
            };

            // Each button maps to one ShareManager2 call. A view that matches none of the branches
            // shares nothing but still schedules the advance below.
            if (v == wechatFriendButton) {
                ShareManager2.getInstance().shareLinkToWeChat(title, groupInfo.description, urlString, groupInfo.avatar);
            } else if (v == wechatMomentsButton) {
                ShareManager2.getInstance().shareLinkToWeChatMoments(title, groupInfo.description, urlString, groupInfo.avatar);
            } else if (v == qqFriendButton) {
                ShareManager2.getInstance().shareLinkToQzone(title, groupInfo.description, urlString, groupInfo.avatar);
            } else if (v == qqZoneButton) {
                ShareManager2.getInstance().shareLinkToQq(title, groupInfo.description, urlString, groupInfo.avatar);
            } else if (v == sinaWeiboButton) {
                ShareManager2.getInstance().shareLinkToWeibo(title, groupInfo.description, urlString, groupInfo.avatar);
            }

            // Four seconds later the pager moves one page on from wherever it is at that moment,
            // normally to the done page. This delay is not cancelled by page changes, but
            // scheduleAutoScroll still does nothing on the last page.
            TalkUiManager.getInstance().postDelayed(new cn.fenbedex.corelib.core.BaseTask() {
                @Override
                public void execute() {
                    pagerContainer.pager.scheduleAutoScroll(0);
                }
            }, 4000);
        }
    }

    /**
     * Final page: a done image that closes the guide, the group name and a hint. Reaching it hides
     * the dots and makes animateDismiss remove the guide instead of shrinking it.
     */
    class AllDonePage extends BasePage {

        private ImageView doneButton;
        private TextView groupNameView;
        private TextView hintView;

        public AllDonePage(@NonNull Context context) {
            super(context);
            titleView.setText("全部搞定");
            skipButton.setVisibility(GONE);

            doneButton = new ImageView(getContext());
            doneButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            doneButton.setImageResource(R.drawable.group_setting_all_done);
            doneButton.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSafeClick(View v) {
                    // Calls animateDismiss directly rather than toggleVisibility. Because
                    // currentPage is the last position here, the dismissal ends with
                    // showFullscreenView and GONE.
                    animateDismiss();
                }
            });
            addView(doneButton);

            groupNameView = new TextView(getContext());
            groupNameView.setTextSize(20);
            groupNameView.setTextColor(0xff424242);
            groupNameView.setText(groupInfo.name + "已经设置好了");
            groupNameView.setSingleLine();
            groupNameView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            addView(groupNameView);

            hintView = new TextView(getContext());
            hintView.setTextColor(0xff808080);
            hintView.setTextSize(14);
            hintView.setText("修改这些设置，可以前往超级管理工具");
            addView(hintView);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            int w = MeasureSpec.getSize(widthMeasureSpec), h = MeasureSpec.getSize(heightMeasureSpec);

            titleView.measure(0, 0);
            UiUtils.measureSquare(doneButton, UiUtils.dpToPxRounded(70));
            groupNameView.measure(0, 0);
            // Measured unconstrained first. Only when that is wider than the page minus 32dp is it
            // measured again at exactly that width, so the middle ellipsis applies; otherwise it
            // keeps its natural width and is centered.
            if (groupNameView.getMeasuredWidth() > w - UiUtils.dpToPxRounded(32)) {
                groupNameView.measure(MeasureSpec.makeMeasureSpec(w - UiUtils.dpToPxRounded(32), MeasureSpec.EXACTLY), 0);
            }
            hintView.measure(0, 0);

            setMeasuredDimension(w, h);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            UiUtils.layoutAt(doneButton, (getMeasuredWidth() - doneButton.getMeasuredWidth()) / 2, titleView.getBottom() + UiUtils.dpToPxRounded(29));
            UiUtils.layoutAt(groupNameView, (getMeasuredWidth() - groupNameView.getMeasuredWidth()) / 2,
                    doneButton.getBottom() + UiUtils.dpToPxRounded(20));
            UiUtils.layoutAt(hintView, (getMeasuredWidth() - hintView.getMeasuredWidth()) / 2,
                    groupNameView.getBottom() + UiUtils.dpToPxRounded(8));
        }
    }

    /**
     * Row of dotCount dots, each dotSize wide with dotSpacing between them. The selected dot uses
     * the theme colour and the rest are light grey. Size and spacing must be set before the first
     * measure, because the setters do not request a new layout.
     */
    static class PageDotsView extends View {

        private int dotSpacing = UiUtils.dpToPxRounded(16);
        private int dotSize = UiUtils.dpToPxRounded(12);

        private int dotCount;
        private int selectedIndex = 0;

        private Paint dotPaint;

        public PageDotsView(@NonNull Context context, int count) {
            super(context);
            this.dotCount = count;
            this.dotPaint = new Paint();
            this.dotPaint.setAntiAlias(true);
            this.dotPaint.setColor(getResources().getColor(R.color.theme_color));
        }

        public void setDotSpacing(int spacing) {
            this.dotSpacing = spacing;
        }

        public void setDotSize(int size) {
            this.dotSize = size;
        }

        public int getSelectedIndex() {
            return selectedIndex;
        }

        /**
         * postInvalidate schedules a redraw and may be called from any thread. An index outside 0
         * to dotCount - 1 leaves every dot grey.
         */
        public void setSelectedIndex(int index) {
            this.selectedIndex = index;
            this.postInvalidate();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Wraps the dots exactly and ignores both specs. For example, 5 dots of 6dp with 12dp
            // spacing give 5 * 6 + 4 * 12 = 78dp wide by 6dp high.
            setMeasuredDimension(dotCount * dotSize + (dotCount - 1) * dotSpacing, dotSize);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int totalWidth = dotCount * dotSize + (dotCount - 1) * dotSpacing;
            // Centers the row in whatever size the view ends up with. This matters when a parent
            // forces a larger box, as BottomBar does.
            int left = (getMeasuredWidth() - totalWidth) / 2,
                    top = (getMeasuredHeight() - dotSize) / 2;
            for (int i = 0; i < dotCount; i++) {
                if (i == selectedIndex) {
                    // The colour is set again for every dot because one paint is shared by all of
                    // them.
                    dotPaint.setColor(getResources().getColor(R.color.theme_color));
                } else {
                    dotPaint.setColor(0xffd8d8d8);
                }
                canvas.drawOval(new RectF(left, top, left + dotSize, top + dotSize), dotPaint);
                left += (dotSize + dotSpacing);
            }
        }
    }
}
