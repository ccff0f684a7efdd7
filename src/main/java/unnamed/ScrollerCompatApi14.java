/*
 * Forwards computeScrollOffset to the scroller inherited from ScrollerCompatBase on API 14 and
 * later; the rest comes from the base class.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class ScrollerCompatApi14 extends ScrollerCompatBase {

    public ScrollerCompatApi14(Context context) {
        super(context);
    }

    @Override
    public boolean computeScrollOffset() {
        return scroller.computeScrollOffset();
    }

}
