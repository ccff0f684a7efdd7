/*
 * Lays out a header row with an avatar on the left, two equal-width tabs centered as a pair, a
 * sliding indicator under them, a badge on the right and a full-width bottom line. Measurement
 * gives the avatar, tabs, indicator, badge and line fixed sizes from the size fields. Layout
 * centers the avatar, tabs and badge vertically in the space below topOffset. Tab selection drives
 * label and icon colors through the enclosing view's shared normalColor and selectedColor. The
 * indicator's x comes from indicatorRatio, which is read only in onLayout, so moving it needs both
 * a new ratio and a new layout pass.
 */
package cn.fenbedex.talkmoment.card_feature.recommend.recommendlist;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.utils.ColorUtils;
import cn.fenbedex.talkmoment.card_feature.talk.BadgeView;
import cn.fenbedex.talkmoment.widget.LoadingFrameLayout;

import unnamed.UiUtils;

public class RecommendItemView extends FrameLayout {

    private int selectedColor;
    private int normalColor;

    private ImageView avatar;
    private RecommendTabView firstTab;
    private RecommendTabView leftTab;
    private RecommendTabView rightTab;
    private View indicator;
    private LoadingFrameLayout badgeView;
    private View bottomLine;

    private int avatarSize;
    private int tabGap;
    private int tabHeight;
    private int indicatorWidth;
    private int indicatorHeight;
    /**
     * Fraction of one tab width by which the indicator is shifted right from its centered spot
     * under the left tab: 0 centers it under the left tab and 1 under the right tab.
     */
    private float indicatorRatio;

    /**
     * Height reserved at the top; the avatar, tabs and badge are centered only within the space
     * below it.
     */
    private int topOffset;

    /**
     * Checks firstTab at call time but applies the text later through post, so the label changes
     * on the UI thread after this method returns.
     */
    public void setFirstText(final String text) {
        if (firstTab == null) {
            return;
        }
        post(new BaseTask() {
            @Override
            public void execute() {
                firstTab.setText(text);
            }
        });
    }

    /**
     * Maps an index to tab selection: 0 selects the left tab, 1 the right tab, and any other value
     * leaves both unchanged; recoloring follows through each tab's dispatchSetSelected.
     */
    public void setTextColor(int i) {
        if (i == 0) {
            leftTab.setSelected(true);
            rightTab.setSelected(false);
        }
        if (i == 1) {
            leftTab.setSelected(false);
            rightTab.setSelected(true);
        }
    }

    protected RecommendItemView() {
        super(null);
    }

    class RecommendTabView extends FrameLayout {

        /**
         * Enclosing header whose normalColor and selectedColor are read on every selection change,
         * so it must be assigned before the tab is selected.
         */
        RecommendItemView parent;

        private TextView label;
        private BadgeView statusView;

        private View dotView;
        private Drawable iconDrawable;

        private int dotSize;

        private boolean selected;

        public void setLabelTextSize(int size) {
            label.setTextSize(size);
        }

        @Override
        public void dispatchSetSelected(boolean selected) {
            // Records the state without calling super, then recolors with the enclosing header's
            // colors.
            this.selected = selected;
            updateColors(parent.normalColor, parent.selectedColor);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Takes exactly the size the spec offers, whatever its mode.
            setMeasuredDimension(
                    MeasureSpec.getSize(widthMeasureSpec),
                    MeasureSpec.getSize(heightMeasureSpec)
            );

            // A zero spec is UNSPECIFIED mode, so the label and status view report their natural
            // size.
            label.measure(0, 0);
            statusView.measure(0, 0);

            UiUtils.measureExact(dotView, dotSize, dotSize);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Centers the label; odd remainders round down, e.g. a 201 px tab and a 50 px label
            // give a left of 75.
            UiUtils.layoutAt(
                    label,
                    (getMeasuredWidth() - label.getMeasuredWidth()) / 2,
                    (getMeasuredHeight() - label.getMeasuredHeight()) / 2
            );

            // Places the dot relative to the label, 2 dp past the label's right edge.
            UiUtils.alignVertically(
                    dotView,
                    label,
                    label.getRight() + UiUtils.dpToPx(2)
            );

            // The status view starts at the label's right edge, 8 dp below the tab's top.
            UiUtils.layoutAt(statusView, label.getRight(),
                    UiUtils.dpToPx(8)
            );
        }

        public void setText(String text) {
            label.setText(text);
            // Re-layout is needed because a new text width moves the centered label and with it
            // the dot and status view.
            label.requestLayout();
        }

        /**
         * The selected color is used as given, while the normal color goes through
         * ColorUtils.resolveColor first; SRC_ATOP tints only the icon's drawn pixels.
         */
        public void updateColors(int normalColor, int selectedColor) {
            if (selected) {
                label.setTextColor(selectedColor);
                if (iconDrawable != null) {
                    iconDrawable.setColorFilter(selectedColor, PorterDuff.Mode.SRC_ATOP);
                }
            } else {
                label.setTextColor(ColorUtils.resolveColor(normalColor));
                if (iconDrawable != null) {
                    iconDrawable.setColorFilter(ColorUtils.resolveColor(normalColor), PorterDuff.Mode.SRC_ATOP);
                }
            }
        }

        protected RecommendTabView() {
            super(null);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Each tab is tabGap wide, so tabGap is both one tab's width and the step from the left
        // tab's start to the right tab's start.
        UiUtils.measureExact(avatar,
                avatarSize,
                avatarSize
        );
        UiUtils.measureExact(leftTab, tabGap, tabHeight);
        UiUtils.measureExact(rightTab, tabGap, tabHeight);
        UiUtils.measureExact(indicator, indicatorWidth, indicatorHeight);
        // The badge is a 30 dp square, and the bottom line spans the full width at 1.5 dp tall.
        UiUtils.measureSquare(badgeView, UiUtils.dpToPxRounded(30)
        );
        UiUtils.measureExact(bottomLine, width, UiUtils.dpToPxFloat(1.5f));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int h = getMeasuredHeight();

        int defaultPadding = UiUtils.getDefaultPadding();

        // The avatar sits at the default padding from the left; e.g. h 72, topOffset 8 and
        // avatarSize 40 give y = 8 + (72 - 8 - 40) / 2 = 20.
        UiUtils.layoutAt(avatar,
                defaultPadding,
                topOffset + (h - topOffset - avatarSize) / 2
        );

        // Centers both tabs as one block; e.g. width 1080 and tabGap 200 put the left tab at 340
        // and the right one at 540.
        int leftOffset = (getMeasuredWidth() - tabGap * 2) / 2;
        final int t = topOffset + (h - topOffset - tabHeight) / 2;
        UiUtils.layoutAt(leftTab, leftOffset, t);
        UiUtils.layoutAt(rightTab, leftOffset + tabGap, t);

        // 进行位移
        float realX = leftTab.getLeft() + (tabGap - indicatorWidth) / 2 + (indicatorRatio * (tabGap));
        // realX is the left tab's start plus a centering inset plus ratio times a tab width; with
        // the numbers above and indicatorWidth 60, ratio 0 gives 340 + 70 = 410 and ratio 1 gives
        // 610. The inset uses integer division before the float term is added, and the indicator's
        // bottom sits 1 px above the view's bottom.
        UiUtils.layoutAt(indicator,
                (int) realX,
                getMeasuredHeight() - indicatorHeight - 1
        );
        // The badge ends 12 dp from the right edge and is centered in the space below topOffset.
        UiUtils.layoutAt(badgeView,
                getMeasuredWidth() - badgeView.getMeasuredWidth() - UiUtils.dpToPxRounded(12),
                topOffset + (h - topOffset - badgeView.getMeasuredHeight()) / 2
        );

        UiUtils.layoutAt(bottomLine, 0, getMeasuredHeight() - bottomLine.getMeasuredHeight());
    }

    public void setTextSize(int textSize) {
        // Only direct children that are RecommendTabView instances get the size, which TextView
        // reads in scaled pixels.
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (v instanceof RecommendTabView) {
                ((RecommendTabView) v).setLabelTextSize(textSize);
            }
        }
    }
}
