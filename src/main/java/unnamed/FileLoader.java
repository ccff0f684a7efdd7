/*
 * Loads text asynchronously from a file path, falling back to a bundled asset, and writes text or
 * bytes back to that path. loadDelayed submits a prioritized task to TaskEngine; on that task's
 * thread readSource picks a source, reads it fully, decodes it as UTF-8 and calls onContentLoaded,
 * or calls onLoadFailed when nothing was read. Subclasses override the two callbacks to receive
 * the result.
 */
package unnamed;

import cn.fenbedex.corelib.core.Logger2;
import cn.fenbedex.corelib.core.PrioritizedTask;
import cn.fenbedex.corelib.core.TaskEngine;
import cn.fenbedex.talkmoment.WaApplication;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileLoader {

    protected String path;
    protected String assetPath;
    protected boolean loaded;

    public FileLoader(String path, String assetPath) {
        this.path = path;
        this.assetPath = assetPath;
        loaded = false;
    }

    public void load() {
        loadDelayed(0);
    }

    /**
     * The delay value goes to PrioritizedTask's constructor; load() passes 0.
     */
    public void loadDelayed(int delay) {
        TaskEngine.getInstance().submit(new PrioritizedTask(delay) {
            @Override
            public void execute() {
                readSource();
            }
        });
    }

    /**
     * Runs on the TaskEngine task thread, not on the caller's thread, so both callbacks are
     * invoked from there.
     */
    private void readSource() {
        InputStream in = null;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            boolean isAsset = false;
            File file = new File(path);
            // An empty file counts as missing, so a zero-length file at path falls back to the
            // asset.
            if (file.exists() && file.length() > 0) {
                in = new FileInputStream(path);
            } else if (assetPath != null) {
                in = WaApplication.getInstance().getApplicationContext().getAssets().open(assetPath);
                isAsset = true;
            }
            if (in != null) {
                byte[] buffer = new byte[1024];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    dataOutputStream.write(buffer, 0, len);
                }
                // The flag is set before onContentLoaded runs, so an exception thrown by that
                // callback is logged and does not also trigger onLoadFailed.
                loaded = true;
                String text = new String(byteArrayOutputStream.toByteArray(), "utf-8");
                onContentLoaded(text, isAsset);
            }
        } catch (FileNotFoundException e) {
            Logger2.logException(e);
        } catch (Exception e) {
            Logger2.logException(e);
        } finally {
            // This also covers the case where neither the file nor an asset path is available and
            // nothing was read.
            if (loaded == false) {
                onLoadFailed();
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Logger2.logException(e);
                }
            }
            try {
                dataOutputStream.close();
                byteArrayOutputStream.close();
            } catch (IOException e) {
            }
        }
    }

    public void writeText(String text) {
        if (text == null) {
            return;
        }
        writeBytes(text.getBytes());
    }

    public void writeBytes(byte[] bytes) {
        writeBytes(bytes, false);
    }

    /**
     * Creates missing parent directories first; with append false any existing content is
     * replaced. Errors are logged and not rethrown.
     */
    public void writeBytes(byte[] bytes, boolean append) {
        ensureParentDir(path);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(this.path, append);
            out.write(bytes);
        } catch (FileNotFoundException e) {
            Logger2.logError(e.toString());
        } catch (IOException e) {
            Logger2.logError(e.toString());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Logger2.logError(e.toString());
                }
            }
        }
    }

    /**
     * Returns true only when it had to create the directories and mkdirs succeeded; it returns
     * false when they already exist, when the path has no separator, or when the path is null.
     */
    private boolean ensureParentDir(String path) {
        if (path == null) {
            return false;
        }
        int i = path.lastIndexOf(File.separator);
        if (i != -1) {
            File file = new File(path.substring(0, i));
            if(!file.exists()){
                return file.mkdirs();
            }
        }
        return false;
    }

    /**
     * Called with the decoded text and whether it came from the asset rather than the file.
     */
    protected void onContentLoaded(String text, boolean isAsset) {
    }

    protected void onLoadFailed() {

    }
}
