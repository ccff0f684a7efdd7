/*
 * Reads and writes assets, files and HTTP downloads through one shared 8 KB copy loop, turning I/O
 * failures into null or false after printing the stack trace. The writers create the parent folder
 * before opening the target. Each directory getter builds a path under external storage or the
 * app's cache or files folder, runs mkdirs when it is missing and returns the path either way.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import cn.fenbedex.corelib.core.AppContextHolder;
import cn.fenbedex.talkmoment.StoragePaths;

/**
 * Reads assets and files, writes files, and names the app's folders (made when first asked for).
 */
public class AssetReader {

    /** The text of an asset, or null when it cannot be read. */
    public static String readAsset(Context context, String name) {
        try {
            InputStream in = context.getAssets().open(name);
            try {
                // Decoded as UTF-8. The stream is closed in finally even when reading fails.
                return new String(readAll(in), "UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The bytes of a file, or null when it cannot be read. */
    public static byte[] readBytes(String path) {
        try {
            InputStream in = new FileInputStream(path);
            try {
                return readAll(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Writes data to path, making its folder first; false when that fails. */
    public static boolean writeBytes(byte[] data, String path) {
        // A null data or path returns false without touching the disk.
        if (data == null || path == null) {
            return false;
        }
        try {
            File file = new File(path);
            ensureParent(file);
            // FileOutputStream replaces any existing content instead of appending.
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies the file at from to the path to, creating the folder of to first. Returns false if
     * from cannot be opened or any read or write fails. A partly written target is not removed
     * here.
     */
    public static boolean copyFile(String from, String to) {
        try {
            File target = new File(to);
            ensureParent(target);
            InputStream in = new FileInputStream(from);
            try {
                OutputStream out = new FileOutputStream(target);
                try {
                    copy(in, out);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Downloads url to the file out, on the calling thread; a failed download leaves no file. */
    public static boolean downloadFile(String url, String out) {
        File target = new File(out);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            // A status other than 200 returns false before any file is created.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            ensureParent(target);
            InputStream in = connection.getInputStream();
            try {
                OutputStream os = new FileOutputStream(target);
                try {
                    copy(in, os);
                } finally {
                    os.close();
                }
            } finally {
                in.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            // Deletes whatever was written. When the failure came before the file was opened,
            // there is nothing to delete.
            target.delete();
            return false;
        } finally {
            if (connection != null) {
                // disconnect runs on every path, including the early false return.
                connection.disconnect();
            }
        }
    }

    /** Makes the folder of file and an empty file at path, ready to be written. */
    public static void prepareFile(Context context, File file, String path) {
        try {
            // Only file is used. An existing file keeps its contents, and a failure is printed but
            // not reported.
            ensureParent(file);
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static Bitmap decodeBitmap(String path) {
        // Returns null when the file is missing or cannot be decoded, as BitmapFactory does.
        return BitmapFactory.decodeFile(path);
    }

    /** Files the app keeps: under the app's folder on external storage. */
    public static String getBaseDir() {
        return dir(StoragePaths.getExternalDir() + "/Android/data/cn.fenbedex.talkmoment/files");
    }

    public static String getCacheDir() {
        // context() must find an application or app context already set, or this call fails.
        return dir(context().getCacheDir().getAbsolutePath() + "/images");
    }

    /** Where saved pictures go, for the gallery. */
    public static String getSaveDir() {
        return dir(StoragePaths.getExternalDir() + "/DCIM/talkmoment");
    }

    public static String getAppCacheDir() {
        return dir(context().getCacheDir().getAbsolutePath() + "/webview");
    }

    public static String getDatabaseDir() {
        return dir(context().getFilesDir().getAbsolutePath() + "/webview_db");
    }

    private static Context context() {
        // Prefers the application object and falls back to appContext.
        return AppContextHolder.application != null ? AppContextHolder.application : AppContextHolder.appContext;
    }

    private static String dir(String path) {
        File file = new File(path);
        // A failed mkdirs is not reported, and the path is returned anyway.
        if (!file.exists()) {
            file.mkdirs();
        }
        return path;
    }

    private static void ensureParent(File file) {
        File parent = file.getParentFile();
        // A bare file name has no parent and needs no folder.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toByteArray();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Reads up to 8192 bytes per pass and writes only the count read, until read returns -1.
        // Both streams are left open for the caller to close.
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
