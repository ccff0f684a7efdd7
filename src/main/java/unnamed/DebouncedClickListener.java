/*
 * Click listener that drops clicks arriving within 800 ms of the last accepted one and passes the
 * rest to onSafeClick. Timing is kept per listener instance by default, or across all instances
 * through a shared static time.
 */
package unnamed;

import android.view.View;

public abstract class DebouncedClickListener implements View.OnClickListener {

    /**
     * Shared by every instance, and updated on each accepted click, whichever mode accepted it.
     */
    private static long globalLastClickTime;
    private boolean perInstanceThrottle;
    private long lastClickTime;

    private static final long MIN_DELAY_MS = 800;

    public DebouncedClickListener() {
        this(true);
    }

    public DebouncedClickListener(boolean perInstanceThrottle) {
        this.perInstanceThrottle = perInstanceThrottle;
    }

    @Override
    public void onClick(View v) {
        // On the first click the stored time is 0, so elapsed time is large and the click goes
        // through.
        long lastTime = perInstanceThrottle ? lastClickTime : globalLastClickTime;
        long now = System.currentTimeMillis();
        long elapsedTime = now - lastTime;
        // Only a strictly positive gap under 800 ms is rejected; a gap of 0 or a negative one,
        // such as after the clock is set back, is accepted.
        if (0 < elapsedTime && elapsedTime < MIN_DELAY_MS) {
            return;
        }
        // Both timestamps are updated, so a per-instance click also counts toward the global
        // throttle of listeners that use global mode.
        lastClickTime = now;
        globalLastClickTime = now;

        onSafeClick(v);
    }

    public abstract void onSafeClick(View v);

}
