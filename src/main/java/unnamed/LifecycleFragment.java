/*
 * Fragment with no UI that relays its own start, pause, stop and destroy callbacks to registered
 * listeners. It records the last state it reached so that a listener added later is immediately
 * sent that state.
 */
package unnamed;

import android.app.Fragment;

import java.util.ArrayList;

public class LifecycleFragment extends Fragment {

    /**
     * Only stopped is explicitly set to false; the other two booleans start false by default.
     */
    private boolean started, destroyed, stopped = false;
    private ArrayList<Lifecycle.LifecycleListener> listeners;

    public LifecycleFragment() {
        listeners = new ArrayList<>();
    }

    /**
     * Duplicate listeners are ignored, so a listener is never notified twice for one event.
     */
    public void addListener(Lifecycle.LifecycleListener listener) {
        if (listeners.contains(listener)) return;
        listeners.add(listener);
        // Destroyed takes precedence over started, and started over stopped; a listener added
        // after a stop and a new start gets onStart. Pause is never replayed.
        if (destroyed) {
            listener.onDestroy();
        } else if (started) {
            listener.onStart();
        } else if (stopped) {
            listener.onStop();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        started = true;
        for (Lifecycle.LifecycleListener listener : listeners) {
            listener.onStart();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        for (Lifecycle.LifecycleListener listener : listeners) {
            listener.onPause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing started makes a listener added while stopped receive onStop instead of onStart.
        started = false;
        stopped = true;
        for (Lifecycle.LifecycleListener listener : listeners) {
            listener.onStop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;
        for (Lifecycle.LifecycleListener listener : listeners) {
            listener.onDestroy();
        }
    }
}
