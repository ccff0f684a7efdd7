/*
 * Empties the app's cache directories, its files directory and the databases and shared_prefs
 * folders beside it, keeping those top folders in place. deleteContents walks each tree depth
 * first, so a subfolder is emptied before it is deleted.
 */
package unnamed;

import android.content.Context;

import java.io.File;

/**
 * Wipes what the app stored: caches, files, databases and preferences.
 */
public class DataCleaner {

    public static void clearAppData(Context context) {
        deleteContents(context.getCacheDir());
        // getExternalCacheDir returns null when shared storage is not available; deleteContents
        // then returns at once.
        deleteContents(context.getExternalCacheDir());
        deleteContents(context.getFilesDir());
        File dataDir = context.getFilesDir().getParentFile();
        deleteContents(new File(dataDir, "databases"));
        deleteContents(new File(dataDir, "shared_prefs"));
    }

    private static void deleteContents(File dir) {
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                // Recursing first empties the subfolder, because File.delete fails on a directory
                // that still holds entries.
                deleteContents(child);
            }
            child.delete();
        }
    }
}
