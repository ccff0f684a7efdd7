/*
 * Callback for one image compression: start, success with the output file and its size, or
 * failure.
 */
package unnamed;

import java.io.File;

public interface CompressCallback {

    void onStart();

    void onSuccess(File file, int width, int height);

    void onError(Throwable e);
}
