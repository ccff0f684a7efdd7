/*
 * Lays out a title bar with a back button on the left and an optional view on the right, both
 * centered in the band below topOffset. The bar's height comes from the back button alone.
 * BackButtonContainer centers the bar's back icon inside a fixed square.
 */
package unnamed;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class TitleBar2 extends FrameLayout {

    private View rightView;
    private ImageView backIcon;
    private int sidePadding;
    private int topOffset;
    private BackButtonContainer backContainer;

    /**
     * Each call adds another child; measure and layout handle only the latest view.
     */
    public void setRightView(View rightView) {
        this.rightView = rightView;
        addView(this.rightView);
    }

    public void setBackResId(int resId) {
        backIcon.setImageResource(resId);
    }

    private int verticalPadding;

    protected TitleBar2() {
        super(null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int pw = MeasureSpec.getSize(widthMeasureSpec);
        backContainer.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        int backHeight = backContainer.getMeasuredHeight();

        // A back button of 100, verticalPadding 10 and topOffset 60 give 100 + 20 + 60 = 180.
        int ph = backHeight + verticalPadding * 2 + topOffset;

        if (rightView != null) {
            // The right view takes its own size, like the back button, and its height is not
            // counted in ph.
            rightView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        }

        setMeasuredDimension(pw, ph);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // (topOffset + height - childHeight) / 2 puts the back button at topOffset +
        // verticalPadding, for example (60 + 180 - 100) / 2 = 70. The right view uses the same
        // formula with its own height, so it is centered on the same line.
        UiUtils.layoutAt(backContainer, sidePadding, (topOffset + getMeasuredHeight() - backContainer.getMeasuredHeight()) / 2);

        if (rightView != null) {
            UiUtils.layoutAt(rightView, getMeasuredWidth() - sidePadding - rightView.getMeasuredWidth(), (topOffset + getMeasuredHeight() - rightView.getMeasuredHeight()) / 2);
        }
    }

    /**
     * Needs titleBar set before measuring, since it sizes and places the outer bar's backIcon as
     * an iconPadding square centered in a size-by-size box.
     */
    class BackButtonContainer extends FrameLayout {

        TitleBar2 titleBar;
        private int iconPadding;
        private int size;

        protected BackButtonContainer() {
            super(null);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(size, size);
            UiUtils.measureExact(titleBar.backIcon, iconPadding, iconPadding);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            UiUtils.layoutAt(titleBar.backIcon, (getMeasuredWidth() - titleBar.backIcon.getMeasuredWidth()) / 2, (getMeasuredHeight() - titleBar.backIcon.getMeasuredHeight()) / 2);
        }
    }

}
