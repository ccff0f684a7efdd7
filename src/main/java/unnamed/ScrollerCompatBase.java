/*
 * Passes every FlingScroller call to one OverScroller built from the given context. A caller
 * starts a fling, then each frame calls computeScrollOffset and reads getCurrX and getCurrY until
 * isFinished.
 */
package unnamed;

import android.content.Context;
import android.widget.OverScroller;

/**
 * Adapts android.widget.OverScroller to FlingScroller; unlike Scroller it honours overX and overY.
 */
public class ScrollerCompatBase extends FlingScroller {
    protected final OverScroller scroller;

    public ScrollerCompatBase(Context context) {
        scroller = new OverScroller(context);
    }

    @Override
    public boolean computeScrollOffset() {
        return scroller.computeScrollOffset();
    }

    @Override
    public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY, int overX, int overY) {
        // overX and overY go through to OverScroller, which lets the fling run that many pixels
        // past the min and max bounds before it springs back.
        scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, overX, overY);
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
