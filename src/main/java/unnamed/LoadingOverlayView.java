/*
 * Dims its area with a translucent black layer and a spinner while something is busy. show starts
 * the spinner and fades the layer in over one second. hide stops the spinner, fades the layer out
 * over 100ms and then calls the callback's onError with null to signal that the fade has ended.
 */
package unnamed;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import cn.fenbedex.corelib.core.ErrorCallback;

public class LoadingOverlayView extends FrameLayout {

    private LoadingIndicatorView loadingView;

    private View overlay;

    public LoadingOverlayView(@NonNull Context context) {
        super(context);
        // The view's own background is transparent, so only the overlay child tints the area
        // below.
        setBackgroundColor(0);
        overlay = new View(getContext());
        // The layer is black at alpha 0x1A.
        overlay.setBackgroundColor(0x1A000000);
        addView(overlay);
        loadingView = new LoadingIndicatorView(context);
        loadingView.setBackgroundColor(0);
        addView(loadingView);
    }

    public void show() {
        loadingView.start();
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setDuration(1000);
        overlay.startAnimation(alphaAnimation);

    }

    public void hide(final ErrorCallback callback) {
        loadingView.stop();
        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setDuration(100);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // callback must be non-null, because it is called as soon as the fade-out ends.
                callback.onError(null);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        overlay.startAnimation(alphaAnimation);
    }

}
