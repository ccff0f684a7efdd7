/*
 * Icon with a small ring loader centred over it; the ring runs only while the view is attached.
 * Measuring ignores the incoming specs: the icon is a 30dp square, the loader a 22dp square, and
 * the layout takes the icon's size.
 */
package cn.fenbedex.talkmoment.widget;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;

import unnamed.UiUtils;

public class LoadingFrameLayout extends FrameLayout {

    private CountdownRingView loader;
    private ImageView icon;

    public void stopAnimation() {
        loader.pause();
    }

    public void startAnimation() {
        loader.resume();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        UiUtils.measureSquare(loader, UiUtils.dpToPxRounded(22));
        UiUtils.measureSquare(icon, UiUtils.dpToPxRounded(30));
        setMeasuredDimension(icon.getMeasuredWidth(), icon.getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The loader is centred in the icon-sized frame, e.g. (30dp - 22dp) / 2 = 4dp from each
        // edge.
        UiUtils.layoutAt(loader, (getMeasuredWidth() - loader.getMeasuredWidth()) / 2,
                (getMeasuredHeight() - loader.getMeasuredHeight()) / 2);
        UiUtils.layoutAt(icon, 0, 0);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAnimation();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAnimation();
    }

    /**
     * The icon is added first, so the loader, added second, draws over it.
     */
    protected LoadingFrameLayout(Context context) {
        super(context);
        icon = new ImageView(context);
        addView(icon);
        loader = new CountdownRingView(context);
        addView(loader);
    }

}
