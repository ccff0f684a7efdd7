// Stand-in for the Bugtags SDK (crash and feedback reporting), which no registry serves: the app never
// starts Bugtags, so, as in the SDK when it is not started, these calls report nothing.
package com.bugtags.library;

import android.app.Activity;
import android.view.MotionEvent;

public class Bugtags {
    private Bugtags() {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onDispatchTouchEvent(Activity activity, MotionEvent event) {
    }
}
