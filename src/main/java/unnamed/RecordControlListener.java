/*
 * Callback contract for recording start, finish with file paths, and progress.
 */
package unnamed;

public interface RecordControlListener {
    void onStart();

    void onFinish(String videoPath, String thumbnailPath);

    void onProgress(double progress);
}
