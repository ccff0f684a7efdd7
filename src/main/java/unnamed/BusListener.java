/*
 * Receives each object that the event center dispatches to its registered listeners.
 */
package unnamed;

public interface BusListener {
    void onEvent(Object object);
}
