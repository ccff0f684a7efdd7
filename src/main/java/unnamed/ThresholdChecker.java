package unnamed;

import android.content.Context;

/**
 * Tells from a view's size changes whether the soft keyboard is up: the view is then shorter than
 * the tallest height seen at this width by more than a threshold.
 */
public class ThresholdChecker {
    private final int threshold;
    private int fullHeight;
    private int width;
    private boolean triggered;

    public ThresholdChecker(Context context) {
        threshold = (int) (100 * context.getResources().getDisplayMetrics().density);
    }

    /** Called from onSizeChanged with its arguments. */
    public void update(int w, int h, int oldw, int oldh) {
        if (w != width) {
            // A new width (rotation) starts over.
            width = w;
            fullHeight = 0;
        }
        if (h > fullHeight) {
            fullHeight = h;
        }
        triggered = fullHeight - h > threshold;
    }

    public boolean isTriggered() {
        return triggered;
    }
}
