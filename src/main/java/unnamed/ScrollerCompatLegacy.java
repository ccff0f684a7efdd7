/*
 * Adapts a plain android.widget.Scroller to FlingScroller, forwarding each call to one Scroller
 * created with the given context.
 */
package unnamed;

import android.content.Context;
import android.widget.Scroller;

public class ScrollerCompatLegacy extends FlingScroller {
    private final Scroller scroller;

    public ScrollerCompatLegacy(Context context) {
        scroller = new Scroller(context);
    }

    /**
     * Advances the animation and returns true while it is still running; call it each frame before
     * reading getCurrX or getCurrY.
     */
    @Override
    public boolean computeScrollOffset() {
        return scroller.computeScrollOffset();
    }

    // Scroller has no overscroll support, so overX and overY are ignored.
    @Override
    public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY, int overX, int overY) {
        scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
    }

    @Override
    public void forceFinished(boolean finished) {
        scroller.forceFinished(finished);
    }

    @Override
    public boolean isFinished() {
        return scroller.isFinished();
    }

    @Override
    public int getCurrX() {
        return scroller.getCurrX();
    }

    @Override
    public int getCurrY() {
        return scroller.getCurrY();
    }
}
