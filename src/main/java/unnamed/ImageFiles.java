/*
 * Classifies path strings as images or JPEGs by the text after the last dot only, gives a path's
 * extension with a ".jpg" default, and tests a file's size against a kilobyte threshold.
 */
package unnamed;

import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class ImageFiles {
    /**
     * These are lowercase extensions without the dot; isImage lowercases its input before looking
     * it up.
     */
    private static List<String> imageExtensions = new ArrayList<>();

    static {
        imageExtensions.add("jpg");
        imageExtensions.add("jpeg");
        imageExtensions.add("png");
        imageExtensions.add("webp");
        imageExtensions.add("gif");
    }

    static boolean isImage(String path) {
        if (TextUtils.isEmpty(path)) return false;
        // With no dot, lastIndexOf returns -1, so the whole path is compared; a bare "jpg"
        // therefore counts as an image.
        String ext = path.substring(path.lastIndexOf(".") + 1, path.length());
        return imageExtensions.contains(ext.toLowerCase());
    }

    /*
    是否jpeg
     */
    static boolean isJpeg(String path) {
        if (TextUtils.isEmpty(path)) return false;
        if (path.lastIndexOf(".") == -1) return false;
        // Here the extension keeps its dot, and contains() is used, so for example "a.JPEG" gives
        // ".jpeg", which matches.
        String ext = path.substring(path.lastIndexOf("."), path.length()).toLowerCase();
        return ext.contains("jpg") || ext.contains("jpeg");
    }

    static String getExtension(String path) {
        // Returns the extension with its leading dot, such as ".png", or ".jpg" for an empty path
        // or one without a dot.
        return TextUtils.isEmpty(path) || path.lastIndexOf(".") == -1 ? ".jpg" : path.substring(path.lastIndexOf("."), path.length());
    }

    static boolean isLargerThan(int ignore, String path) {
        if (ignore > 0) {
            File file = new File(path);
            if (!file.exists()) return false;
            // The threshold is in kilobytes, and shifting by 10 multiplies by 1024, so 100 means
            // 102400 bytes; a threshold of 0 or less accepts any path.
            if (file.length() <= (ignore << 10)) return false;
        }
        return true;
    }
}
