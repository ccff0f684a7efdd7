/*
 * One-method hook that takes a boolean result, a touch event and a child view.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

public interface TouchInterceptor {
    boolean intercept(boolean result, MotionEvent ev, View child);
}
