/*
 * Defines the callbacks that receive start, pause, stop and destroy events.
 */
package unnamed;

public interface Lifecycle {
    interface LifecycleListener {
        void onStart();

        void onPause();

        void onStop();

        void onDestroy();
    }
}
