/*
 * Compresses one image file off the main thread and reports the resulting file with its pixel
 * width and height. The builder calls only record path, target directory and callback on this
 * instance; launch then queues the work on a single worker shared by all instances. Files above
 * the size limit are re-encoded into a freshly named file inside the target directory; others are
 * reported as the original file. Success and failure both come back through mainHandler.
 */
package unnamed;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.io.File;

/**
 * Builds one image compression: with(context).load(path).setTargetDir(dir).setCallback(cb).launch().
 * The work runs on a background thread; the callback is called on the main thread. Images of
 * IGNORE_SIZE KB or less are handed back unchanged.
 */
public class Compressor {
    private static final int IGNORE_SIZE = 100;
    /**
     * Shared by every Compressor, so jobs run one after another; created on the first launch under
     * the class lock, so concurrent launches still make only one.
     */
    private static BackgroundWorker worker;

    private final Handler mainHandler;
    private String path;
    private String targetDir;
    private CompressCallback callback;

    private Compressor(Context context) {
        mainHandler = new Handler(context.getMainLooper());
    }

    public static Compressor with(Context context) {
        return new Compressor(context);
    }

    public Compressor load(String path) {
        this.path = path;
        return this;
    }

    public Compressor setTargetDir(String targetDir) {
        this.targetDir = targetDir;
        return this;
    }

    public Compressor setCallback(CompressCallback callback) {
        this.callback = callback;
        return this;
    }

    public void launch() {
        if (callback != null) {
            // onStart runs on the caller's thread, before any work is queued.
            callback.onStart();
        }
        synchronized (Compressor.class) {
            if (worker == null) {
                worker = new BackgroundWorker("compress");
            }
        }
        worker.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!ImageFiles.isImage(path)) {
                        throw new IllegalArgumentException("not an image: " + path);
                    }
                    File result;
                    if (ImageFiles.isLargerThan(IGNORE_SIZE, path)) {
                        // Makes sure the target directory exists before dest is placed inside it.
                        new File(targetDir).mkdirs();
                        // Current millis, an underscore, a random 0 to 999 and the source
                        // extension, for example "<millis>_42.jpg", so repeated runs rarely
                        // collide.
                        File dest = new File(targetDir, System.currentTimeMillis() + "_"
                                + (int) (Math.random() * 1000) + ImageFiles.getExtension(path));
                        result = new ImageCompressor(path, dest).compress();
                    } else {
                        result = new File(path);
                    }
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Reads only the header, so width and height are known without decoding
                    // pixels; if the file cannot be decoded they come back as -1.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(result.getAbsolutePath(), options);
                    postSuccess(result, options.outWidth, options.outHeight);
                } catch (final Exception e) {
                    postError(e);
                }
            }
        });
    }

    private void postSuccess(final File file, final int width, final int height) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess(file, width, height);
                }
            }
        });
    }

    private void postError(final Throwable e) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onError(e);
                }
            }
        });
    }
}
