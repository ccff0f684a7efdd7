/*
 * Resolves a Uri to a filesystem path. A file address gives its own path, and a content address is
 * looked up in the DATA column through the content resolver.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * File paths of content and file addresses.
 */
public class UriUtils {

    /** The file path behind uri, or null when it has none. */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // The scheme comparison ignores case, and a null scheme fails both checks.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {MediaStore.MediaColumns.DATA};
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor == null) {
                return null;
            }
            try {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    // A provider without a DATA column gives index -1, which yields null instead
                    // of throwing.
                    return index >= 0 ? cursor.getString(index) : null;
                }
            } finally {
                // Runs on every exit from the try, including the return above.
                cursor.close();
            }
        }
        // Other schemes and empty cursors end here.
        return null;
    }
}
