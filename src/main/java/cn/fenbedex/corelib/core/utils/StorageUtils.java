package cn.fenbedex.corelib.core.utils;

import android.content.Context;
import android.os.Environment;

public class StorageUtils {

    /**
     * Root of the shared external storage, or null when it is not mounted.
     */
    public static String getExternalStoragePath(Context context) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
