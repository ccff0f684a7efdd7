/*
 * Draws a spinning drawable centred in whatever space the parent gives, and can raise it by a
 * blank padding. start and stop switch both the animation and the view's visibility. The stopped
 * flag records a stop so that reattaching to a window does not restart the spin, and detaching
 * always clears the animation. useSmallSize shrinks the square from 28dp to 20dp.
 */
package unnamed;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import zmcn.fenbedex.zm.R;

public class LoadingIndicatorView extends FrameLayout {

    public LoadingIndicatorView(@NonNull Context context) {
        super(context);
        indicatorView = new View(context);
        indicatorView.setBackgroundResource(R.drawable.loading);
        addView(indicatorView);
        // The animation is loaded once and reused by every start, and the linear interpolator
        // keeps the rotation speed constant.
        rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.media_loading);
        rotateAnimation.setInterpolator(new LinearInterpolator());
    }

    /**
     * 使用小尺寸
     */
    public void useSmallSize() {
        // This takes effect on the next measure, because no layout is requested here.
        indicatorSize = UiUtils.dpToPx(20);
    }

    /**
     * 设置留白高度，居中时从可用高度中扣除
     * @param topOffset 留白高度
     */
    public void setBlankPadding(int topOffset) {
        // Like the size, this is only read at the next layout pass.
        this.topOffset = topOffset;
    }

    /**
     * stop sets this flag, start clears it, and onAttachedToWindow checks it.
     */
    private boolean stopped = false;

    public void stop() {
        stopped = true;
        indicatorView.clearAnimation();
        setVisibility(GONE);
    }

    public void start() {
        // Calling stop first clears any running animation, so the spin restarts from the
        // beginning.
        stop();
        stopped = false;
        indicatorView.startAnimation(rotateAnimation);
        setVisibility(VISIBLE);
    }

    private View indicatorView;

    private Animation rotateAnimation;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Unless stop() was the last call, attaching starts the spin automatically.
        if (stopped) {
            return;
        }
        indicatorView.startAnimation(rotateAnimation);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        indicatorView.clearAnimation();
    }

    private int indicatorSize = UiUtils.dpToPx(28);

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int specW = View.MeasureSpec.getSize(widthMeasureSpec);
        int specH = View.MeasureSpec.getSize(heightMeasureSpec);
        UiUtils.measureExact(indicatorView, indicatorSize, indicatorSize);
        // The view takes the parent's spec sizes in any mode, so it fills the space it is given.
        setMeasuredDimension(specW, specH);
    }

    private int topOffset;

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int centeredLeft = (getMeasuredWidth() - indicatorView.getMeasuredWidth()) / 2;
        int centeredTop = (getMeasuredHeight() - indicatorView.getMeasuredHeight()) / 2;

        int indicatorTop = 0;

        if (topOffset != 0) {
            // Example: height 600, topOffset 100 and indicator 28 give (600-100-28)/2 = 236,
            // compared with 286 when centred.
            indicatorTop = (getMeasuredHeight() - topOffset - indicatorView.getMeasuredHeight()) / 2;
        } else {
            indicatorTop = centeredTop;
        }
        UiUtils.layoutAt(indicatorView, centeredLeft, indicatorTop);
    }
}
