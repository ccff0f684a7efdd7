/*
 * Callback pair for reporting a task's integer progress and then its completion.
 */
package unnamed;

public interface ProgressListener {
    void onComplete();

    void onProgress(int progress);
}
