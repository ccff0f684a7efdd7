/*
 * Horizontal strip of equal-width tabs, with a small indicator that slides under the selected tab
 * and a 1 px divider along the bottom. A tab click calls selectTab, which marks the selected tab
 * so its colours change, and animateIndicator. That method moves the fractional indicatorOffset
 * toward the target and requests a layout on every frame. onLayout turns the offset into the
 * indicator's x position. selectedIndex and the animating flag change only when the move ends, and
 * tab clicks cannot start a new selection in the meantime. Colours live in highlightColor and
 * textColor: setColors updates them, and each Tab reads them when its selected state changes.
 */
package cn.fenbedex.talkmoment.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.utils.ColorUtils;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.card_feature.talk.BadgeView;

import java.util.ArrayList;
import java.util.List;

import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class TabBar extends ViewGroup {
    private View indicator, divider;
    private ArrayList<Tab> tabs;

    /**
     * True while the indicator is moving; clicks that would select a tab are dropped during that
     * time.
     */
    private boolean animating;
    private ValueAnimator indicatorAnimator;

    private int itemWidth;
    /**
     * Updated only when a move finishes, so during an animation it still names the previous tab.
     */
    private int selectedIndex = 0;
    private int targetIndex = 0;
    /**
     * Indicator position measured in tabs; 1.5 means halfway between the second and third tab.
     */
    private float indicatorOffset = 0f;

    private OnTabListener listener;
    private int bottomMargin;
    private int indicatorWidth;
    private Drawable indicatorDrawable;
    private int textColor;
    /**
     * Stored with alpha 220 by setColors. Tabs use it as the base colour for unselected text.
     */
    private int highlightColor = 0xFFFFFFFF;
    private Tab firstTab;

    public TabBar(Context context, List<String> texts, OnTabListener listener) {
        this(context, texts, listener, true);
    }

    public TabBar(final Context context, List<String> texts, OnTabListener listener, boolean highlightFirst) {
        super(context);

        textColor = UiUtils.getColorCompat(R.color.theme_color);

        this.listener = listener;
        tabs = new ArrayList<>();
        bottomMargin = UiUtils.dpToPx(3);
        indicatorWidth = UiUtils.dpToPx(16);

        // With no texts, the indicator and divider are never created. onMeasure and onLayout test
        // tabs.isEmpty() first, so they never touch them.
        if (texts == null || texts.size() < 1) return;

        removeAllViews();

        for (int i = 0; i < texts.size(); i++) {
            String text = texts.get(i);
            Tab tab = new Tab(context, text);
            tab.setIndex(i);

            // No tab is selected yet, so the first label is coloured here by hand. That tab is
            // also kept for setFirstText.
            if (highlightFirst && i == 0) {
                tab.setLabelColor(UiUtils.getColorCompat(R.color.theme_color));
                firstTab = tab;
            }

            tabs.add(tab);

            addView(tab);
        }

        indicator = new View(context);
        // mutate() gives this bar its own drawable state, so the colour filter from setColors does
        // not tint other users of the same resource.
        indicatorDrawable = getResources().getDrawable(R.drawable.tab_indicator).mutate();
        indicator.setBackground(indicatorDrawable);
        addView(indicator);

        divider = new View(context);
        divider.setBackgroundColor(0b00100010000000000000000000000000);
        addView(divider);


    }

    public void setTextSize(int textSize) {
        // Only Tab children change; the indicator and divider are skipped.
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);

            if (view instanceof Tab) {
                ((Tab) view).setLabelSize(textSize);
            }
        }
    }

    public void setColors(int colorPrimary, int colorText) {
        // Keeps the primary colour's RGB and sets alpha to 220, e.g. 0xFF3366CC becomes
        // 0xDC3366CC.
        highlightColor = Color.argb(220, Color.red(colorPrimary), Color.green(colorPrimary), Color.blue(colorPrimary));
        textColor = colorText;
        setTextColor(selectedIndex);
        indicatorDrawable.setColorFilter(colorText, PorterDuff.Mode.SRC_ATOP);

        setBackgroundColor(colorPrimary);

        // Each tab picks its colours from its own selected flag.
        for (int i = 0; i < tabs.size(); i++) {
            Tab tab = tabs.get(i);
            tab.applyColors(colorPrimary, colorText);
        }
    }

    public void selectTab(int index, boolean animated) {
        setTextColor(index);
        animateIndicator(index, animated);

        // After 300 ms, past the 250 ms indicator move, the colours are reapplied from the stored
        // values. highlightColor goes through Color.argb again, so it stays at alpha 220 and also
        // becomes the background colour.
        TalkUiManager.getInstance().postDelayed(new BaseTask() {
            @Override
            public void execute() {
                setColors(highlightColor, textColor);
            }
        }, 300);
    }

    /**
     * Jumps without animation and always notifies the listener. index must be within the tab list,
     * or tabs.get throws.
     */
    public void setCurrentIndex(int index) {
        selectTab(index, false);
        listener.onTabSelected(index, tabs.get(index).getText());
    }

    public void setMoreIndex(int index) {
        if (index < 0 || index >= tabs.size()) return;

        Tab tab = tabs.get(index);
        tab.showMore();
    }

    private void animateIndicator(final int index, boolean animated) {
        // Cancelling a running animator fires its end callback, which resets animating and
        // selectedIndex. Setting animating after the cancel keeps the new move marked as running.
        if (indicatorAnimator != null) indicatorAnimator.cancel();
        targetIndex = index;

        animating = true;

        // Starting from the current offset rather than selectedIndex lets an interrupted move
        // continue from where the indicator is, e.g. from 0.4 toward the new index.
        final float startOffset = indicatorOffset;

        if (!animated) {
            indicatorOffset = index;
            animating = false;
            selectedIndex = index;
            requestLayout();
            return;
        }

        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        indicatorAnimator = animator;
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Blends from the start offset to the target using the eased fraction: start 0,
                // index 2 and fraction 0.5 give an offset of 1.0.
                indicatorOffset = startOffset + (index - startOffset) * (float) animation.getAnimatedValue();
                requestLayout();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                selectedIndex = index;
            }
        });
        animator.setInterpolator(new AccelerateDecelerateInterpolator());

        animator.setDuration(250L);
        animator.start();
    }

    public void setDividerVisible(boolean visible) {
        if (visible) {
            divider.setVisibility(View.VISIBLE);
        } else {
            divider.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);

        desiredWidth = desiredWidth - getPaddingLeft() - getPaddingRight();

        if (tabs.isEmpty()) {
            setMeasuredDimension(getPaddingLeft() + getPaddingRight(), desiredHeight);
            return;
        }

        // Tabs split the width equally but are never narrower than 64 dp. For example, 300 px
        // shared by 5 tabs with a 128 px minimum gives 128 px each. The measured width is then 640
        // px plus padding, wider than the space offered.
        itemWidth = desiredWidth / tabs.size();
        itemWidth = Math.max(itemWidth, UiUtils.dpToPx(64));

        for (int i = 0; i < tabs.size(); i++) {
            Tab tab = tabs.get(i);
            UiUtils.measureExact(tab, itemWidth, desiredHeight);
        }

        // The indicator is indicatorWidth wide and bottomMargin (3 dp) tall. The divider spans the
        // full width, padding included, and is 1 px high.
        UiUtils.measureExact(indicator, indicatorWidth, bottomMargin);
        UiUtils.measureExact(divider, desiredWidth + getPaddingLeft() + getPaddingRight(), 1);

        setMeasuredDimension(itemWidth * tabs.size() + getPaddingLeft() + getPaddingRight(), desiredHeight);

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (tabs.isEmpty()) return;

        // The bottom pixel is left to the divider, so the indicator sits just above it.
        int indicatorTop = getMeasuredHeight() - bottomMargin - 1;
        // Start of the tab plus an inset that centres the indicator. With itemWidth 200,
        // indicatorWidth 32 and offset 1.5 this gives 300 + 84 = 384, before left padding is
        // added.
        int indicatorLeft = (int) ((itemWidth * indicatorOffset + (itemWidth - indicatorWidth) / 2));
        UiUtils.layoutAt(indicator, indicatorLeft + getPaddingLeft(), indicatorTop);

        for (int i = 0; i < tabs.size(); i++) {
            Tab tab = tabs.get(i);
            UiUtils.layoutAt(tab, itemWidth * i + getPaddingLeft(), 0);
        }

        UiUtils.layoutAt(divider, 0, getMeasuredHeight() - 1);
    }

    public void setFirstText(final String text) {
        if (firstTab == null) return;

        // The label change runs later on the UI thread through the view's message queue.
        post(new BaseTask() {
            @Override
            public void execute() {
                firstTab.setLabelText(text);
            }
        });
    }

    /**
     * Only the tab at index is marked selected. Through setSelected, each tab whose flag changes
     * recolours itself in dispatchSetSelected.
     */
    public void setTextColor(int index) {
        for (int i = 0; i < tabs.size(); i++) {
            Tab tab = tabs.get(i);

            if (i == index) {
                tab.setSelected(true);
            } else {
                tab.setSelected(false);
            }
        }
    }

    public void setTabBadge(int index, int num) {
        // Index -1 and indices past the end are ignored.
        if (index == -1 || index > tabs.size() - 1) {
            return;
        }

        Tab tab = tabs.get(index);
        tab.setBadgeCount(num);

    }

    public void clearTabBadge(int index) {
        if (index == -1 || index > tabs.size() - 1) {
            return;
        }

        Tab tab = tabs.get(index);
        tab.clearBadge();
    }

    class Tab extends FrameLayout {
        private TextView label;
        private String text;
        /**
         * Edge length in pixels of the square more button.
         */
        private int padding = UiUtils.dpToPx(8);
        private View moreButton;
        /**
         * Copy of the tab's selected state, written in dispatchSetSelected and read by the click
         * handler and applyColors.
         */
        private boolean selected;
        private int index;
        private Drawable moreIcon;
        private BadgeView badgeView;
        private int badgeCount;

        public Tab(@NonNull Context context, String text) {
            super(context);

            this.text = text;

            label = new TextView(getContext());
            label.setText(text);
            label.setTextSize(14);
            label.setTextColor(0xFF424242);
            label.setGravity(Gravity.CENTER);
            addView(label);

            moreButton = new View(context);
            moreButton.setVisibility(GONE);
            moreButton.setBackgroundResource(R.drawable.tab_more_btn_unselect);
            addView(moreButton);

            badgeView = new BadgeView(context, false);
            addView(badgeView);

            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A selected tab with a visible "more" button opens the more action instead
                    if (moreButton.getVisibility() == VISIBLE && selected) {
                        if (listener != null) {
                            listener.onTabMore(index);
                        }
                    } else if (!animating && index != selectedIndex) {
                        // A click is ignored while the indicator is moving or when this tab is
                        // already selected.
                        selectTab(index, true);
                        listener.onTabSelected(index, text);
                    }
                }
            });

        }

        public void setLabelSize(int textSize) {
            label.setTextSize(textSize);
        }

        @Override
        public void dispatchSetSelected(boolean selected) {
            // Overrides the ViewGroup version without calling super, so the selected state stays
            // here and is not passed to the label or badge; colours are reapplied on each change.
            this.selected = selected;

            applyColors(highlightColor, textColor);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
            // Zero specs mean UNSPECIFIED, so the label and badge take their natural sizes.
            label.measure(0, 0);
            badgeView.measure(0, 0);

            UiUtils.measureExact(moreButton, padding, padding);
        }

        public String getText() {
            return text;
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            UiUtils.layoutAt(label,
                    (getMeasuredWidth() - label.getMeasuredWidth()) / 2,
                    (getMeasuredHeight() - label.getMeasuredHeight()) / 2
            );

            // The more button sits 2 dp right of the label. The badge's left edge lines up with
            // the label's right edge, 8 dp from the top.
            UiUtils.alignVertically(moreButton, label, label.getRight() + UiUtils.dpToPx(2));

            UiUtils.layoutAt(badgeView, label.getRight(), UiUtils.dpToPx(8));
        }

        public void setLabelColor(int colorPrimary) {
            label.setTextColor(colorPrimary);
        }

        public void setLabelText(String text) {
            label.setText(text);
            label.requestLayout();
        }

        public void setBadgeCount(int num) {
            // An unchanged count returns early, which avoids a needless relayout of the badge.
            if (badgeCount == num) return;
            badgeCount = num;
            badgeView.setNum(num);
            badgeView.requestLayout();
        }

        public void clearBadge() {
            // The stored count never drops below zero, e.g. 0 stays 0.
            badgeCount = Math.max(0, badgeCount - 1);
            badgeView.decrement();
        }

        public void setIndex(int index) {
            this.index = index;
        }

        /**
         * Selected tabs use colorText, and the others use ColorUtils.getUnselectedColor of
         * colorPrimary. The more icon exists only after showMore, hence the null checks.
         */
        public void applyColors(int colorPrimary, int colorText) {
            if (selected) {
                label.setTextColor(colorText);

                if (moreIcon != null) {
                    moreIcon.setColorFilter(colorText, PorterDuff.Mode.SRC_ATOP);
                }
            } else {
                label.setTextColor(ColorUtils.getUnselectedColor(colorPrimary));

                if (moreIcon != null) {
                    moreIcon.setColorFilter(ColorUtils.getUnselectedColor(colorPrimary), PorterDuff.Mode.SRC_ATOP);
                }
            }
        }

        public void showMore() {
            moreButton.setVisibility(VISIBLE);

            // A mutated copy, so tinting one tab's icon leaves other tabs alone. It replaces the
            // unselected background set in the constructor.
            moreIcon = getResources().getDrawable(R.drawable.tab_more_btn).mutate();
            moreButton.setBackground(moreIcon);
        }
    }

    /**
     * Callbacks for choosing a tab and for clicking the more button on the selected tab.
     */
    public interface OnTabListener {
        void onTabSelected(int index, String text);
        void onTabMore(int index);
    }
}
