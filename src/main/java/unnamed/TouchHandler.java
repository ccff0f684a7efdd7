package unnamed;

import android.view.MotionEvent;
import android.view.View;

/**
 * A page view that takes the touches its page listener forwards; true consumes the touch.
 */
public interface TouchHandler {
    boolean onTouch(boolean intercept, MotionEvent event, View view);
}
