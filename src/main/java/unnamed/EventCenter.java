/*
 * Single shared event bus. Listeners are kept in registration order with duplicates ignored, and
 * dispatch hands the object to each one. clearListeners also drops the shared instance, so the
 * next getInstance call builds a new, empty one.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class EventCenter {

    public static int FIRST_EVENT = 21;
    public static int SECOND_EVENT = 22;

    private static EventCenter instance;
    private List<BusListener> listeners = new ArrayList<>();

    private EventCenter() {

    }

    public void addListener(BusListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(BusListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    public void dispatch(Object object) {
        // Iterating over a copy lets listeners add or remove listeners while being notified; those
        // changes apply from the next dispatch.
        for (BusListener listener : new ArrayList<>(listeners)) {
            listener.onEvent(object);
        }
    }

    public void clearListeners() {
        listeners.clear();
        listeners = null;
        instance = null;
    }

    public static EventCenter getInstance() {
        if (instance == null) {
            synchronized (EventCenter.class) {
                if (instance == null) {
                    instance = new EventCenter();
                }
            }
        }
        return instance;
    }
}
