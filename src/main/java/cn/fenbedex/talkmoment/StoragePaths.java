/*
 * Resolves, and creates on demand, the app's storage folders. init must run first with a context,
 * because until then getFilesDir returns null and getDataDir and getLocFile build paths starting
 * with "null". The external folder is found on first use and cached for later calls.
 */
package cn.fenbedex.talkmoment;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import cn.fenbedex.corelib.core.utils.StorageUtils;

public class StoragePaths {
    private static String filesDir;
    private static String cacheDir;
    private static String externalDir;

    /**
     * Creates images and data folders under the internal files folder and ignores mkdir's result.
     * If the context returns a null folder, the matching field keeps its previous value.
     */
    public static void init(Context context) {
        File filesDirFile = context.getFilesDir();
        File cacheDirFile = context.getCacheDir();

        if (filesDirFile != null) {
            filesDir = filesDirFile.getAbsolutePath();
            new File(filesDir + "/images").mkdir();
            new File(filesDir + "/data").mkdir();
        }

        if (cacheDirFile != null) {
            cacheDir = cacheDirFile.getAbsolutePath();
        }
    }

    public static String getDownloadDir() {
        return resolveDownloadDir();
    }

    /**
     * Returns the Download path under the external folder whether or not mkdir succeeded.
     */
    private static String resolveDownloadDir() {

        String downDir = getExternalDir() + "/Download";
        File dirFile = new File(downDir);
        if (dirFile.exists() && dirFile.isDirectory()) {
            return downDir;
        }

        dirFile.mkdir();

        return downDir;
    }

    public static boolean fileExists(String path) {
        File file = new File(path);
        return file.exists();
    }

    public static String getFilesDir() {
        return filesDir;
    }

    /**
     * Tries StorageUtils first and falls back to the public external storage folder when it
     * returns null. Each branch also creates the app's folder under Android/data at that location.
     */
    public static String getExternalDir() {
        if (externalDir == null) {
            externalDir = StorageUtils.getExternalStoragePath((Context) null);
            new File(externalDir + "/Android/data/cn.fenbedex.talkmoment").mkdirs();
        }

        if (externalDir == null) {
            externalDir = Environment.getExternalStorageDirectory().getAbsolutePath();
            new File(externalDir + "/Android/data/cn.fenbedex.talkmoment").mkdirs();
        }

        return externalDir;
    }

    public static String getDataDir() {
        return getFilesDir() + "/data";
    }

    public static String getLocFile() {
        return getDataDir() + "/loc.dat";
    }
}
