package unnamed;

/**
 * The fling state that a zooming view reads while it scrolls: one implementation over
 * android.widget.Scroller (ScrollerCompatLegacy), one over OverScroller (ScrollerCompatBase).
 */
public abstract class FlingScroller {

    public abstract boolean computeScrollOffset();

    public abstract void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY, int overX, int overY);

    public abstract void forceFinished(boolean finished);

    public abstract boolean isFinished();

    public abstract int getCurrX();

    public abstract int getCurrY();
}
