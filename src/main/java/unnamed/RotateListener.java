/*
 * Callback for a wheel spin: per-frame animation updates, then a result.
 */
package unnamed;

import android.animation.ValueAnimator;

public interface RotateListener
{

    /**
     *  UI监听
     */
    void onAnimationUpdate(ValueAnimator animation);

    /**
     *  结果回调
     */
    void onResult(int result_code, String msg);
}
